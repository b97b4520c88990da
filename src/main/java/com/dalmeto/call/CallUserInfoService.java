/*
 * Builds the caller-show data for a phone number as {content path, style, signature, name}.
 * getUser looks the number up through FriendProviderOperation. A network friend gets their cartoon
 * (style 0) or business (style 1) show, and any other number, or a friend whose cartoon files are
 * missing, falls back to the user's own show from myShow. getBusinessShow classifies a business
 * code as a downloaded fileUrl, a local path or a code checked by the validators. myShow and
 * getBusinessShow call each other, but only with isDelExpire false on the way back, so the
 * recursion stops after one round.
 */
package com.dalmeto.call;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.mgr.resvalidate.BusinessImageValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonTeleshowValidate;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;

public class CallUserInfoService {

	private static DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(CallUserInfoService.class);
	
	/**
	 * Only static helpers; instances are never made.
	 */
	private CallUserInfoService(){}
	
	/**
	 * <p>
	 * 备注:
	 * </p>
	 * 
	 * @Title: getUser
	 * @param @param phone
	 * @param @return {contentCode, style, signature, name}，号码为空时返回null
	 * @return String[] 返回类型
	 * @throws
	 */
	public static String[] getUser(String phone){
		// Stays null for an empty phone or on any exception, so callers must handle a null result.
		String[] contactWay=null;
        try {
        	long inTime=System.currentTimeMillis();
        	LOGGER.d("getUser-->phone="+phone+"  inTime = "+inTime);
			if(!TextUtils.isEmpty(phone)){
				// Separators are removed before the query, so "138-0000-1111" is looked up as
				// "13800001111".
				phone = PhoneNumberUtils.stripSeparators(phone);
                String ico = "";
                String name = "";
                String signature = "";
                int style = -1; 
				
                FriendProviderOperation fpo=new FriendProviderOperation(AppContext.getInstance().getApplication());
                Friend friend =fpo.query(phone);
                LOGGER.e("getUser-->query_time="+(System.currentTimeMillis()-inTime));
                
                //好友存在
                if(friend != null && friend.getIsNetFriend() == 1){
                	
                	LOGGER.d("getUser-->friend exist---"+friend.toString());
                	
                	ico=friend.getContentCode();
                	style=friend.isBusinessStyle();
                	signature=friend.getSignature();
                	name=friend.getName();
                	if(TextUtils.isEmpty(signature)){
                		signature  = AppContext.getInstance().getApplication().getString(R.string.call_you_show_me);
                		LOGGER.e("getUser-->friend exist signature==null");
                	}
                	// Cartoon show: if the friend's cartoon folder is incomplete, the user's own
                	// show is used instead, and if that is null the icon, style and signature are
                	// all cleared.
                	if(style == 0){
                		LOGGER.d("getUser-->friend exist = cartoon");
                		if(!isShowCartoonExist(ico)){
                			ShowItem myShow=myShow();
                			if(myShow!=null){
                				ico=myShow.getContentCode();
                    			style=myShow.getStyle();
                			}else{
                				ico="";
                				style = -1;
                				signature="";
                			}
                		} 
                	}else if(style == 1){
                		// Business style takes its code from getPhoneShowURL, not from
                		// getContentCode; isDelExpire true lets a missing resource fall back to
                		// the user's own show.
                		ico=friend.getPhoneShowURL();
                		LOGGER.d("getUser-->friend exist = business contentCode:"+ico);
        	        	ShowItem businessShow=getBusinessShow(ico,true);
        	        	if(businessShow!=null){
        	        		ico=businessShow.getContentCode();
        	        		style=businessShow.getStyle();
        	        	}else{
        	        		ico="";
        	        		style = -1;
        	        	}  
        	        	LOGGER.d("getUser-->friend exist = business contentCode:"+ico+" style:"+style);
                	}
                }else{//不存在
                	// Stranger branch: the name stays empty, and if myShow returns null the style
                	// stays -1.
                	LOGGER.e("getUser-->Stranger---for myshow");
                	ShowItem myShow=myShow();//陌生人与company呼出
            		if(myShow!=null){
            			ico=myShow.getContentCode();
            			style=myShow.getStyle();
            			signature = AppContext.getInstance().getApplication().getString(R.string.call_you_show_me);
            			LOGGER.e("getUser-->Stranger---for myshow==end");
            		}
                }
                // Final normalisation: -1 clears icon and signature, even a friend's. Styles 0 and
                // 1 are relative codes, so code "abc" becomes resource root plus "abc", and style
                // 2 is already a full path and is left as is.
                if(style==-1){
                	ico="";
                	signature="";
                }else if(style==0||style==1){
            		ico=SystemStorage.getResourceRootPath()+ico;
                }
                LOGGER.e("return=contentCode="+ico+" style="+style+" signature="+signature+" name="+name);
                LOGGER.e("getUser-->total_time = "+(System.currentTimeMillis()-inTime));
                contactWay=new String[]{ico, new StringBuilder().append(style).toString(), signature, name};
			}
		} catch (Exception e) {
			LOGGER.e("getUser-->Exception--"+e.getMessage());
			e.printStackTrace();
		}   
		return contactWay;
	}

	
	/**
	 * 
	 * <p>猫头鹰是否存在</p>
	 * @Title: isShowCartoonExist 
	 * @param @param showContentCode
	 * @param @return  
	 * @return boolean  
	 * @throws
	 */
	private static boolean isShowCartoonExist(String showContentCode){
     	// A cartoon counts as present only when the folder RESOURCE_PATH + code + "/telshow/", its
     	// telshow.xml and its image directory all exist.
     	String mPath = new StringBuilder().append(UIHelper.RESOURCE_PATH).append(showContentCode).append("/telshow/").toString();

     	File rootDire = new File(mPath);
     	File xmlFile = new File(new StringBuilder().append(mPath).append("telshow.xml").toString());
     	File imageDire = new File(new StringBuilder().append(mPath).append("image").toString());
     	if(rootDire.exists() && xmlFile.exists() && imageDire.exists()){
     		return true;
     	}
     	return false;
	}
	
	/**
	 * 自己秀展示
	 * @return
	 */
	private static ShowItem myShow(){
		// The config chooses between the cartoon and business own show; the cartoon branch never
		// returns null and reports missing files as style -1.
		if(AppConfig.getInstance().getEnableCartoonStyle()){
			String contentCode = ParsonalUtil.getCartoonIcon();
			int style = 0;
			if(!isShowCartoonExist(contentCode)){
				style = -1;
			}
			LOGGER.e("myShow-------> cartoon");
			return new ShowItem(contentCode, style, "");
			
		}else{
			String contentCode = ParsonalUtil.getBusinessIcon();
			LOGGER.e("myShow------> business:"+contentCode);
        	// isDelExpire is false here, so a missing business resource cannot recurse back into
        	// myShow.
        	return getBusinessShow(contentCode,false);
		}
	}
	
	private static ShowItem getBusinessShow(String contentCode,boolean isDelExpire){
    	LOGGER.d("getBusinessShow-->contentCode="+contentCode);
    	ShowItem item=null;
    	// An empty code yields null, so callers apply their no-show fallback.
    	if(TextUtils.isEmpty(contentCode)){
    		return null;
    	}
    	int style =1;
    	// fileUrl form: the text after the last '=' names a file under teleshow/. For
    	// "…fileUrl=a.gif" the path is root + "teleshow/a.gif", with style 2 if it exists; if not,
    	// and isDelExpire is false, the original code is returned with style 1.
    	if(contentCode.contains("fileUrl=")){
    		LOGGER.d("getBusinessShow-->fileUrl");
    		String path_filename = contentCode.substring(contentCode.lastIndexOf("=")+1, contentCode.length());
			String path =SystemStorage.getResourceRootPath()+"teleshow/" + path_filename;
			File file = new File(path);
			if(file.exists()){
				contentCode = path;
				style = 2;
			}else{
				if(isDelExpire){//资源不存在时改用自己的秀
					return myShow();
				}
			}
    	}else if(contentCode.contains("/")){
    		LOGGER.d("getBusinessShow-->local");
    		File file = new File(contentCode);
    		LOGGER.d("getBusinessShow-->local ="+contentCode+" isexist = "+file.exists());
    		if(!file.exists() && isDelExpire){//资源不存在时改用自己的秀
				return myShow();
			}
    		style = 2;
    	}else{
    		LOGGER.d("getBusinessShow-->contentCode");
			// A plain code keeps style 1 if it validates as a business image or, failing that, as
			// a cartoon teleshow; if neither validates, isDelExpire decides between the fallback
			// and returning it unchanged.
			if(! new BusinessImageValidate(contentCode).validate()){
				//尝试解析卡通秀
				if(! new CartoonTeleshowValidate(contentCode).validate()){
					if(isDelExpire){//资源不存在时改用自己的秀
						return myShow();
					}
				}
			}
		}
    	item=new ShowItem(contentCode,style,"");
    	return item;
	}
	
	private static class ShowItem{
		private String contentCode;
		private int style;
		/**
		 * The signature argument is not stored.
		 */
		public ShowItem(String contentCode,int style,String signature){
			this.contentCode=contentCode;
			this.style=style;
		}
		public String getContentCode() {
			return contentCode;
		}
		public int getStyle() {
			return style;
		}
	}
}
