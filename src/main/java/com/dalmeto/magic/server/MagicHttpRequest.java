/*
 * Talks to the magic-emoticon server with HTTP POST requests carrying XML bodies, each call
 * handing a RequestWrapper to HttpRequestUtil. sendMagicMessage wraps one MagicInfo in a message
 * element and reports the server's resultCode with a toast. sendPushMagicRequest asks for pending
 * messages and parses each message element into a MagicInfo. It requests again while the reply
 * reports a positive remaining count and passes every parsed message to
 * MagicManager.showMagicUpdNtf. Both parsers return null, so results reach the user only through
 * toasts and notifications, never through the empty execute callbacks.
 */
package com.dalmeto.magic.server;

import android.text.TextUtils;
import android.util.Xml;

import com.dalmeto.R;
import com.dalmeto.magic.logic.MagicManager;
import com.dalmeto.magic.model.MagicInfo;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MagicHttpRequest {
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(MagicHttpRequest.class);
	
	/**
	 * Precondition: info.getCode() must be non-null, since writeParam calls equals on it while
	 * building the body.
	 */
	public static void sendMagicMessage(final MagicInfo info) {
		final String tUid = info.getToUid();
		final String mCode = info.getCode();
		// Joins content code and online code with an underscore, so abc and def give abc_def;
		// MagicManager splits the received value back at the first underscore, so the content code
		// itself must hold no underscore.
		final String mMarketCode = new StringBuilder().append(info.getmContentCode()).append("_").append(info.getOnLineCode()).toString();
    	
    	RequestWrapper<String> requestWrapper = new RequestWrapper<String>();
    	Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				logger.d("IMMagic parse http result = " + result);
				
				XmlPullParser mParser = Xml.newPullParser();
				String eType = "";

				InputStream inputStream = null;
				try {
					inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try {
					mParser.setInput(inputStream, "UTF-8");

					// Walks events until END_DOCUMENT; only resultCode tags matter, and nextText
					// leaves the parser on that element's end tag, so the following next() moves
					// on past it.
					while (mParser.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (mParser.getEventType()) {
						case XmlPullParser.START_TAG:
							eType = mParser.getName();

							if ("resultCode".equalsIgnoreCase(eType)) {
								String returnCode = mParser.nextText();
								// Any code other than 0000 shows the failure toast and stops
								// parsing at once; 0000 shows the success toast and keeps
								// scanning.
								if (!"0000".equals(returnCode)) {
									logger.d("parserMessage errorCode = " + returnCode);
									AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.magic_send_failed_notify));
									return null;
								}
								logger.d("parserMessage ok  " + returnCode);
								AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.magic_send_success_notify));
							}
							break;

						default:
							break;
						}
						
						mParser.next();
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
								
				// Also reached after a parse exception, in which case no toast is shown.
				return null;
			}
    		
    	};
    	
    	requestWrapper.mParser = p;
    	requestWrapper.mUrl = ServerUrl.MAGIC_URL;
    	requestWrapper.mClazz = HttpHelper.class;
    	requestWrapper.mMethod = "POST";
    	requestWrapper.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection conn) {
				// The body is raw XML bytes sent as octet-stream, and a gzip-compressed reply is
				// accepted.
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
    		
    	};
    	requestWrapper.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream out) {
				try {
					StringBuffer xml = new StringBuffer();
                    
                    xml.append("<message ");
                    xml.append("id=\"1KKb8-16\"");
                    // Sender and receiver are addressed as uid@IM_DOMAIN; the receiving parser
                    // splits at @ to get the uid back.
                    xml.append(" from=\""  + AppContext.getInstance().getLoginUserId() + "@" + ServerUrl.IM_DOMAIN + "\"");
                    xml.append(" to=\""  + tUid + "@" + ServerUrl.IM_DOMAIN + "\">");
                    
                    xml.append("<dalmetoMessage version=\"1.0\">");
                    
                    xml.append("<sender");
                    // Nickname and phone go through escapeXml so that characters such as <, & or
                    // quotes cannot break the element; a null value prints as the text null.
                    xml.append(" nickName=\"" + escapeXml(info.getNickName()) + "\">" + escapeXml(info.getTel()));
                    xml.append("</sender>");
                    
                    xml.append("<image type=\"" + info.getType() + "\" subType=\"" + info.getSubType() + "\">");
                    xml.append(info.getImgId() + "</image>");
                    
                    xml.append("<actionType>1</actionType>");
                    
                    xml.append("<magicMsg>");
                    logger.d("send request mCode = " + mCode);
                    // Online emoticons send code 99999 plus a prop element with the joined market
                    // code; built-in ones send the code prefixed with 2, which MagicManager strips
                    // again by dropping the first character.
                    if (mCode.equals(DEFAULT_ONLINE_CODE)) {
                    	xml.append("<code>" + mCode + "</code>");
                    	xml.append("<prop type=\"1\" version=\"1.0\">" + mMarketCode + "</prop>");
                    } else {
                    	xml.append("<code>2" + mCode + "</code>");
                    }
                    xml.append("</magicMsg>");

                    xml.append("</dalmetoMessage>");
                    xml.append("</message>");

					byte[] bytes = xml.toString().getBytes("UTF-8");
                    // send post param xml
					logger.d("ParamWraper person = " + xml.toString());

					// Encoding and write errors are only printed; nothing is reported to the
					// caller.
					out.write(bytes);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
    		
    	};
    	
    	// Transport failures show the same failure toast as a non-0000 resultCode; success needs
    	// no action here because the parser already reported it.
    	requestWrapper.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.magic_send_failed_notify));
			}

			@Override
			public void execute(String response) {
				
			}
    		
    	};
    	
    	HttpRequestUtil.getInstance().sendRequest(requestWrapper);
    	logger.d("IMMagic send http url = " + requestWrapper.mUrl);
    }
	
	// 转义XML特殊字符，null保持不变
	private static String escapeXml(String value) {
		// TextUtils.htmlEncode replaces <, >, &, and both quote characters with entities.
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	private static final String DEFAULT_ONLINE_CODE = "99999";
	
	/**
	 * Fetches pending magic messages for the logged-in user and may call itself again from its
	 * parser until the server reports nothing remaining.
	 */
	public static void sendPushMagicRequest() {
		RequestWrapper<String> requestWrapper = new RequestWrapper<String>();
    	Parser<String> mParser = new Parser<String>() {

			@Override
			public String parse(String result) {
				logger.d("sendPushMagicRequest parse http result = " + result);

				XmlPullParser parser = Xml.newPullParser();
				String eType = "";

				InputStream inputStream = null;
				// These locals carry state across parser events: info is the message being filled,
				// infos holds the finished ones in document order, and remaining keeps the last
				// reported count.
				String remaining = "";
				List<MagicInfo> infos = new ArrayList<MagicInfo>();
				MagicInfo info = null;
				
				try {
					inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try {
					parser.setInput(inputStream, "UTF-8");

					while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (parser.getEventType()) {
						case XmlPullParser.START_TAG:
							eType = parser.getName();

							if ("resultCode".equalsIgnoreCase(eType)) {
								String returnCode = parser.nextText();
								if (!"0000".equals(returnCode)) {
									logger.d("parserMessage errorCode = " + returnCode);
									return null;
								}
								logger.d("parserMessage ok  " + returnCode);
							} else if ("remaining".equalsIgnoreCase(eType)) { // 未推送的消息数量
								remaining = parser.nextText();
								logger.d("remaining  " + remaining);
							} else if ("message".equalsIgnoreCase(eType)) { // 消息标准格式
								// A new MagicInfo starts at each message start tag; the sender,
								// image, actionType, code and prop tags that follow fill it, so
								// those tags must appear inside a message or info is still null.
								info = new MagicInfo();
								// Attributes look like uid@domain, and keeping the part before @
								// turns 123@host into 123; a missing from or to attribute makes
								// getAttributeValue return null and the split throw.
								String fUid = parser.getAttributeValue("", "from").split("@")[0];
								String tUid = parser.getAttributeValue("", "to").split("@")[0];
								String msg_id = parser.getAttributeValue("", "id");
								
								info.setFromUid(fUid);
								info.setToUid(tUid);
								info.setMsg_id(msg_id);
								logger.d("fUid = " + fUid + " tUid = " + tUid + " msgid = " + msg_id);
							} else if ("sender".equalsIgnoreCase(eType)) { // 消息发送方昵称和手机号
								info.setNickName(parser.getAttributeValue("", "nickName"));
								info.setTel(parser.nextText());
								logger.d("nickName = " + info.getNickName() + " tel = " + info.getTel());
							} else if ("image".equalsIgnoreCase(eType)) { // 表情类型，子类型，imgid
								info.setType(parser.getAttributeValue("", "type"));
								info.setSubType(parser.getAttributeValue("", "subType"));
								info.setImgId(parser.nextText());
								logger.d("type = " + info.getType() + " subType = " + info.getSubType() + " imgId = " + info.getImgId());
							} else if ("actionType".equalsIgnoreCase(eType)) { // 动作类型
								info.setActionType(parser.nextText());
								logger.d("actionType = " + info.getActionType());
							} else if ("code".equalsIgnoreCase(eType)) { // 内置版本code
								info.setCode(parser.nextText());
								logger.d("code = " + info.getCode());
							} else if ("prop".equalsIgnoreCase(eType)) { // 在线版本code
								info.setOnLineCode(parser.nextText());
								logger.d("onLineCode = " + info.getOnLineCode());
							}
							
							break;

						// Only message and messages end tags are seen here, because nextText
						// already consumed the end tags of every leaf element handled above.
						case XmlPullParser.END_TAG:
							eType = parser.getName();

							if ("message".equalsIgnoreCase(eType)) {
								infos.add(info);
							} else if ("messages".equalsIgnoreCase(eType)) {
								// A positive remaining count starts another fetch before this
								// batch is shown; an empty value skips it, while a non-numeric one
								// throws NumberFormatException out of parse.
								if (!TextUtils.isEmpty(remaining) && (Integer.parseInt(remaining) > 0)) {
									sendPushMagicRequest();
								}
								
								// Messages are posted in document order, so msgList and the
								// notification count grow by one per entry: three messages on an
								// empty queue end with a count of 3.
								for (int i = 0; i < infos.size(); i++) {
									logger.d("info code = " + infos.get(i).getCode());
									
									MagicManager.showMagicUpdNtf(AppContext.getInstance().getApplication(), infos.get(i));									
								}
							}
							break;
						default:
							break;
						}
						
						parser.next();
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
								
				return null;
			}
    		
    	};
    	
    	requestWrapper.mParser = mParser;
    	requestWrapper.mUrl = ServerUrl.GET_PUSH_MAGIC;
    	requestWrapper.mClazz = HttpHelper.class;
    	requestWrapper.mMethod = "POST";
    	requestWrapper.mConnectionWraper = new HttpURLConnectionWraper() {

			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
    		
    	};
    	requestWrapper.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream out) {
				try {
					StringBuffer xml = new StringBuffer();
                    
                    xml.append("<getInteractMsgsReq>");
                    // The jid is uid@IM_DOMAIN with the fixed resource /show, and the length
                    // element is always 5.
                    xml.append("<jid>" + AppContext.getInstance().getLoginUserId() + "@" + ServerUrl.IM_DOMAIN + "/show</jid>");
                    xml.append("<length>5</length>");
                    xml.append("</getInteractMsgsReq>");
                    
					byte[] bytes = xml.toString().getBytes("UTF-8");
                    // send post param xml
					logger.d("ParamWraper person = " + xml.toString());

					out.write(bytes);
				} catch (UnsupportedEncodingException e) {
					logger.d("sendPushMagicRequest UnsupportedEncodingException " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					logger.d("sendPushMagicRequest IOException " + e.getMessage());
					e.printStackTrace();
				}
				
			}
    		
    	};
    	
    	requestWrapper.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				// A transport failure only shows a timeout toast; no retry is made here.
				AppContext.getInstance().showToast("获取IM缓存数据连接超时");
			}

			@Override
			public void execute(String response) {
				
			}
    		
    	};
    	
    	HttpRequestUtil.getInstance().sendRequest(requestWrapper);
    	logger.d("sendPushMagicRequest send http url = " + requestWrapper.mUrl);
	}
}
