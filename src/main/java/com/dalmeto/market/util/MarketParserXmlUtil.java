/*
 * Parses XML replies from an input stream into market beans and lists, using the shared pull
 * parser from XMLManager.getInstance(). Each method walks every parser event until END_DOCUMENT
 * and matches start-tag names without regard to case, reading each element's text with nextText.
 * The single-record parsers fill one bean. The list parsers start a fresh bean on an item tag and
 * append it when one particular field tag is seen, so the order of tags inside an item matters.
 * The list parsers also store the reply's result code and count in the public fields of this
 * instance, so read those after the call. Parse and IO errors are printed, and whatever was read
 * up to that point is returned.
 */
package com.dalmeto.market.util;

import android.util.Log;

import com.dalmeto.R;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.DownloadInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.TradeInfoBean;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.XMLManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MarketParserXmlUtil {
	/**
	 * Result code from the most recent list parse on this instance; it stays null until a reply
	 * with an operResultCode tag has been parsed.
	 */
	public String mListoperResultCode;
	/**
	 * Trimmed count text from the last list parse; it starts as "0", so callers see zero before
	 * any count tag arrives.
	 */
	public String mListCount="0";
	public MarketParserXmlUtil(){
	}
	
	/**
	 * Fills download URL, package size and result code from the reply. Tags that are not matched
	 * are ignored, and fields missing from the reply keep the bean's defaults.
	 */
	public DownloadInfoBean parserDownlodInfo(InputStream is){
		DownloadInfoBean sb=new DownloadInfoBean();
		XmlPullParser parser=XMLManager.getInstance();
			try {
				parser.setInput(is,"UTF-8");
				do{  
					if((parser.getEventType()== XmlPullParser.START_TAG)&&!"GetDownloadUrlResp".equalsIgnoreCase(parser.getName())){
						if("operResultCode".equalsIgnoreCase(parser.getName())){
							sb.mOperResultCode=parser.nextText();
						}else if("downloadURL".equalsIgnoreCase(parser.getName())){
							sb.mDownloadURL=parser.nextText();
						}else if("packageSize".equalsIgnoreCase(parser.getName())){
							sb.mPackageSize=parser.nextText();
						}
					}
				// After nextText the parser sits on the element's end tag, so this step moves past
				// it. END_DOCUMENT is checked only after stepping, so the first event is always
				// examined.
				parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return sb;
	}
	
	/**
	 * Reads a content detail reply into one bean. A repeated tag overwrites the earlier value, so
	 * the last occurrence wins.
	 */
	public DetailInfoBean parserDetailInfo(InputStream is){
		DetailInfoBean sb=new DetailInfoBean();
		AppContext ac=AppContext.getInstance();
		XmlPullParser parser=XMLManager.getInstance();
		
			try {
				parser.setInput(is,"UTF-8");
				do{				
					if((parser.getEventType()== XmlPullParser.START_TAG)&&!"contentDetailViewResp".equalsIgnoreCase(parser.getName())){
						if("operResultCode".equalsIgnoreCase(parser.getName())){
							sb.setmOperResultCode(parser.nextText());
						}else if("contentCode".equalsIgnoreCase(parser.getName())){
							sb.setmContentCode(parser.nextText());
						}else if("contentName".equalsIgnoreCase(parser.getName())){
							sb.setmContentName(parser.nextText());
						}else if("contentDesc".equalsIgnoreCase(parser.getName())){
							sb.setmContentDesc(parser.nextText());
						}else if("iconPath".equalsIgnoreCase(parser.getName())){
							sb.setmIconPath(parser.nextText());
						}else if("screenshot".equalsIgnoreCase(parser.getName())){
							// The URL is trimmed and then routed by suffix: ".png" goes to one
							// setter and ".jpg" to the other. Any other suffix is dropped, and
							// endsWith is case-sensitive, so "a.PNG" is ignored.
							String screenshoturl=parser.nextText().trim();
							Log.i("hs", screenshoturl);
							if(screenshoturl.endsWith(".png")){
								sb.setmCreenshot(screenshoturl);
							}else if(screenshoturl.endsWith(".jpg")){
								sb.setmCreenshotl(screenshoturl);
							}
						}else if("applicationSubCategory".equalsIgnoreCase(parser.getName())){
							String applicationSubCategory=parser.nextText().trim();
							// The cartoon flag is true only when the trimmed subcategory exactly
							// equals the cm_contentcode string resource. Every
							// applicationSubCategory tag sets the flag again.
							if(ac.getApplication().getString(R.string.cm_contentcode).equals(applicationSubCategory)){
								sb.setCartoon(true);
							}else{
								sb.setCartoon(false);
							}
						}
					}
				parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
		
		return sb;
	}
	
	/**
	 * The result list is created only when the getContentByTypeResp start tag is seen; without
	 * that tag the method returns null. Each item is appended when its applicationSubCategory tag
	 * is read, so an item lacking that tag is never added.
	 */
	public List<ListInfoBean> parserListInfo(InputStream is){
		List<ListInfoBean>  listinfo=null;
		ListInfoBean sb=null;
		AppContext ac=null;
		XmlPullParser parser=XMLManager.getInstance();;
		
			try {
				parser.setInput(is,"UTF-8");
				do{				
					if(parser.getEventType()== XmlPullParser.START_TAG){
						if("getContentByTypeResp".equalsIgnoreCase(parser.getName())){
							ac=AppContext.getInstance();
							// A synchronized list, so callers on other threads can add to or read
							// the result without extra locking.
							listinfo=Collections.synchronizedList(new ArrayList<ListInfoBean>());
							sb=new ListInfoBean();
						}else if("operResultCode".equalsIgnoreCase(parser.getName())){
							mListoperResultCode=parser.nextText();
						}else if("count".equalsIgnoreCase(parser.getName())){
							mListCount=parser.nextText().trim();
						}else if("contentItem".equalsIgnoreCase(parser.getName())){
							sb=new ListInfoBean();
						}else if("contentCode".equalsIgnoreCase(parser.getName())){
							sb.setmContentCode(parser.nextText());
						}else if("applicationVersion".equalsIgnoreCase(parser.getName())){
							sb.setmApplicationVersion(parser.nextText());
						}else if("contentName".equalsIgnoreCase(parser.getName())){
							sb.setmContName(parser.nextText().trim());
						}else if("iconPath".equalsIgnoreCase(parser.getName())){
							sb.setmIconPath(parser.nextText().trim());
						}else if("downloadTimes".equalsIgnoreCase(parser.getName())){
							String downloadTimes=parser.nextText();
							// Stores the m_downtimes string resource followed by the trimmed text,
							// so " 12 " contributes "12".
							if(downloadTimes!=null){
								sb.setmDownnum(ac.getApplication().getResources().getString(R.string.m_downtimes)+downloadTimes.trim());
							}
						}else if("applicationSubCategory".equalsIgnoreCase(parser.getName())){
							sb.setmSubCategory(parser.nextText().trim());
							// The bean's reference is added here. Fields read after this tag, but
							// before the next contentItem, still change the bean already in the
							// list.
							listinfo.add(sb);
						}
					}else if(parser.getEventType()==XmlPullParser.END_TAG){
					
					}			
				parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return listinfo;
	}
	
	/**
	 * Parses a category reply. The list is created up front, so the method returns an empty list,
	 * never null, when no item is complete.
	 */
	public List<ListInfoBean> parserCatListInfo(InputStream is){
		List<ListInfoBean>  listinfo=Collections.synchronizedList(new ArrayList<ListInfoBean>());
		ListInfoBean sb=new ListInfoBean();
		AppContext ac=AppContext.getInstance();
		XmlPullParser parser=XMLManager.getInstance();
			try {
				parser.setInput(is,"UTF-8");
				do{				
					if(parser.getEventType()== XmlPullParser.START_TAG){
						if(!"categoryAjaxResp".equalsIgnoreCase(parser.getName())){
							if("operResultCode".equalsIgnoreCase(parser.getName())){
								mListoperResultCode=parser.nextText();
							}else if("count".equalsIgnoreCase(parser.getName())){
								mListCount=parser.nextText().trim();
							}else if("categoryItem".equalsIgnoreCase(parser.getName())){
								// A new bean for each categoryItem keeps later fields from
								// overwriting beans that were already appended.
								sb=new ListInfoBean();
							}else if("contentCode".equalsIgnoreCase(parser.getName())){
								sb.setmContentCode(parser.nextText().trim());
							}else if("contentName".equalsIgnoreCase(parser.getName())){
								sb.setmContName(parser.nextText().trim());
							}else if("iconPath".equalsIgnoreCase(parser.getName())){
								sb.setmIconPath(parser.nextText().trim());
							}else if("downloadTimes".equalsIgnoreCase(parser.getName())){
								sb.setmDownnum(ac.getApplication().getResources().getString(R.string.m_downtimes)+parser.nextText().trim());
							}else if("applicationSubCategory".equalsIgnoreCase(parser.getName())){
								sb.setmSubCategory(parser.nextText().trim());
								listinfo.add(sb);
							}
						}
					}else if(parser.getEventType()==XmlPullParser.END_TAG){
					}
				parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return listinfo;
	}
	
	
	/**
	 * A null stream skips parsing and yields an empty list. Field tags seen before the first
	 * categoryItem are ignored because sb is still null.
	 */
	public List<ListInfoBean> parserTypeListInfo(InputStream is){
		List<ListInfoBean>  listinfo=Collections.synchronizedList(new ArrayList<ListInfoBean>());
		 if(is!=null){
		ListInfoBean sb=null;
		AppContext ac=AppContext.getInstance();
		XmlPullParser parser=XMLManager.getInstance();
			try {
				parser.setInput(is,"UTF-8");
				do{				
					if(parser.getEventType()== XmlPullParser.START_TAG){
						if(!"getCategoryResp".equalsIgnoreCase(parser.getName())){
							if("operResultCode".equalsIgnoreCase(parser.getName())){
								mListoperResultCode=parser.nextText();
							}else if("count".equalsIgnoreCase(parser.getName())){
								mListCount=parser.nextText().trim();
							}else if("categoryItem".equalsIgnoreCase(parser.getName())){
							    sb=new ListInfoBean();
							}else if("categoryName".equalsIgnoreCase(parser.getName())){
								if(sb!=null)	sb.setmContName(parser.nextText().trim());
							}else if("iconPath".equalsIgnoreCase(parser.getName())){
								if(sb!=null)	sb.setmIconPath(parser.nextText().trim());
							}else if("applicationCategory".equalsIgnoreCase(parser.getName())){
								if(sb!=null)	sb.setmContentCode(parser.nextText().trim());
							}else if("contentCount".equalsIgnoreCase(parser.getName())){
								if(sb!=null){
								   String downloadTimes=parser.nextText();
								   if(downloadTimes!=null){
								      // The count is shown with the m_allcount string resource in
								      // front of the trimmed text.
								      sb.setmDownnum(ac.getApplication().getResources().getString(R.string.m_allcount)+downloadTimes.trim());
								   }
								   
								}
								    // contentCount closes each category item: the bean is appended
								    // at this tag, so its other fields should come earlier within
								    // the item.
								    listinfo.add(sb);
							}
						}
					}else if(parser.getEventType()==XmlPullParser.END_TAG){
					
					}
				parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
			return listinfo;
	}
	
	/**
	 * Reads a create-trade reply into one bean: result code, trade info, trade ID and product ID.
	 */
	public TradeInfoBean parserTradeInfo(InputStream is){
		TradeInfoBean sb=new TradeInfoBean();
		try {
		XmlPullParser parser=XMLManager.getInstance();
	
				parser.setInput(is,"UTF-8");
				do{
					if((parser.getEventType()== XmlPullParser.START_TAG)&&!"createTradeResp".equalsIgnoreCase(parser.getName())){
						if("operResultCode".equalsIgnoreCase(parser.getName())){
							sb.mOperResultCode=parser.nextText();
						}else if("tradeinfo".equalsIgnoreCase(parser.getName())){
							sb.mTradeInfo=parser.nextText();
						}else if("tradeID".equalsIgnoreCase(parser.getName())){
							sb.mTradeID=parser.nextText();
						}else if("productID".equalsIgnoreCase(parser.getName())){
							sb.mProductID=parser.nextText();
						}
					}					
					parser.next();
				}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb;
	}
	
	/**
	 * Builds the magic list. An isdefult value of "-1" marks each entry "defult"; any other value
	 * marks it "online" and stores isdefult as its content code. A null stream returns an empty
	 * list.
	 */
	public List<MagicInfo> parsermagicxml(InputStream is,String isdefult){
		List<MagicInfo> list=Collections.synchronizedList(new ArrayList<MagicInfo>());
		
		if(is!=null){
			MagicInfo mi=null;
		XmlPullParser parser=XMLManager.getInstance();
	
		try {
			parser.setInput(is,"UTF-8");
			do{
				if((parser.getEventType()== XmlPullParser.START_TAG)&&!"magiclist".equalsIgnoreCase(parser.getName())){
					if("magicinfo".equalsIgnoreCase(parser.getName())){
						mi=new MagicInfo();
						if("-1".equals(isdefult)){
							mi.setActionType("defult");
						}else{
							mi.setActionType("online");
							mi.setmContentCode(isdefult);
						}
					}else if("code".equalsIgnoreCase(parser.getName())){
						mi.setCode(parser.nextText().trim());
					}else if("cnName".equalsIgnoreCase(parser.getName())){
						mi.setmCnName(parser.nextText().trim());
					}else if("enName".equalsIgnoreCase(parser.getName())){
						mi.setmEnName(parser.nextText().trim());
					}else if("type".equalsIgnoreCase(parser.getName())){
						// The type element's text is not read; reaching this tag is only the
						// signal to append the current entry.
						list.add(mi);
					}
				}
				parser.next();
			}while(parser.getEventType()!=XmlPullParser.END_DOCUMENT);
		
	} catch (XmlPullParserException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
		}
		return list;
	}
	
}
