/*
 * Makes two HTTP calls to the IM server, both POSTs with an XML body built from AppContext and
 * sent through HttpRequestUtil with a Parser callback. IM_getMessage fetches pending presence
 * updates; its callback hands the response to parserMessage on the thread pool. parserMessage
 * walks the XML, builds one PushGetMessageEntity per presence element, and at the closing
 * presences tag passes each one to UpdateFriendLogic. IM_regPush registers the device token for
 * the user; when the server answers with resultCode 0000 it sets the AppContext flag that
 * PushLogic checks before registering again.
 */
package com.dalmeto.server.push;

import android.util.Xml;

import com.dalmeto.logic.updatefriend.UpdateFriendLogic;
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
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PushHttp
{
	static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(PushHttp.class);
	
	/**
	 * Expects a resultCode element, then presences containing presence elements with a from
	 * attribute and showtype, cartonid and showurl children. Any resultCode other than 0000 stops
	 * parsing before anything is dispatched. Parse errors are printed and end the walk, so
	 * presences collected but not yet dispatched are dropped.
	 */
	static void parserMessage(final String data)
	{
		XmlPullParser mParser =  Xml.newPullParser();
		ArrayList<PushGetMessageEntity> impushs = new ArrayList<PushGetMessageEntity>();
		PushGetMessageEntity entity = null;

		InputStream in = null;
		try
		{
			in = new ByteArrayInputStream(data.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			mParser.setInput(in, "UTF-8");
			while (mParser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if (mParser.getEventType() == XmlPullParser.START_TAG)
				{
                    //判断返回的错误码，如果为"0000"，就往下执行，否则就返回
                    if ("resultCode".equalsIgnoreCase(mParser.getName()))
                    {
	                    // nextText leaves the parser on the end tag, so the following name checks
	                    // in this pass do not match.
	                    String returnCode = mParser.nextText();
	                    if (!"0000".equals(returnCode)){
	                        logger.d("parserMessage errorCode = " + returnCode);
	                        return;
	                    }
                    }
					if ("presence".equalsIgnoreCase(mParser.getName()))
					{
						entity = new PushGetMessageEntity();
						// from="42@domain/show" gives uid "42". Each presence start tag starts a
						// new entity, and child elements fill the most recent one.
						String uid = mParser.getAttributeValue("", "from").split("@")[0];
						
						entity.setmUid(uid);
						logger.d("parserMessage uid = " + uid);
					}

					if ("showtype".equalsIgnoreCase(mParser.getName()))
					{
						String showtype = mParser.nextText();
						entity.setmShowtype(showtype);
						logger.d("parserMessage showtype = " + showtype);
					}
					else if ("cartonid".equalsIgnoreCase(mParser.getName()))
					{
						String cartonid = mParser.nextText();
						entity.setmCartonid(cartonid);

						logger.d("parserMessage cartonid = " + cartonid);
					}
					else if ("showurl".equalsIgnoreCase(mParser.getName()))
					{
						String showurl = mParser.nextText();
						entity.setmShowurl(showurl);

						logger.d("parserMessage showurl = " + showurl);
					}
				}
				else if (mParser.getEventType() == XmlPullParser.END_TAG)
				{
					if ("presence".equalsIgnoreCase(mParser.getName()))
					{
						// An entity joins the list only when its presence end tag is reached.
						impushs.add(entity);
					}
					if ("presences".equalsIgnoreCase(mParser.getName()))
					{
						// Dispatch happens once, at the closing presences tag; without that tag
						// nothing reaches UpdateFriendLogic.
						if (impushs.size() > 0)
						{
							for (int i = 0; i < impushs.size(); i++)
							{
								UpdateFriendLogic.receiveImgupdate(
										impushs.get(i).getmUid(), 
										impushs.get(i).getmCartonid(), 
										impushs.get(i).getmShowtype());
							}
						}
					}
				}
				mParser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取推送消息
	 */
	public static void IM_getMessage()
	{
		String url = ServerUrl.IM_GETMESSAGE;

		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>()
		{
			@Override
			public String parse(final String result)
			{
				// The callback returns null at once and does the XML work on the thread pool, so
				// the parsed result handed back is always null.
				logger.d("server test result:" + result);
				 ThreadPoolManager.getInstance().execute(new Runnable() {		
					@Override
					public void run() {
						parserMessage(result);
					}
				});

				return null;
			}
		};

		rw.mParser = p;
		rw.mUrl = url;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper()
		{
			@Override
			public void wrapConnection(HttpURLConnection conn)
			{
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
		};

		rw.mParamWraper = new ParamWraper()
		{
			@Override
			public void writeParam(OutputStream out)
			{
				try
				{
					StringBuffer xml = new StringBuffer();
					// For user "42" the body is
					// <body><jid>42@DOMAIN/show</jid><type>1</type></body>, where DOMAIN is
					// ServerUrl.IM_DOMAIN.
					xml.append("<body>");
                    xml.append("<jid>");
                    xml.append(AppContext.getInstance().getLoginUserId());
                    xml.append("@" + ServerUrl.IM_DOMAIN);
                    xml.append("/show");
                    xml.append("</jid>");

                    xml.append("<type>");
                    xml.append("1");
                    xml.append("</type>");
					xml.append("</body>");

					byte[] b = xml.toString().getBytes("UTF-8");
					logger.d("ParamWraper getmessage = " + xml.toString());
					out.write(b);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};

		HttpRequestUtil.getInstance().sendRequest(rw);
		logger.d("sendRequest server test send = " + rw.mUrl);
	}

	/**
	 * 注册PUSH
	 */
	public static void IM_regPush()
	{
		// Only an exactly empty token or user id stops registration; either check logs a line and
		// sends nothing.
		if ("".equals(AppContext.getInstance().getDeviceToken()))
		{
			logger.d("IM_regPush getDeviceToken is null");
		}
		else if ("".equals(AppContext.getInstance().getLoginUserId()))
		{
			logger.d("IM_regPush userId is null");
		}
		else
		{
			RequestWrapper<String> rw = new RequestWrapper<String>();
			Parser<String> p = new Parser<String>()
			{
				@Override
				public String parse(final String result)
				{
					logger.d("parse server test result = " + result);
					XmlPullParser mParser =  Xml.newPullParser();

					InputStream in = null;
					try
					{
						in = new ByteArrayInputStream(result.getBytes("UTF-8"));
					}
					catch (UnsupportedEncodingException e1)
					{
						e1.printStackTrace();
					}

					try
					{
						mParser.setInput(in, "UTF-8");
						while(mParser.getEventType() != XmlPullParser.END_DOCUMENT)
						{
							if (mParser.getEventType() == XmlPullParser.START_TAG)
							{
			                    //判断返回的错误码，如果为"0000"，就往下执行，否则就返回
			                    if ("resultCode".equalsIgnoreCase(mParser.getName()))
			                    {
				                    String returnCode = mParser.nextText();
				                    // A non-0000 code leaves the success flag unset, so
				                    // PushLogic.pushInit registers again on its next run.
				                    if (!"0000".equals(returnCode)){
				                        logger.d("parserMessage errorCode = " + returnCode);
				                        return null;
				                    }
			                        logger.d("parserMessage ok  " + returnCode);
			                        // 设置token上传返回成功标志位
			                        AppContext.getInstance().setDeviceTokenToPush(true);
			                    }
							}
							mParser.next();
						}
					}
					catch (XmlPullParserException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					return null;
				}
			};

			rw.mParser = p;
			rw.mUrl = ServerUrl.IM_REG_PUSH;
			rw.mClazz = HttpHelper.class;
			rw.mMethod = "POST";

			rw.mConnectionWraper = new HttpURLConnectionWraper()
			{
				@Override
				public void wrapConnection(HttpURLConnection conn)
				{
					conn.setRequestProperty("Content-Type", "application/octet-stream");
				}
			};

			rw.mParamWraper = new ParamWraper()
			{
				@Override
				public void writeParam(OutputStream out)
				{
					try
					{
						StringBuffer xml = new StringBuffer();
						// For user "42" and token "T" the body is
						// <push><jid>42@DOMAIN</jid><resource>show</resource><deviceToken>T</deviceToken></push>.
						// Unlike the fetch request, this jid has no /show suffix; the resource is
						// sent as its own element.
						xml.append("<push>");
						xml.append("<jid>");
						xml.append(AppContext.getInstance().getLoginUserId());
						xml.append("@" + ServerUrl.IM_DOMAIN);
						xml.append("</jid>");
						
						xml.append("<resource>show</resource>");
						
						xml.append("<deviceToken>");
						xml.append(AppContext.getInstance().getDeviceToken());
						xml.append("</deviceToken>");
						xml.append("</push>");

						byte[] b = xml.toString().getBytes("UTF-8");
						logger.d("ParamWraper person");
						out.write(b);
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			};

			HttpRequestUtil.getInstance().sendRequest(rw);
			logger.d("sendRequest server test send = " + rw.mUrl);
		}
	}

}
