/*
 * Collects static helpers for trimming images, checking phone numbers, and making two HTTP calls:
 * one fetches a user's profile and one sends a text message. Each call fills a RequestWrapper with
 * a URL, headers, a body writer and a result parser, then hands it to HttpRequestUtil. Results
 * come back through the listener interfaces rather than as return values. The profile reply is
 * XML, which parserListInfo turns into a Friend using a parser from XMLManager; the message reply
 * is JSON, and its resultCode is passed on. A message is sent only if the receiver passes the
 * phone check and a switch file is absent under the resource root.
 */
package com.dalmeto.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.dalmeto.call.compy.CompyResInfo;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.storage.db.CompyDetailProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class Utils {
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(Utils.class);
	private Utils(){}
	
	/**
	 * Matches an optional leading '+', any run of digits, then one of the pairs 13, 15, 18 or 14
	 * followed by exactly nine digits; for example, both "13812345678" and "+8613812345678" match.
	 */
	private static String mobilePhoneNumMatchCondition = "^\\+?\\d*(13|15|18|14)\\d{9}$";
	/**
	 * Only IsMobilePhone applies this length, so "+8613812345678" (14 characters) passes
	 * IsContactMobilePhone but fails IsMobilePhone.
	 */
	private static int mobilePhoneNumLength = 11;
	
	/**
	 * File name appended to the resource root path; while that file exists, sendMessage does
	 * nothing.
	 */
	private static final String SD_SEND_MESSAGE = "_not_send_message_";
	
	/**
	 * 高度超过 height 时按比例缩小,宽度超过270时居中裁剪为270
	 * @param bitmap
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap,int width, int height){
		
		int mWidth = bitmap.getWidth();     
		int mHeight = bitmap.getHeight();
		
		// Scales both axes by the same factor so the aspect ratio is kept; for example, a 400x600
		// bitmap with height 300 gives a factor of 0.5 and becomes 200x300.
		if(mHeight > height){
			float scaleHeight = ((float) height) / mHeight;    
			Matrix matrix = new Matrix();     
			matrix.postScale(scaleHeight, scaleHeight);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, matrix, false);
		}
		
		// Checked on the possibly scaled bitmap; for example, a width of 600 gives x = (600 - 270)
		// / 2 = 165, which keeps columns 165 to 434.
		if (bitmap.getWidth() > 270) {
			int x = (bitmap.getWidth() - 270) / 2;
			bitmap = Bitmap.createBitmap(bitmap,x, 0, 270, bitmap.getHeight());
		}
		
		return bitmap;
	}
	

	/**
	 * 从 x 处截取宽为 l、高与原图相同的图片
	 * @param sourcebitmap 原图
	 * @param x 截取起点的横坐标
	 * @param path 未使用
	 * @param l 截取的宽度
	 * @param imgname 未使用
	 */
	public static Bitmap cutImage(Bitmap sourcebitmap,int x,String path,int l,String imgname){

		int height = sourcebitmap.getHeight();
		// The strip must lie inside the source, with x >= 0, l > 0 and x + l no greater than the
		// source width, or Bitmap.createBitmap throws IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(sourcebitmap,x,0,l,height);
		return bitmap;
	}
	
	/**
	 * get User Info
	 * 
	 */
	public static void getUserInfo(final String phone, final String viewID,final OnGetFriendListener listener){
	     	// The wrapper carries everything the request needs; HttpRequestUtil sends it, and the
	     	// parser set below receives the response body as a string.
	     	RequestWrapper<DetailInfoBean> mRw = new RequestWrapper<DetailInfoBean>();
     		mRw.mUrl = ServerUrl.GET_USER_INFO;
     		mRw.mClazz = HttpHelper.class;
     		mRw.mMethod = "POST";
     		
     		// Set propertys for connection.
     		mRw.mConnectionWraper = new HttpURLConnectionWraper() {
     			@Override
     			public void wrapConnection(HttpURLConnection conn) {
      				conn.setRequestProperty("Content-Type", "application/octet-stream");
     				conn.setRequestProperty("deviceid", "android");
     				conn.setRequestProperty("timestamp","20120329034400");
     				conn.setRequestProperty("operatorid", "8601");
     				conn.setRequestProperty("langue", "zh_CN");
     				conn.setRequestProperty("Accept-Encoding", "gzip");
     			}
     		};
            
     		// Set params which will be sended to the server.
     		mRw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				
				byte[] b;
				try {
					JSONObject data = new JSONObject();
					// The phone number is sent with a "0086" prefix, so "13812345678" becomes
					// "008613812345678".
					data.put("userAccount", "0086"+phone);
					data.put("viewerID", viewID);
					b = data.toString().getBytes("UTF-8");
					out.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
     		}; 
     		// The parsed Friend is delivered to the listener rather than returned, since parse
     		// always returns null. The listener is not called when the body is null or empty, and
     		// it receives null when parsing finds no success marker.
     		mRw.mParser = new Parser<DetailInfoBean>() {
				@Override
				public DetailInfoBean parse(String result) {
					logger.d("result = "+ result);
					if(result != null && !"".equals(result)){
						try {
							ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							Friend friend = parserListInfo(in);
							
							listener.getFriend(friend);
								
						} catch (UnsupportedEncodingException e) {
							logger.e("UnsupportedEncodingException", e);
						}
					}		
					return null;
				}
     		};
     		HttpRequestUtil.getInstance().sendRequest(mRw);
	}	
	
	/**
	 * 解析用户信息接口返回的 xml 数据
	 * 
	 * @param in
	 *            InputStream
	 * @return Friend, 失败时为 null
	 */
	private static Friend parserListInfo(InputStream in) {
		// Stays null until an errorDesc element whose text contains "Success" is seen, and the
		// other fields are set on it only after that, so errorDesc must come before them. An
		// errorDesc without that word makes the method return null at once.
		Friend friend = null;
		XmlPullParser parser = XMLManager.getInstance();
		try {
			parser.setInput(in, "utf-8");
			int type = parser.getEventType();
			
			// These hold values that depend on one another, so they are combined only when the
			// closing userInfo tag is reached.
			String tempShowType  = "";
			String tempType = "";
			String tempPhotoContentId ="";
			String tempPhotoUrl ="";
			
			while (XmlPullParser.END_DOCUMENT != type) {
				// getName returns null for text and other non-tag events, which fall through the
				// switch without action.
				String name = parser.getName();
				switch (type) {
				
				case XmlPullParser.START_TAG:
					
					if("errorDesc".equals(name)){
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() at the bottom of the loop moves past it.
						String succ = parser.nextText();
						if(succ != null && !"".equals(succ) && succ.contains("Success")){
							logger.d("succ.contains(Success)");
							friend = new Friend();
							friend.setIsNetFriend(1);
						}else{
							logger.d("!succ.contains(Success)");
							return null;
						}
					}					
					else if("nickname".equals(name)){
						friend.setNickName(parser.nextText());
					}else if("sex".equals(name)){
						String sex = parser.nextText();
						if(sex != null && !"".equals(sex)){
							// parseInt throws NumberFormatException on non-numeric text; the outer
							// catch then logs it, and the Friend built so far is returned.
							friend.setGender(Integer.parseInt(sex));
						}
						
					}else if("grade".equals(name)){
						
					}else if("signature".equals(name)){
						friend.setSignature(parser.nextText());
					}else if("address".equals(name)){
						friend.setAddress(parser.nextText());
					}
					else if("company".equals(name) || "occupation".equals(name))
					{
						
					}else if("concerNum".equals(name))
					{
						String num = parser.nextText();
						if(num != null && !"".equals(num)){
							friend.setCountOfFollowee(Integer.parseInt(num));
						}
					}
					else if("mentionMeNum".equals(name))
					{
						
					}else if("fansNum".equals(name)){
						String num = parser.nextText();
						if(num != null && !"".equals(num)){
							friend.setCountOfFollower(Integer.parseInt(num));
						}
					}
					else if("dynamicNum".equals(name))
					{
						
					}else if("topicNum".equals(name)){
						
					}
					else if("status".equals(name))
					{
						
					}
					else if("photoContentId".equals(name))
					{
						tempPhotoContentId = parser.nextText();
					}
					else if("photoUrl".equals(name))
					{
						tempPhotoUrl = parser.nextText();
					}
					else if("type".equals(name))
					{
						tempType = parser.nextText();
					}
					else if("cartonID".equals(name))
					{
						friend.setContentCode(parser.nextText());
					}
					else if("userID".equals(name))
					{
						friend.setUserId(parser.nextText());
					}
					else if("name".equals(name))
					{
						friend.setName(parser.nextText());
					}
					else if("showType".equals(name))
					{
						 tempShowType = parser.nextText();
						 // Maps "1" to 1, "2" to 0, and any other text, including empty, to -1.
						 if("1".equals(tempShowType))
						 {
							 friend.setBusinessStyle(1);
						 }
						 else if("2".equals(tempShowType))
						 {
							 friend.setBusinessStyle(0);
						 }
						 else
						 {
							 friend.setBusinessStyle(-1); 
						 }
					}
					break;
				case XmlPullParser.END_TAG:
					if("userInfo".equals(name))
					{
						// A show URL is chosen only when showType is "1": with type "2" the
						// photoContentId is used, otherwise photoUrl; for example, showType "1"
						// with type "3" gives photoUrl.
						if(!"".equals(tempShowType) && "1".equals(tempShowType))
						{
							if(!"".equals(tempType) && "2".equals(tempType))
							{
								friend.setmPhoneShowURL(tempPhotoContentId);
							}
							else
							{
								friend.setmPhoneShowURL(tempPhotoUrl);
							}
						}
					}
					
					
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			// Any parser or number error ends parsing, and the partly filled Friend, or null, is
			// returned.
			logger.e("Exception", e);
		}
		
		return friend;
	}
	
	/**
	 * 判断手机号码是否有效
	 *
	 * @param phoneNum
	 * @return true 有效, false 无效
	 */
	public static boolean IsMobilePhone(String phoneNum) {
		boolean bln = true;
		CompyDetailProviderOperation cdpo =new CompyDetailProviderOperation();
		CompyResInfo crInfo = cdpo.query(phoneNum);
		// A number found by the local query is accepted without the format checks below.
		if(crInfo != null)
		{
			bln = true;
			return bln;
		}
		if (null == phoneNum || "".equals(phoneNum.trim())) {
			bln = false;
		} else {
			if (!phoneNum.matches(mobilePhoneNumMatchCondition)) {
				bln = false;
			} else {
				// Together with the pattern, this lets only bare eleven-digit numbers such as
				// "13812345678" pass.
				if (phoneNum.length() != mobilePhoneNumLength) {
					bln = false;
				}
			}
		}
		
		return bln;
	}
	
	/**
	 * Applies the same emptiness and pattern checks as IsMobilePhone, but with no local query and
	 * no length limit.
	 */
	public static boolean IsContactMobilePhone(String phoneNum) {
		boolean bln = true;
		if (null == phoneNum || "".equals(phoneNum.trim())) {
			bln = false;
		} else {
			if (!phoneNum.matches(mobilePhoneNumMatchCondition)) {
				bln = false;
			}
		}
		return bln;
	}
	
	public static void sendMessage(String receiver, final String message, final String type, final OnSendMessageListener listener1) {
		logger.d("enter sendMessage");
		// When any check here fails, the method returns without making a request or calling back.
		if( !CartoonResUtil.isExist(SystemStorage.getResourceRootPath()+Utils.SD_SEND_MESSAGE)  )// 先判断 不让发 短信　的开关是否打开
		{
			if (message != null && message.length() > 0 && type != null && type.length() > 0) {
				if (IsMobilePhone(receiver)) {
					// Copied into a final local so the anonymous ParamWraper can capture it.
					final String finalRecevier = receiver;
					RequestWrapper<DetailInfoBean> mRw = new RequestWrapper<DetailInfoBean>();
					mRw.mUrl = ServerUrl.SEND_MESSAGE;
					mRw.mClazz = HttpHelper.class;
					mRw.mMethod = "POST";
					
					// Set propertys for connection.
					mRw.mConnectionWraper = new HttpURLConnectionWraper() {
						@Override
						public void wrapConnection(HttpURLConnection conn) {
							conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
							conn.setRequestProperty("Accept-Language", "zh-cn");
						}
					};
					
					mRw.mParamWraper = new ParamWraper() {
						@Override
						public void writeParam(OutputStream out) {
							
							byte[] b;
							try {
								// The JSON is assembled by hand, and receiver, message and type go
								// through escapeJson so quotes or backslashes in them keep the
								// body valid. The receiver gets a "86" prefix, so "13812345678"
								// becomes "8613812345678".
								StringBuffer sb = new StringBuffer();
								sb.append("{\"sender\":\"");
								sb.append(AppContext.getInstance().getPhoneNumber());
								sb.append("\",\"receiver\":[\"");
								sb.append("86" + escapeJson(finalRecevier));
								sb.append("\"],\"message\":\"");
								sb.append(escapeJson(message));
								sb.append("\",\"type\":\"");
								sb.append(escapeJson(type));
								sb.append("\"}");
								b = sb.toString().getBytes("UTF-8");
								logger.d("sendMessage "+ sb.toString());
								out.write(b);
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} 
						}
					}; 
					mRw.mParser = new Parser<DetailInfoBean>() {
						@Override
						public DetailInfoBean parse(String result) {
							logger.d("result = " + result);
							
							// The listener receives only a resultCode; a reply that is not JSON or
							// lacks that key produces no callback.
							if (result != null && !"".equals(result) && !TextUtils.isEmpty(result)) {
								try {
									JSONObject object = new JSONObject(result);
									if (object.has("resultCode")) {
										listener1.sendMessageResult(object.getString("resultCode"));
									}
								} catch (JSONException e) {
								}
							}
							return null;
						}
					};
					HttpRequestUtil.getInstance().sendRequest(mRw);
				}
			}
		}
	}
	
	/**
	 * 转义 JSON 字符串值中的特殊字符(不含两侧引号)
	 */
	private static String escapeJson(String value) {
		// quote adds surrounding quotes and escapes the content, and dropping the first and last
		// character leaves only the escaped text; for example, a"b becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Receives the server's resultCode string from sendMessage.
	 */
	public interface OnSendMessageListener {
		void sendMessageResult(String resultCode);
	}
	
	/**
	 * Receives the Friend parsed by getUserInfo, or null when the reply reported no success.
	 */
	public interface OnGetFriendListener {
		void getFriend(Friend friend);
	}
}
