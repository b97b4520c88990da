/*
 * Reads animation settings from XML files under one base directory and builds the info objects the
 * rest of the app uses. getCartoonTelData and getBusinessData pass a single fixed file to
 * ActionDataHandler. getBasicData, getTimeAnimInfo and getTouchAnimData each stream cartoon.xml
 * with an XMLManager parser and collect the item elements of one section. For each item's
 * actionList, they load one action XML file per id through ActionDataHandler.getData. A missing
 * top-level file yields null, and a parse exception is logged with whatever was built so far
 * returned.
 */
package com.dalmeto.util;

import android.graphics.Rect;

import com.dalmeto.mode.info.AnimDetailInfo;
import com.dalmeto.mode.info.BasicAnimInfo;
import com.dalmeto.mode.info.CartoonInfo;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 描述一个动作数据属性 
 * 动作数据xml 文件解析
 */

public class AnimXmlParse {
	
	private static final DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(AnimXmlParse.class);
	
	/**
	 * Base directory prefix that file names are appended to with no separator, so it must end with
	 * one: "/a/b/" gives "/a/b/cartoon.xml", but "/a/b" would give "/a/bcartoon.xml".
	 */
	private String mPath = "";
	/**
	 * Computed once in the constructor and shared by the three section parsers below.
	 */
	private String mXmlPath = "";
	public AnimXmlParse(String path){
		mPath = path;
		LOG.d("mPath="+mPath);
		mXmlPath  = mPath+"cartoon.xml";
	}
	
	
	
	/***
	 * 获取打电话动画数据解析
	 */
	public AnimDetailInfo getCartoonTelData(){
		
		AnimDetailInfo animInfo = null;
 		
		String s = mPath+"telshow.xml";
		File file = new File(s);
		
 		LOG.d("getTelData s=="+s);
		// A missing file returns null without logging an error, so callers must handle null.
		if(!file.exists()){
			animInfo = null;
		}else{
			LOG.d("getTelData fileExits");
			ActionDataHandler dataHandler = new ActionDataHandler();
			try {
				// On XmlPullParserException the error is logged and animInfo stays null.
				animInfo = dataHandler.getData(s);
			} catch (XmlPullParserException e) {
				LOG.e( "XmlPullParserException", e);
			}
		}
 		return animInfo;
	}
	
	/***
	 * 获取gif动作数据
	 */
	public AnimDetailInfo getBusinessData(){
		AnimDetailInfo animInfo = null;
		String s = mPath+"gif.xml";
		File file = new File(s);
 		LOG.d("getBusinessData s=="+s);
		if(!file.exists()){
			animInfo = null;
		}else{
			LOG.d("getBusinessData fileExits");
			ActionDataHandler dataHandler = new ActionDataHandler();
			try {
				// Same flow as getCartoonTelData, but delegates to the handler's getBusinessData
				// instead of getData.
				animInfo = dataHandler.getBusinessData(s);
			} catch (XmlPullParserException e) {
				LOG.e( "XmlPullParserException", e);
			}
		}
 		return animInfo;
	}
	
	/***
	 * 获取基本动画数据
	 * tag ：表示具体哪种类型的动画数据
	 */
	public CartoonInfo getBasicData(String tag){
		File basicFile = new File(mXmlPath);
		CartoonInfo basicAnim = null;
 		if(!basicFile.exists()){
			return basicAnim;
		}
		
		LOG.d("getBasicData tag=="+tag);
		// Holds the open section's tag while inside it and "" outside it; every child branch
		// checks it, so item, actionList and the like under other sections are ignored.
		String curTag = "";
		
		BasicAnimInfo curBasicAnim = null;
		List<BasicAnimInfo> basicAnimList = null;
		List<String> curAnimIdList = null;
		
		
		XmlPullParser parser = null;
		InputStream inputstream = null;
		try {
			 parser = XMLManager.getInstance();
			 inputstream = new FileInputStream(mXmlPath);
			parser.setInput(inputstream, null);
		} catch (XmlPullParserException e1) {
			LOG.e( "XmlPullParserException", e1);
		} catch (FileNotFoundException e) {
			LOG.e( "FileNotFoundException", e);
		}
		
 		// When no parser was obtained, any opened stream is closed and null returned before
 		// parsing starts.
 		if(parser == null){
			if(inputstream!=null){
				try {
					inputstream.close();
				} catch (IOException e) {
					LOG.e( " getBasicDataIOException", e);
				}
			}
			return basicAnim;
		}
 		
		
		try{
			// The loop reads the current event and then advances with next() at the bottom;
			// nextText() inside a branch already moves to that element's END_TAG, so the bottom
			// next() steps past it.
			while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlPullParser.START_TAG){
					
					// Opening the requested section creates the result and a fresh item list; a
					// later item is only added once the section has started.
					if(tag.equals(parser.getName())){
						curTag = tag;
						basicAnim  = new CartoonInfo();
						LOG.i("--getBasicData begin parse---");
						basicAnimList = new ArrayList<BasicAnimInfo>();
						
					}else if("item".equals(parser.getName())){
						if(curTag.equals(tag)){
							curBasicAnim = new BasicAnimInfo();
						}
					}else if("actionList".equals(parser.getName())){
						
						if(curTag.equals(tag)){
							curAnimIdList = new ArrayList<String>();
						}
					}else if("actionId".equals(parser.getName())){
						
						if(curTag.equals(tag)){
							// Requires an enclosing actionList start so curAnimIdList exists; ids
							// keep document order.
							String actoinId = parser.nextText().trim();
							curAnimIdList.add(actoinId);
						}
					
					}else if("priority".equals(parser.getName())){
						
						if(curTag.equals(tag)){
							// A non-numeric priority throws NumberFormatException, which the outer
							// catch logs, ending the parse and returning the partial result.
							curBasicAnim.setPriority(Integer.parseInt(parser.nextText().trim()));
						}
					}else if("buttonImg".equals(parser.getName())){
						
						if(curTag.equals(tag)){
							String buttonBg = parser.nextText().trim().toString();
							curBasicAnim.setButtonBg(buttonBg);
						}
					}else if("order".equals(parser.getName())){
						
						if(curTag.equals(tag)){
							String order = parser.nextText().trim().toString();
							// Only "true", in any letter case, sets order; any other text,
							// including empty, sets false.
							if("true".equalsIgnoreCase(order)){
								curBasicAnim.setOrder(true);
							}else{
								curBasicAnim.setOrder(false);
							}
						}
					}
				}else if(parser.getEventType() == XmlPullParser.END_TAG){
					if("actionList".equals(parser.getName())){//表示解析到最后一个动作
						
						if(curTag.equals(tag)){
							int count = curAnimIdList.size();
							// An empty actionList ends the whole parse at once: the current item
							// is not added and setBasicAnimationList is never called, so the
							// returned CartoonInfo has no list set.
							if(count == 0){
								if(inputstream!=null){
									try {
										inputstream.close();
									} catch (IOException e) {
										LOG.e( " getBasicDataIOException", e);
									}
								}
								return basicAnim;
								
							}
							
							List<HashMap<String,AnimDetailInfo>> actionIdMapList = new ArrayList<HashMap<String,AnimDetailInfo>>();
							
							for(int i=0;i<count;i++){
								
								String animId = curAnimIdList.get(i);
								String xmlName="";
								// Id "walk-2" splits to "walk", giving mPath + "walk/walk-2.xml";
								// id "walk" gives mPath + "walk/walk.xml".
								if(animId.contains("-")){
									String[] strs = splitStr(animId,"-");
									xmlName = mPath+strs[0]+"/"+animId+".xml";
								}else{
									xmlName = mPath+animId+"/"+animId+".xml";
								}
								
								File animFile = new File(xmlName);
								//动作文件不存在时，不再加载后面的动作
								if(!animFile.exists()){
									// Stops at the first missing file, so later ids get no entry
									// even if their files exist; the full id list is still stored
									// below, so both lists can differ in length.
									break;
								}
								// Each map holds exactly one entry keyed by its id, and the list
								// keeps the id order.
								HashMap<String,AnimDetailInfo> actionItem = new HashMap<String,AnimDetailInfo>();
								ActionDataHandler dataHandler = new ActionDataHandler();
								
								// An XmlPullParserException here propagates to the outer catch and
								// stops the whole parse.
								AnimDetailInfo animDetailInfo = dataHandler.getData(xmlName);
								actionItem.put(animId, animDetailInfo);
								actionIdMapList.add(actionItem);
							}
							curBasicAnim.setActionIdList(curAnimIdList);
							curBasicAnim.setActionIdMapList(actionIdMapList);
						}
						
					}else if("item".equals(parser.getName())){	
						if(curTag.equals(tag)){
							// Closing an item appends it, so item fields must all be set before
							// its END_TAG.
							basicAnimList.add(curBasicAnim);
						}
					}else if(tag.equals(parser.getName())){
						if(curTag.equals(tag)){
							basicAnim.setBasicAnimationList(basicAnimList);
							LOG.d("getBasicData AnimationList.size==="+basicAnimList.size());
							// Leaves the loop at the end of the first matching section; the
							// finally below still closes the stream.
							break;
						}else{
							curTag = "";
						}
					}
				}
				parser.next();
			}
		}catch(Exception e){
			
			LOG.e( "getBasicData Exception", e);
		}finally{
			if(inputstream!=null){
				try {
					inputstream.close();
				} catch (IOException e) {
					LOG.e( " getBasicDataIOException", e);
				}
			}
			
		}
 		return basicAnim;
	}
	
	
	/***
	 * 获取主动动画的数据 
	 */
	public CartoonInfo getTimeAnimInfo(){
		// Same flow as getBasicData, fixed to the "timeAnimation" section and reading timeInterval
		// instead of buttonImg and order.
		File mFile = new File(mXmlPath);
		CartoonInfo animInfo = null;
 		if(!mFile.exists()){
			return animInfo;
		}
		LOG.d("getTimeAnimInfo");
		String curTag = "";
		
		BasicAnimInfo curBasicAnim = null;
		List<BasicAnimInfo> basicAnimList = null;
		List<String> curAnimIdList = null;
		
		
		XmlPullParser parser = null;
		InputStream inputstream = null;
		try {
			 parser = XMLManager.getInstance();
			 inputstream = new FileInputStream(mXmlPath);
			parser.setInput(inputstream, null);
		} catch (XmlPullParserException e1) {
			LOG.e( "getTimeAnimInfo --XmlPullParserException", e1);
		} catch (FileNotFoundException e) {
			LOG.e( "getTimeAnimInfo--FileNotFoundException", e);
		}
		
 		
		
		try{
			while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlPullParser.START_TAG){
					
					if("timeAnimation".equals(parser.getName())){
						curTag = "timeAnimation";
						// Each timeAnimation start replaces animInfo, so when several sections
						// exist only the last one is returned.
						animInfo  = new CartoonInfo();
						LOG.d("start getTimeAnimInfo--timeAnimation");
						
						basicAnimList = new ArrayList<BasicAnimInfo>();
						
					}else if("item".equals(parser.getName())){
						if(curTag.equals("timeAnimation")){
							curBasicAnim = new BasicAnimInfo();
						}
					}else if("actionList".equals(parser.getName())){
						
						if(curTag.equals("timeAnimation")){
							curAnimIdList = new ArrayList<String>();
						}
					}else if("actionId".equals(parser.getName())){
						
						if(curTag.equals("timeAnimation")){
							String actoinId = parser.nextText().trim();
							curAnimIdList.add(actoinId);
						}
					
					}else if("timeInterval".equals(parser.getName())){
						
						if(curTag.equals("timeAnimation")){
							// Parsed as an int; a non-numeric value aborts the parse through the
							// outer catch.
							curBasicAnim.setTimeInterval(Integer.parseInt(parser.nextText().trim()));
						}
					}else if("priority".equals(parser.getName())){
						
						if(curTag.equals("timeAnimation")){
							String str = parser.nextText().trim();
							curBasicAnim.setPriority(Integer.parseInt(str));
						}
					}
				}else if(parser.getEventType() == XmlPullParser.END_TAG){
					if("actionList".equals(parser.getName())){//表示解析到最后一个动作
						
						if(curTag.equals("timeAnimation")){
							int count = curAnimIdList.size();
							if(count == 0){
								if(inputstream!=null){
									try {
										inputstream.close();
									} catch (IOException e) {
										LOG.e("getTimeAnimInfo IOException", e);
									}
								}
								return animInfo;
								
							}
							List<HashMap<String,AnimDetailInfo>> actionIdMapList = new ArrayList<HashMap<String,AnimDetailInfo>>();
							
							for(int i=0;i<count;i++){
								
								String animId = curAnimIdList.get(i);
								String xmlName="";
								if(animId.contains("-")){
									String[] strs = splitStr(animId,"-");
									xmlName = mPath+strs[0]+"/"+animId+".xml";
								}else{
									xmlName = mPath+animId+"/"+animId+".xml";
								}
								
								File animFile = new File(xmlName);
								//动作文件不存在时，不再加载后面的动作
								if(!animFile.exists()){
									break;
								}
								HashMap<String,AnimDetailInfo> actionItem = new HashMap<String,AnimDetailInfo>();
								ActionDataHandler dataHandler = new ActionDataHandler();
								
								AnimDetailInfo animDetailInfo = dataHandler.getData(xmlName);
								actionItem.put(animId, animDetailInfo);
								actionIdMapList.add(actionItem);
							}
							curBasicAnim.setActionIdList(curAnimIdList);
							curBasicAnim.setActionIdMapList(actionIdMapList);
						}
						
					}else if("item".equals(parser.getName())){	
						if(curTag.equals("timeAnimation")){
							basicAnimList.add(curBasicAnim);
						}
					}else if("timeAnimation".equals(parser.getName())){
						if(curTag.equals("timeAnimation")){
							animInfo.setTimeAnimationList(basicAnimList);
						}
						// Unlike getBasicData, parsing does not stop here; curTag is cleared and
						// the scan continues to END_DOCUMENT.
						curTag = "";
					}
				}
				parser.next();
			}
		}catch(Exception e){
			
			LOG.e( "getTimeAnimInfo--Exception", e);
		}finally{
			if(inputstream!=null){
				try {
					inputstream.close();
				} catch (IOException e) {
					LOG.e("getTimeAnimInfo IOException", e);
				}
			}
			
		}
 		return animInfo;
	}
	
	
	
	public CartoonInfo getTouchAnimData(){
		// Same flow as getBasicData, fixed to the "touchAnimation" section, reading priority and a
		// touch rectangle per item.
		File mFile = new File(mXmlPath);
		CartoonInfo animInfo = null;
 		if(!mFile.exists()){
			return animInfo;
		}
		
		LOG.i("---getTouchAnimData---");
		String curTag = "";
		
		BasicAnimInfo curBasicAnim = null;
		List<BasicAnimInfo> touchAnimList = null;
		List<String> curAnimIdList = null;
		
		
		XmlPullParser parser = null;
		InputStream inputstream = null;
		try {
			 parser = XMLManager.getInstance();
			 inputstream = new FileInputStream(mXmlPath);
			parser.setInput(inputstream, null);
		}catch(Exception e){
			LOG.e("getTouchAnimData--Exception",e);
		}
		

		
		
		try{
			while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlPullParser.START_TAG){
					
					if("touchAnimation".equals(parser.getName())){
						curTag = "touchAnimation";
						LOG.d("start getTouchAnimData");
						animInfo  = new CartoonInfo();
						
						touchAnimList = new ArrayList<BasicAnimInfo>();
						
					}else if("item".equals(parser.getName())){
						if(curTag.equals("touchAnimation")){
							curBasicAnim = new BasicAnimInfo();
						}
					}else if("actionList".equals(parser.getName())){
						
						if(curTag.equals("touchAnimation")){
							curAnimIdList = new ArrayList<String>();
						}
					}else if("actionId".equals(parser.getName())){
						
						if(curTag.equals("touchAnimation")){
							String actoinId = parser.nextText().trim();
							curAnimIdList.add(actoinId);
						}
					
					}else if("touchRect".equals(parser.getName())){
						
						if(curTag.equals("touchAnimation")){
							// Text "10, 20, 110, 220" splits on commas and each part is trimmed,
							// giving left 10, top 20, right 110, bottom 220; fewer than four parts
							// throws ArrayIndexOutOfBoundsException, caught by the outer catch.
							String touchRectStr =  parser.nextText().trim();
 							String tempStr[] = splitStr(touchRectStr, ",");
							Rect touchRect= new Rect();
							touchRect.left = Integer.parseInt(tempStr[0].trim());
							touchRect.top = Integer.parseInt(tempStr[1].trim());
							touchRect.right = Integer.parseInt(tempStr[2].trim());
							touchRect.bottom = Integer.parseInt(tempStr[3].trim());
							curBasicAnim.setTouchRect(touchRect);
						}
					}else if("priority".equals(parser.getName())){
						
						if(curTag.equals("touchAnimation")){
							String str = parser.nextText().trim();
							curBasicAnim.setPriority(Integer.parseInt(str));
						}
					}
				}else if(parser.getEventType() == XmlPullParser.END_TAG){	
					if("actionList".equals(parser.getName())){//表示解析到最后一个touchAnimation动画组中的actionList
						
						if(curTag.equals("touchAnimation")){
							int count = curAnimIdList.size();
							if(count == 0){
								if(inputstream!=null){
									try {
										inputstream.close();
									} catch (IOException e) {
										LOG.e("getTouchAnimData IOException",e);
									}
								}
								return animInfo;
								
							}
							List<HashMap<String,AnimDetailInfo>> actionIdMapList = new ArrayList<HashMap<String,AnimDetailInfo>>();
							
							for(int i=0;i<count;i++){
								
								String animId = curAnimIdList.get(i);
								String xmlName="";
								if(animId.contains("-")){
									String[] strs = splitStr(animId,"-");
									xmlName = mPath+strs[0]+"/"+animId+".xml";
								}else{
									xmlName = mPath+animId+"/"+animId+".xml";
								}
								
								File animFile = new File(xmlName);
								//动作文件不存在时，不再加载后面的动作
								if(!animFile.exists()){
									break;
								}
								HashMap<String,AnimDetailInfo> actionItem = new HashMap<String,AnimDetailInfo>();
								ActionDataHandler dataHandler = new ActionDataHandler();
								
								AnimDetailInfo animDetailInfo = dataHandler.getData(xmlName);
								actionItem.put(animId, animDetailInfo);
								actionIdMapList.add(actionItem);
							}
							curBasicAnim.setActionIdList(curAnimIdList);
							curBasicAnim.setActionIdMapList(actionIdMapList);
						}
						
					}else if("item".equals(parser.getName())){	//表示解析到touchAnimation的一个动画组
						if(curTag.equals("touchAnimation")){
							touchAnimList.add(curBasicAnim);
						}
					}else if("touchAnimation".equals(parser.getName())){ //表示解析到touchAnimation标签
						if(curTag.equals("touchAnimation")){
							animInfo.setTouchAnimationList(touchAnimList);
							// Stops at the end of the first touchAnimation section, as
							// getBasicData does.
							break;
						}
					}
				}
				parser.next();
			}
		}catch(Exception e){
			
			LOG.e("getTouchAnimData Exception", e);
		}finally{
			if(inputstream!=null){
				try {
					inputstream.close();
				} catch (IOException e) {
					LOG.e("getTouchAnimData IOException", e);
				}
			}
			
		}
 		return animInfo;
	}
	
	/**
	 * Delegates to String.split, so pattern is a regular expression; "-" and "," match literally,
	 * and trailing empty parts are dropped.
	 */
	public String[] splitStr(String srcStr,String pattern){
		return srcStr.split(pattern);
	}
	
}
