/*
 * Fetches a user's profile with an HTTP GET, parses the XML reply with DOM and reports to an
 * optional Handler: message 1 carries a filled SNSUserinfo, while an empty message 5 signals a
 * non-success code, a parse error or a request failure. getInstance lazily creates the single
 * instance and opens the "user.xml" shared preferences, which getUserInfo needs, so it must be
 * called first. The request is sent only when the id differs from the logged-in user or AppContext
 * says data should be downloaded. parserXml copies known userInfo children onto the SNSUserinfo
 * and some into a preferences editor, which is committed only when the requested user is the
 * logged-in one.
 */
package com.dalmeto.server.tpf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dalmeto.mode.info.SNSUserinfo;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TPFGetUserInfo {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(TPFGetUserInfo.class);
	/**
	 * user shared preference
	 */
	public static final String SHARE_NAME = "user.xml";
	public static final String KEY_NICKNAME = "nickName";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_NOTES = "notes";
	public static final String KEY_CONTENTID = "contentId";
	public static final String KEY_CONTENTCODE = "contentCode";
	
	/**
	 * Set only by getInstance, together with the singleton.
	 */
	private static SharedPreferences mUserShare;
	private static TPFGetUserInfo tpfGetUserInfo;
	
	public static TPFGetUserInfo getInstance(){
		if(tpfGetUserInfo == null){
			tpfGetUserInfo = new TPFGetUserInfo();
			mUserShare = AppContext.getInstance().getApplication().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		}
		return tpfGetUserInfo;
	}
	
	
	/**
	 * Returns without any request or handler message when userId equals the logged-in user and the
	 * download flag is off.
	 */
	public void getUserInfo(final Handler handler,final String userId){
		final SNSUserinfo userInfo = new SNSUserinfo();
		// One editor is shared with the parser; for another user's profile its puts are never
		// committed.
		final SharedPreferences.Editor editor = mUserShare.edit();
		final String mUserId = AppContext.getInstance().getLoginUserId();
		LOGGER.i("isDownData = " +AppContext.getInstance().isDownData() );
		if(!mUserId.equals(userId) || AppContext.getInstance().isDownData()){	
			RequestWrapper<String> rw = new RequestWrapper<String>();

			Parser<String> p = new Parser<String>() {

				@Override
				public String parse(String result) {
					LOGGER.i("getPersonalInfo.parse ="+result);
					ByteArrayInputStream bis = new ByteArrayInputStream(result.getBytes());
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
			        // refuse DTDs so external entities cannot be resolved, where the parser supports it
			        try {
			        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			        } catch (ParserConfigurationException e) {
			        	LOGGER.w("disallow-doctype-decl not supported");
			        }
			        factory.setExpandEntityReferences(false);
			        DocumentBuilder builder;
					try {
						
						builder = factory.newDocumentBuilder(); 
						Document doc = builder.parse(bis);
					    Element root = doc.getDocumentElement();
					    LOGGER.i("root.getNodeName():" +root.getNodeName() );
					    // Searches all descendants of the root and uses the first resultCode in
					    // document order; when none is found resultCode stays null and the reply
					    // counts as a failure.
					    NodeList nodes  = root.getElementsByTagName("resultCode"); 
					    String resultCode = null;
					    if(nodes != null && nodes.getLength() > 0){
					    	 Node node = nodes.item(0);
					    	 resultCode = node.getTextContent();
					    	 LOGGER.i("node.getNodeName():" +node.getNodeName() + ",node.getNodeValue():" + node.getNodeValue()+",node.getTextContent():"+node.getTextContent());
					    }
					    // Only this exact code counts as success; any other value sends message 5.
					    if("00000000".equals(resultCode)){
							// Set first from AppContext, then replaced if the reply has a
							// phoneNumber element.
							String phoneNum = AppContext.getInstance().getPhoneNumber();
							userInfo.setmPhoneNumber(phoneNum);
					    	//pasrse xml
						    parserXml(userInfo,root,editor);						    
							// Cleared only on success, so later calls for the logged-in user skip
							// the request until the flag is set again.
							AppContext.getInstance().setDownData(false);
							if (handler != null) {
								Message msg = Message.obtain();
								msg.what = 1;
								msg.obj = userInfo;
								handler.sendMessage(msg);
							}
					    }else {
							if (handler != null) {
								handler.sendEmptyMessage(5);
							}
						}
					} catch (ParserConfigurationException e) {
						if (handler != null) {
							handler.sendEmptyMessage(5);
						}
						LOGGER.e("ParserConfigurationException", e);
					} catch (SAXException e) {
						if (handler != null) {
							handler.sendEmptyMessage(5);
						}
						LOGGER.e("SAXException",e);
					} catch (IOException e) {
						if (handler != null) {
							handler.sendEmptyMessage(5);
						}
						LOGGER.e("IOException",e);
					}finally{
						// Runs after failures too: for the logged-in user, a showType of "2"
						// enables cartoon style, any other value disables it, and the editor is
						// written out.
						if(mUserId.equals(userId)){
							if(userInfo.getmShowType().equals("2")){
								AppConfig.getInstance().setEnableCartoonStyle(true);
							}else{
								AppConfig.getInstance().setEnableCartoonStyle(false);								
							}
							editor.commit();
						}
					
					}
					// The raw reply is returned unchanged; everything useful has already been sent
					// to the handler.
					return result;
				}
			};

			rw.mParser = p;
			StringBuilder sb = new StringBuilder();

			// The same id fills both uid and viewerID, e.g. "u1" gives
			// "?uid=u1&viewerID=u1&serviceID=5".
			sb.append(ServerUrl.USER_INDO_DETAIL);
			sb.append("?uid=");
			sb.append(userId);
			sb.append("&viewerID=");
			sb.append(userId);
			sb.append("&serviceID=5");
			rw.mUrl = sb.toString();
			rw.mClazz = HttpHelper.class;
			rw.mMethod = "GET";
			rw.mConnectionWraper = new HttpURLConnectionWraper() {

				@Override
				public void wrapConnection(HttpURLConnection conn) {
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					
				}
			};

			// A GET carries no body, so nothing is written.
			rw.mParamWraper = new ParamWraper() {

				@Override
				public void writeParam(OutputStream out) {
				}
			};

			AbstractCallback<String> callback = new AbstractCallback<String>() {

				// The handler has already been messaged from parse, so nothing is done here.
				@Override
				public void execute(String mValue) {

				}
			};

			callback.mListener = new AbstractCallback.FailureListener() {

				@Override
				public boolean executeFailure(Failure failer) {
					// Any request failure sends message 5 to the handler.
					LOGGER.w( "-----------failer.mFailureCode:" + failer.mFailureCode);
					if (handler != null) {
						handler.sendEmptyMessage(5);
					}
					return true;
				}
			};

			rw.mCallback = callback;
			HttpRequestUtil.getInstance().sendRequest(rw);
		}
		
	}
	
	/**
	 * Reads only the first userInfo element and walks its direct children, so text nodes and
	 * unknown names match nothing.
	 */
	public void parserXml(SNSUserinfo user,Element root, SharedPreferences.Editor editor){
		NodeList userInfos  = root.getElementsByTagName("userInfo"); 
		if(userInfos != null && userInfos.getLength() > 0){
			Node userInfo = userInfos.item(0);
			NodeList infos  = userInfo.getChildNodes();
			for(int i = 0 ; i< infos.getLength() ;i++){
				Node node = infos.item(i);				
				String nodeName = node.getNodeName();
				String nodeText = node.getTextContent();
				// nickname, sex, signature and cartonID are also put in the editor; name,
				// showType, userID and phoneNumber go only onto the object.
				if("nickname".equals(nodeName)){
					user.setmNickName(nodeText);
					editor.putString(KEY_NICKNAME, user.getmNickName());
				}else if("sex".equals(nodeName)){
					user.setmGender(nodeText);
					editor.putString(KEY_GENDER, user.getmGender());
				}else if("signature".equals(nodeName)){
					user.setmSignature(nodeText);
					editor.putString(KEY_NOTES, user.getmSignature());
				}else if("cartonID".equals(nodeName)){
					user.setmCartonID(nodeText);
					editor.putString(KEY_CONTENTCODE, user.getmCartonID());
				}else if("name".equals(nodeName)){
					user.setmFirstName(nodeText);
				}else if("showType".equals(nodeName)){
					user.setmShowType(nodeText);
				}else if("userID".equals(nodeName)){
					user.setmUserId(nodeText);
				}else if("phoneNumber".equals(nodeName)){
					// Strips a leading "0086", e.g. "0086" followed by "12345" becomes "12345".
					if(nodeText.startsWith("0086")){
						user.setmPhoneNumber(nodeText.substring(4));
					}else{
						user.setmPhoneNumber(nodeText);
					}		   
				}else if("callerShowList".equals(nodeName)){
					NodeList nodeList = node.getChildNodes();
					for( int j = 0 ; j < nodeList.getLength() ;j ++){
						Node childNode = nodeList.item(j);		
						if("callerShow".equals(childNode.getNodeName())){
							String photoContentId = null;
							String photoUrl = null;
							// The type element picks photoContentId when it is "2", otherwise
							// photoUrl, but only sibling values seen before it count, e.g.
							// photoUrl "a" then type "1" gives "a", while type first gives null.
							for( int k = 0 ; k < childNode.getChildNodes().getLength() ;k ++){
								Node childNodes = childNode.getChildNodes().item(k);
								if("type".equals(childNodes.getNodeName())){
									if("2".equals(childNodes.getTextContent())){
										user.setmHeadPictureURL(photoContentId);
									}else{
										user.setmHeadPictureURL(photoUrl);
									}
									// Each callerShow with a type overwrites the stored picture,
									// so the last one wins.
									editor.putString(KEY_CONTENTID, user.getmHeadPictureURL());
								}else if("photoContentId".equals(childNodes.getNodeName())){
									photoContentId = childNodes.getTextContent();
								}else if("photoUrl".equals(childNodes.getNodeName())){
									photoUrl = childNodes.getTextContent();
								}
							}
							
							
						}
					}
				}
		    }
		}		
	}	
}
