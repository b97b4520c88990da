/*
 * Runs phone sign-in and account setup against remote services. Each call builds a RequestWrapper
 * with a parser, connection headers, a body writer and a callback, then hands it to
 * HttpRequestUtil. On the upstream-SMS path, register fetches the number to text, sendTextMessage
 * sends a code built by makeSms, and the internal handler polls chkUpSMS until the server echoes
 * mSmsID. getToken then trades that code for a service token, which chains into bindBusiness,
 * checkToken, getUserAppInfo, repleAccount and subscribe. Progress goes out as empty messages with
 * numeric what codes to the handler given to setLoginHandler. That handler must be set before
 * requests are sent, and fields carry the token, the last error code and the last user-info reply
 * between callbacks.
 */
package com.dalmeto.account.login.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalmeto.account.login.model.ChgSubscriptionReq;
import com.dalmeto.account.login.model.ChkUpSMSAuthReq;
import com.dalmeto.account.login.model.GetUpSMSAccessCodeReq;
import com.dalmeto.account.login.model.GetUserInfoReq;
import com.dalmeto.account.login.model.GetUserInfoRsp;
import com.dalmeto.account.login.model.ReplenishAccountSynReq;
import com.dalmeto.account.login.model.ServiceTokenAuthReq;
import com.dalmeto.account.login.model.SmsAuthCodeReq;
import com.dalmeto.account.login.model.UserAcctInfo;
import com.dalmeto.account.login.model.UserSMSAuthReq;
import com.dalmeto.account.login.model.UserSMSAuthRsp;
import com.dalmeto.account.login.ui.ReLoginBroadcastActivity;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.server.push.PushLogic;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.helper.HttpsHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;
import com.huawei.termcloud.uniaccount.crypt.CryptUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class LoginLogic {

	/**
	 * Shared instance, created lazily by getInstance and kept for the life of the process.
	 */
	private static LoginLogic mInstance;

	/**
	 * Used for SharedPreferences, PendingIntents and starting the re-login screen. Because of the
	 * singleton, the context from the first getInstance call stays here for good.
	 */
	private Context mContext;

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(LoginLogic.class);

	/**
	 * 上行成功广播
	 */
	private static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";

	/**
	 * 短信送达广播
	 */
	private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

	/**
	 * Name of the private preferences file in which makeSms stores each SMS serial ID mapped to
	 * its verify code.
	 */
	private static final String CODE_VALUE = "code_value";

	/**
	 * Name of the private preferences file several callbacks share. It holds serviceToken, userID,
	 * phoneNumber and the subscribe flag that decides whether getUserAppInfo and subscribe still
	 * run.
	 */
	private static final String TOKEN_VALUE = "token_userID";

	/**
	 * Limit on timer-driven rounds in mHandler: with 2, chkUpSMS runs at most twice per SMS before
	 * the poll gives up.
	 */
	private static final int NUMBER = 2;

	/**
	 * 32 is binary 100000, so chgSubscription tests the sixth bit from the right of the binary
	 * flag string it gets back.
	 */
	private static final int SUCCESS = 32; // 第5位置1

	private static final int FOUR_NUMBER = 4;

	private static final int TIME = 2000;

	/**
	 * getAuthCode answers this result code by sending what 9 to the login handler.
	 */
	private static final String GENERIC_CHECK_ERROR_CODE = "70001201";

	/**
	 * getAuthCode answers this result code by sending what 8 to the login handler.
	 */
	private static final String VALIDATION_EXCEED_MAX_ERROR_CODE = "70002030";

	/**
	 * When getToken's reply carries this resultCode attribute, its callback sends what 5 and skips
	 * every token check.
	 */
	private static final String EXCEED_MAX_NUMBER = "70002044";

	/**
	 * Return code treated as success by checkToken, repleAccount and subscribe; subscribe also
	 * accepts SUCCESS_SIX.
	 */
	private static final String SUCCESS_EIGHT = "00000000";

	private static final String SUCCESS_SIX = "000000";

	/**
	 * Result code getAuthCode treats as success; it only logs it.
	 */
	private static final String SUCCESS_ONE = "0";

	/**
	 * checkToken answers this return code by sending what 10 and opening ReLoginBroadcastActivity.
	 */
	private static final String LOGING_FAILURE = "70002016";

	private static final String NOT_EXIST_USERINFO = "301001";

	private static final int TEN = 10;

	/**
	 * Last user-info reply, written by bindBusiness's parser and read by getUserAppInfo's callback
	 * to choose the account for repleAccount. It is null until bindBusiness has parsed a reply,
	 * and it is set back to null when a reply has no GetUserInfoRsp child.
	 */
	private GetUserInfoRsp mGetUserInfoRsp;

	/**
	 * Gets progress codes from the request callbacks; most of them call it without checking for
	 * null.
	 */
	private Handler mLoginHandler;

	public Handler getLoginHandler() {
		return mLoginHandler;
	}

	public void setLoginHandler(Handler loginHandler) {
		mLoginHandler = loginHandler;
	}

	/**
	 * Read once when the class loads. It is sent as mhid by getToken and used by checkToken as the
	 * device ID when the request has none.
	 */
	private static String mHid = UIHelper.getMhid();

	private static String mUuid = UIHelper.getUuid();

	/**
	 * Token from the latest getToken reply. bindBusiness's callback builds the checkToken request
	 * from it, so getToken must have finished first.
	 */
	private String mServiceToken;

	/**
	 * resultCode attribute of the latest getToken reply, stored by the parser so the callback can
	 * compare it with EXCEED_MAX_NUMBER.
	 */
	private String mErrorCode;

	/**
	 * Drives polling of the upstream SMS check. Built with no Looper argument, so it runs on the
	 * looper of the thread that first created the singleton. Message 3 resets the count, message 1
	 * runs one chkUpSMS round, and message 2 passes what 0 on to the login handler.
	 */
	private Handler mHandler = new Handler() {
		// Kept across messages so rounds add up. It goes back to 0 on message 3 and when the poll
		// gives up.
		private int mCount = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				logger.i("check up message mCount--->" + mCount);
				mCount++;

				// Trace after sendTextMessage resets the count and posts 1 after 3000 ms: count 1
				// checks; a mismatched serial reposts 1; count 2 checks again; count 3 exceeds
				// NUMBER, so the count resets and message 2 ends the poll.
				if (mCount <= NUMBER) {
					logger.i("check up message");
					ChkUpSMSAuthReq ckUpSMS = new ChkUpSMSAuthReq(getDeviceId());
					chkUpSMS(ckUpSMS);
				} else {
					mCount = 0;
					sendEmptyMessage(2);
				}
				break;
			case 2:
				// Tells the login handler the SMS check gave up, using the same what 0 that
				// register and chkUpSMS send on their own failures.
				mLoginHandler.sendEmptyMessageDelayed(0, 0);
				break;
			case 3:
				mCount = 0;
				break;
			default:
			}
		}
	};

	/**
	 * Preferences for CODE_VALUE, opened by makeSms each time it builds a message.
	 */
	private SharedPreferences mCodeSetting;

	private String mVerifyCode = "";

	/**
	 * Maps SMS serial ID to verify code. chkUpSMS reads only this map, not the preferences copy.
	 */
	private HashMap<String, String> mHashMap = new HashMap<String, String>();

	/**
	 * Serial ID put in the SMS and matched against chkUpSMS replies. It is fixed at construction
	 * time, so every SMS from this instance reuses it, and makeSms overwrites its code in both
	 * stores.
	 */
	private String mSmsID = String.valueOf(System.currentTimeMillis());

	private LoginLogic() {
	}

	/**
	 * Lazily builds the singleton; the context passed on later calls is ignored.
	 */
	public static LoginLogic getInstance(Context activity) {
		if (mInstance == null) {
			mInstance = new LoginLogic(activity);
		}
		return mInstance;
	}

	private LoginLogic(Context context) {
		mContext = context;
	}

	public void register(final GetUpSMSAccessCodeReq getUpSMSReq) {
		// Asks the server for the number to send the upstream SMS to. On success, the callback
		// texts a fresh code there with sendTextMessage.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				// Stays null when the reply is null or fails to parse, and the callback turns that
				// into what 0.
				String resultCode = null;
				try {
					if (result != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("GetUpSMSAccessCodeRsp:" + result);

						NodeList upSmsNodeList = root
								.getElementsByTagName("GetUpSMSAccessCodeRsp");

						int length = upSmsNodeList.getLength();

						// Scans every GetUpSMSAccessCodeRsp element; if several smsAccessCode
						// children exist, the last one read wins.
						for (int i = 0; i < length; i++) {
							Node ntmp = upSmsNodeList.item(i);
							NodeList nl = ntmp.getChildNodes();
							for (int j = 0; j < nl.getLength(); j++) {
								if ("smsAccessCode".equals(nl.item(j)
										.getNodeName())) {
									resultCode = nl.item(j).getTextContent();
								}
							}
						}
					}
				} catch (ParserConfigurationException e) {
					logger.e("GetUpSMSAccessCodeRsp ParserConfigurationException",
							e);
				} catch (SAXException e) {
					logger.e("GetUpSMSAccessCodeRsp SAXException", e);
				} catch (IOException e) {
					logger.e("GetUpSMSAccessCodeRsp IOException", e);
				}
				return resultCode;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.GET_UPSMS;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				// Request body is hand-built XML from the request's getters, with no escaping of
				// their values.
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<GetUpSMSAccessCodeReq>")
							.append("<version>")
							.append(getUpSMSReq.getVersion())
							.append("</version>")
							.append("<reqClientType>")
							.append(getUpSMSReq.getReqClientType())
							.append("</reqClientType>")
							.append("<plmn>")
							.append(getUpSMSReq.getPlmn())
							.append("</plmn>")
							.append("<appID>")
							.append(getUpSMSReq.getAppID())
							.append("</appID>")
							.append("</GetUpSMSAccessCodeReq>");
					logger.i("GetUpSMSAccessCodeReq" + sb.toString());
					// Encoding errors and stream errors are only logged, so the server may get an
					// empty or partial body.
					out.write((sb.toString()).getBytes("UTF-8"));
				} catch (Exception e) {
					logger.e("GetUpSMSAccessCodeReq Exception", e);
				}
			}
		};
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				logger.e("GetUpSMSAccessCodeReq:failure---->"
						+ failure.mFailureCode);
				// Transport failure is reported as what 6.
				mLoginHandler.sendEmptyMessageDelayed(6, 0);
			}

			@Override
			public void execute(String tStr) {
				if (tStr == null) {

					logger.e("can not get up smsAccessCode ,is null");
					mLoginHandler.sendEmptyMessageDelayed(0, 0);

				} else {
					logger.i("Up smsAccessCode：" + tStr);
					// The returned access code is used as the SMS destination number.
					sendTextMessage(tStr, makeSms());
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * Sends the upstream SMS and starts the confirmation poll.
	 */
	private void sendTextMessage(String strNum, String strContent) {
		logger.i("send message already");
		SmsManager smsManager = android.telephony.SmsManager.getDefault();
		// Long text is split into parts, and each part is sent on its own with the same receipts.
		List<String> contents = smsManager.divideMessage(strContent);
		// 上行回执
		Intent send = new Intent();
		send.setAction(SMS_SEND_ACTIOIN);
		// Request code 0 and the fixed action mean every send shares one PendingIntent; only the
		// receipt actions tell them apart.
		PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0,
				send, 0);
		// 短信送达回执
		Intent reciver = new Intent();
		reciver.setAction(SMS_DELIVERED_ACTION);
		PendingIntent deliveryIntent = PendingIntent.getBroadcast(mContext, 0,
				reciver, 0);

		for (String text : contents) {

			smsManager.sendTextMessage(strNum, null, text, sentIntent,
					deliveryIntent);
			logger.i("message text is:" + text);
		}

		// Message 3 is queued before the delayed 1, so the count is reset before the first check
		// runs 3000 ms later.
		mHandler.sendEmptyMessage(3);
		mHandler.sendEmptyMessageDelayed(1, 3000);
		if (mLoginHandler != null) {
			// Tells the login handler the SMS has been handed to the system (what 1); this is the
			// only call here guarded against a missing handler.
			mLoginHandler.sendEmptyMessageDelayed(1, 0);
		}
	}

	public static List<Integer> getRandomNumber() {
		// Builds a list of four digits from 0 to 9; repeats are allowed, e.g. [3, 3, 0, 7].
		List<Integer> set = new ArrayList<Integer>();
		Random random = new Random();
		while (set.size() < FOUR_NUMBER) {
			set.add(random.nextInt(10));
		}
		return set;
	}

	/**
	 * @Title: makeSms
	 * @Description: 构造上行短信内容(2:verifyCode:deviceID:appPackageName:smsID:[huawei])
	 * @return String 短信内容
	 */
	private String makeSms() {
		// Builds the upstream SMS body in the colon-separated order named in the javadoc and
		// records the verify code under mSmsID.
		StringBuffer sb = new StringBuffer();
		// Always four digits: nextInt(10000) returning 42 is formatted as "0042".
		mVerifyCode = String.format(Locale.US, "%04d",
				new SecureRandom().nextInt(10000));
		logger.i("client serialID:" + mSmsID);
		mHashMap.put(mSmsID, mVerifyCode);

		mCodeSetting = mContext.getSharedPreferences(CODE_VALUE,
				Context.MODE_PRIVATE);
		// commit writes synchronously, so the code is in storage before the SMS is built.
		mCodeSetting.edit().putString(mSmsID, mVerifyCode).commit();
		logger.i("share verify saved--->" + mCodeSetting.contains(mSmsID));

		// Example shape: 2:0042:<device ID>:<package name>:<serial ID>:[<tag>]. A null device ID
		// becomes the text "null".
		sb.append("2")
				.append(":")
				.append(mVerifyCode)
				.append(":")
				.append(getDeviceId())
				.append(":")
				.append("com.huawei.AimiShow")
				.append(":").append(mSmsID).append(":").append("[")
				.append("huawei").append("]");
		return sb.toString();
	}

	/**
	 * @Title: getDeviceId
	 * @Description: 得到手机设备号
	 * @return String
	 */
	public static String getDeviceId() {
		// Reads the telephony device ID through the application context; returns null when no
		// TelephonyManager is available.
		TelephonyManager tm = (TelephonyManager) AppContext.getInstance()
				.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		if (tm != null) {
			deviceId = tm.getDeviceId();
		}

		return deviceId;
	}

	public void chkUpSMS(final ChkUpSMSAuthReq chkUpSMSAuthReq) {
		// Asks the server which serial ID it has received by upstream SMS for this device. On a
		// match, the stored code is used to sign in through getToken.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				String strResult = null;
				try {
					if (result != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("ChkUpSMSAuthRsp:" + result);

						NodeList upSmsNodeList = root
								.getElementsByTagName("ChkUpSMSAuthRsp");

						int length = upSmsNodeList.getLength();

						for (int i = 0; i < length; i++) {
							Node ntmp = upSmsNodeList.item(i);
							NodeList nl = ntmp.getChildNodes();
							for (int j = 0; j < nl.getLength(); j++) {
								if ("existFlag".equals(nl.item(j).getNodeName())) {
									nl.item(j).getTextContent();
								}
								// If several serialID children exist, the last one read is
								// returned; a missing one leaves null, which counts as a mismatch.
								if ("serialID".equals(nl.item(j).getNodeName())) {
									strResult = nl.item(j).getTextContent();
								}
							}
						}
					}
				} catch (ParserConfigurationException e) {
					logger.e(" chkUpSMSAuthReq ParserConfigurationException", e);
				} catch (SAXException e) {
					logger.e("chkUpSMSAuthReq SAXException", e);
				} catch (IOException e) {
					logger.e("chkUpSMSAuthReq IOException", e);
				}
				return strResult;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.CHK_UPSMS;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<ChkUpSMSAuthReq>")
							.append("<version>")
							.append(chkUpSMSAuthReq.getVersion())
							.append("</version>")
							.append("<deviceId>")
							.append(chkUpSMSAuthReq.getDeviceId())
							.append("</deviceId>")
							.append("<smsReqType>")
							.append(chkUpSMSAuthReq.getSmsReqType())
							.append("</smsReqType>")
							.append("<appId>")
							.append(chkUpSMSAuthReq.getAppId())
							.append("</appId>")
							.append("<reqClientType>")
							.append(chkUpSMSAuthReq.getReqClientType())
							.append("</reqClientType>")
							.append("</ChkUpSMSAuthReq>");
					out.write((sb.toString()).getBytes("UTF-8"));

					logger.i("ChkUpSMSAuthReq" + sb.toString());
				} catch (Exception e) {
					logger.e("chkUpSMSAuthReq Exception", e);
				}
			}
		};
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				logger.i("chkUpSMSAuthReq failure---->" + failure.mFailureCode);
				// Transport failure is reported as what 6 and ends polling, since no new message 1
				// is posted.
				mLoginHandler.sendEmptyMessageDelayed(6, 0);

			}

			@Override
			public void execute(String tStr) {
				logger.i("chkUpSMSAuthRsp serialID string is" + tStr);
				// The account sent to getToken is the device ID behind a fixed "virtualphone="
				// prefix, not a phone number.
				String userAccount = "virtualphone="+ getDeviceId();
				
					// A serial other than mSmsID, null included, means the SMS has not arrived
					// yet, so another round is posted after 3000 ms and counted by mHandler.
					if (mSmsID.equals(tStr)) {
						logger.i("serialID=" + tStr);

						String authCode = mHashMap.get(tStr);
						logger.i("authCode found----->" + (authCode != null));
						if (authCode != null) {

							UserSMSAuthReq mUserSMSReq = new UserSMSAuthReq(
									mContext, userAccount, authCode);
							getToken(mUserSMSReq);

						} else {
							// The serial matched, but no code is in memory for it, so the poll
							// ends with what 0.
							mLoginHandler.sendEmptyMessageDelayed(0, 0);
						}
					} else {
						mHandler.sendEmptyMessageDelayed(1, 3000);
					}
				
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	public void getToken(final UserSMSAuthReq userSMSAuthReq) {

		RequestWrapper<String> rw = new RequestWrapper<String>();
		rw.mSaveSession = true;
		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				// Only this reply's token counts: one from an earlier sign-in is cleared.
				mServiceToken = null;
				try {
					if (result == null) {
						return null;
					} else {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("userSMSAuthRsp:" + result);
						// Stored for the callback to read, which is how EXCEED_MAX_NUMBER reaches
						// execute even though the parser returns only the token.
						mErrorCode = root.getAttribute("resultCode");

						UserSMSAuthRsp userSMSAuthRsp = new UserSMSAuthRsp();

						NodeList userSmsNodeList = root
								.getElementsByTagName("UserSMSAuthRsp");

						int length = userSmsNodeList.getLength();

						for (int i = 0; i < length; i++) {
							Node ntmp = userSmsNodeList.item(i);
							NodeList nl = ntmp.getChildNodes();
							for (int j = 0; j < nl.getLength(); j++) {
								if ("version".equals(nl.item(j).getNodeName())) {
									userSMSAuthRsp.setmVersion(nl.item(j)
											.getTextContent());
								}
								if ("userID".equals(nl.item(j).getNodeName())) {
									userSMSAuthRsp.setmUserID(nl.item(j)
											.getTextContent());

								}
								// The token is written both to the shared field and to the
								// response object, so the callback can check mServiceToken
								// directly.
								if ("ServiceToken".equals(nl.item(j)
										.getNodeName())) {
									mServiceToken = nl.item(j).getTextContent();
									userSMSAuthRsp.setmServiceToken(nl.item(j)
											.getTextContent());
								}
								if ("siteID".equals(nl.item(j).getNodeName())) {
									userSMSAuthRsp.setmSiteID(nl.item(j)
											.getTextContent());
								}
							}
						}
						logger.i("userSMSAuthRsp==" + userSMSAuthRsp);
						// Login state is saved only when a userID came back. The token saved
						// beside it may still be null if no ServiceToken element was present.
						if (userSMSAuthRsp.getmUserID() != null) {
							AppContext.getInstance().setLoginUserId(
									userSMSAuthRsp.getmUserID());
							AppContext.getInstance().setServiceToken(
									userSMSAuthRsp.getmServiceToken());

							SharedPreferences settings = mContext
									.getSharedPreferences(
											TOKEN_VALUE,
											Context.MODE_PRIVATE);
							settings.edit()
									.putString("serviceToken",
											userSMSAuthRsp.getmServiceToken())
									.putString("userID",
											userSMSAuthRsp.getmUserID())
									.commit();

						}
						// Returns null when the reply had no ServiceToken, which sends the
						// callback down its failure branch.
						return mServiceToken;
					}

				} catch (ParserConfigurationException e) {
					logger.e("userSMSAuthRsp ParserConfigurationException", e);
				} catch (SAXException e) {
					logger.e("userSMSAuthRsp SAXException", e);
				} catch (IOException e) {
					logger.e("userSMSAuthRsp  IOException", e);
				} catch (Exception e) {
					logger.e("userSMSAuthRsp Exception", e);
				}
				return null;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.USE_VALIDATION;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				// Authorization here is only the current time in milliseconds, unlike the digest
				// used by bindBusiness and chgSubscription.
				conn.setRequestProperty("Authorization",
						String.valueOf(System.currentTimeMillis()));
			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				StringBuilder sb = new StringBuilder();
				try {

					String deviceID = userSMSAuthReq.getDeviceID();

					// A missing or empty device ID is sent as the literal text NULL.
					if (deviceID == null || "".equals(deviceID)) {
						deviceID = "NULL";
					}

					sb.append("<UserSMSAuthReq>")
							.append("<version>")
							.append(userSMSAuthReq.getVersion())
							.append("</version>")
							.append("<mobilePhone>")
							.append(userSMSAuthReq.getMobilePhone())
							.append("</mobilePhone>")
							.append("<smsAuthCode>")
							.append(userSMSAuthReq.getSmsAuthCode())
							.append("</smsAuthCode>")
							.append("<deviceInfo>")
							.append("<deviceType>")
							.append(userSMSAuthReq.getDeviceType())
							.append("</deviceType>")
							.append("<deviceID>")
							.append(deviceID)
							.append("</deviceID>")
							.append("<terminalType>")
							.append(userSMSAuthReq.getTerminalType())
							.append("</terminalType>")
							.append("</deviceInfo>")
							.append("<osVersion>")
							.append(userSMSAuthReq.getOsVersion())
							.append("</osVersion>")
							.append("<reqClientType>")
							.append(userSMSAuthReq.getReqClientType())
							.append("</reqClientType>")
							.append("<smsAuthOprType>")
							.append(userSMSAuthReq.getSmsAuthOprType())
							.append("</smsAuthOprType>")
							.append("<loginChannel>")
							.append(userSMSAuthReq.getLoginChannel())
							.append("</loginChannel>")
							.append("<plmn>")
							.append(userSMSAuthReq.getPlmn())
							.append("</plmn>")
							.append("<appID>")
							.append(userSMSAuthReq.getAppID())
							.append("</appID>")
							.append("<mhid>")
							.append(mHid)
							.append("</mhid>")
							.append("<uuid>")
							.append(mUuid)
							.append("</uuid>")
							.append("</UserSMSAuthReq>");
					logger.i("UserSMSAuthReq" + sb.toString());
					out.write((sb.toString()).getBytes("UTF-8"));
				} catch (Exception e) {
					logger.e("UserSMSAuthReq Exception", e);
				}
			}
		};
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				logger.i("UserSMSAuthReq failure---->" + failure.mFailureCode);
				// Failure code 10 is reported as what 12; every other failure code is reported as
				// what 11.
				if (failure.mFailureCode == 10) {
					mLoginHandler.sendEmptyMessageDelayed(12, 0);
				} else {
					mLoginHandler.sendEmptyMessageDelayed(11, 0);
				}
			}

			@Override
			public void execute(String tStr) {
				if (EXCEED_MAX_NUMBER.equals(mErrorCode)) {
					mLoginHandler.sendEmptyMessageDelayed(5, 0);
				} else {
					
					// Both the field and the parsed return must be non-null. Then the handler gets
					// what 3, bindBusiness continues the chain, and the profile is fetched for the
					// newly saved user ID.
					if (mServiceToken != null && tStr!= null) {
						if (mLoginHandler != null) {
							mLoginHandler.sendEmptyMessageDelayed(3, 0);
						}
						logger.i("get serviceToken prepare to bind business");
						GetUserInfoReq mGetUserInfoReq = new GetUserInfoReq();
						bindBusiness(mGetUserInfoReq);

						String userId = AppContext.getInstance()
								.getLoginUserId();

						ProfileService.getInstance().getPersonalInfo(null,
								userId);

					} else {
					  logger.i("serviceToken is null, can not get serviceToken");
                      // Without a token, the what code depends on AppContext's upstream-login
                      // flag: 4 when it is set, 7 otherwise.
                      if (AppContext.getInstance().ismIsUpLogin()) {
        					mLoginHandler.sendEmptyMessageDelayed(4, 0);
        					
        				} else {

        					mLoginHandler.sendEmptyMessageDelayed(7, 0);
        				}
					}
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 新业务平台
	 */
	public void checkToken(final ServiceTokenAuthReq serviceTokenAuthReq) {
		// Checks the service token with the service platform; on success it starts push, account
		// checks and a friend-list refresh.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				JSONObject object = null;
				logger.i("serviceTokenAuthRsp:" + result);
				// Push setup runs inside the parser, and only for a returnCode of SUCCESS_EIGHT.
				if (!TextUtils.isEmpty(result)) {

					try {
						object = new JSONObject(result);

						if (object.has("returnCode")) {
							if (SUCCESS_EIGHT.equals(object
									.getString("returnCode"))) {

								// 推送能力开放服务
								PushLogic.pushInit(mContext);

								return object.getString("returnCode");
							}
						}
					} catch (JSONException e) {
						return null;
					}
				}
				// For any other code, the returnCode text is returned, or null when the body is
				// empty, malformed or lacks the key.
				if (object == null) {
					return null;
				} else {
					try {
						result = object.getString("returnCode");
					} catch (JSONException e) {
						e.printStackTrace();
						result = null;
					}
				}
				return result;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.SERVICE_TOKEN;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Authorization",
						String.valueOf(System.currentTimeMillis()));
			}
		};

		rw.mSaveSession = true;
		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				JSONObject data = new JSONObject();
				try {
					String deviceID = serviceTokenAuthReq.getDeviceInfo()
							.getDeviceID();

					data.put("serviceToken",
							serviceTokenAuthReq.getServiceToken());
					JSONObject deviceInfo = new JSONObject();

					// With no device ID, the request uses device type 5 and the static mHid value
					// instead of the request's own device info.
					if (deviceID == null || "".equals(deviceID)) {
						deviceInfo.put("deviceType", "5");
						deviceInfo.put("deviceID", mHid);
					} else {
						deviceInfo.put("deviceType", serviceTokenAuthReq
								.getDeviceInfo().getDeviceType());
						deviceInfo.put("deviceID", serviceTokenAuthReq
								.getDeviceInfo().getDeviceID());
					}

					deviceInfo.put("terminalType", serviceTokenAuthReq
							.getDeviceInfo().getTerminalType());

					data.put("deviceInfo", deviceInfo);
					data.put("loginChannel",
							serviceTokenAuthReq.getLoginChannel());
					data.put("appID", serviceTokenAuthReq.getAppID());

					logger.i("ServiceTokenAuthReq deviceInfo:" + deviceInfo);
					byte[] b = data.toString().getBytes("UTF-8");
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
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				logger.i("ServiceTokenAuthReq failure---->"
						+ failure.mFailureCode);

			}

			@Override
			public void execute(String tStr) {
				// On success, the subscribe preference (true when never written) decides whether
				// getUserAppInfo runs. It is cleared by getUserAppInfo and subscribe once the app
				// account is known.
				if (SUCCESS_EIGHT.equals(tStr)) {
					logger.i("ServiceTokenAuthRsp returnCode is：" + tStr
							+ " Loging Success");
					AppContext.mInvilidSwitch = 0;

					SharedPreferences settings = mContext
							.getSharedPreferences(
									TOKEN_VALUE,
									Context.MODE_PRIVATE);

					if (settings.getBoolean("subscribe", true)) {
						getUserAppInfo();
					}
					FriendLogic.reqRefreshFriend(null);
				} else {
					logger.i("Loging failure,ServiceTokenAuthRsp wrongCode："
							+ tStr);
					// Only LOGING_FAILURE triggers re-login, and only when a login handler is set;
					// other failure codes are just logged.
					if (LOGING_FAILURE.equals(tStr)) {
						if (mLoginHandler != null) {
							mLoginHandler.sendEmptyMessageDelayed(10, 0);

							Intent i = new Intent(mContext,
									ReLoginBroadcastActivity.class);
							mContext.startActivity(i);
						}
					}
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 查询用户信息, 未开通业务时开通
	 */
	public void bindBusiness(final GetUserInfoReq getUserInfoReq) {
		// Fetches the user's info and always follows with checkToken. If the service flag shows
		// the service is not yet open, it also calls chgSubscription.
		RequestWrapper<GetUserInfoRsp> rw = new RequestWrapper<GetUserInfoRsp>();
		rw.mSaveSession = true;
		Parser<GetUserInfoRsp> p = new Parser<GetUserInfoRsp>() {

			@Override
			public GetUserInfoRsp parse(String result) {
				GetUserInfoRsp responseResult = null;
				try {
					if (result != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("GetUserInfoRsp:" + result);

						// Only direct children of the root named GetUserInfoRsp count, and the
						// last one wins; with none, the field is set to null.
						NodeList childrens = root.getChildNodes();
						int length = childrens.getLength();

						for (int i = 0; i < length; i++) {
							Node node = childrens.item(i);
							if ("GetUserInfoRsp".equals(node.getNodeName())) {
								responseResult = new GetUserInfoRsp();
								responseResult.parse(node);
							}
						}
						mGetUserInfoRsp = responseResult;

						return responseResult;
					}
				} catch (ParserConfigurationException e) {
					logger.e("GetUserInfoRsp ParserConfigurationException", e);
				} catch (SAXException e) {
					logger.e("GetUserInfoRsp SAXException", e);
				} catch (IOException e) {
					logger.e("GetUserInfoRsp IOException", e);
				}
				return null;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.USER_INDO;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");
				// The digest is computed when the connection is set up, so AppContext must already
				// hold the user ID and token that getToken saved.
				conn.setRequestProperty("Authorization",
						strAuthorization("getUserInfo"));

				conn.setRequestProperty("Accept-Encoding", "gzip");
			}

			/**
			 * 新业务平台认证
			 */

			private String strAuthorization(String action) {
				// Example: Math.random() giving 0.123456789012 yields the nonce part 1234567890
				// (characters 2 to 11). The response is the MD5 hex of token:time:random:action,
				// where time is formatted yyyyMMddHHmmssSSS.
				int start = 2;
				int end = 12;
				String random = Double.toString(Math.random()).substring(start,
						end);
				String time = String.valueOf(new SimpleDateFormat(
						"yyyyMMddHHmmssSSS").format(new Date()));
				String str = "Digest user=" + AppContext.getInstance() 
						.getLoginUserId() + 
						",nonce=" + time + ":" + random + ",response="
						+ CryptUtil.getMD5HexString(AppContext.getInstance()
								.getServiceToken() + ":" + time + ":" + random
								+ ":" + action);
				return str;

			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<GetUserInfoReq>")
							.append("<version>")
							.append(getUserInfoReq.getVersion())
							.append("</version>")
							.append("<userID>")
							.append(getUserInfoReq.getUserID())
							.append("</userID>")
							.append("<queryRangeFlag>")
							.append(getUserInfoReq.getQueryRangeFlag())
							.append("</queryRangeFlag>")
							.append("</GetUserInfoReq>");
					logger.i("GetUserInfoReq" + sb.toString());
					out.write((sb.toString()).getBytes("UTF-8"));
				} catch (Exception e) {
					logger.e("GetUserInfoReq Exception", e);

				}
			}
		};
		rw.mCallback = new AbstractCallback<GetUserInfoRsp>() {

			@Override
			public void execute(GetUserInfoRsp tStr) {

				logger.i("ServiceToken exists：" + (mServiceToken != null)
						+ "prepare to serviceTokenAuth.action");

				// checkToken runs before the reply is examined, so it goes ahead even when user
				// info came back null.
				ServiceTokenAuthReq mServiceTokenAuthReq = new ServiceTokenAuthReq(
						mServiceToken);
				checkToken(mServiceTokenAuthReq);

				if (tStr != null) {
					// Reads the character at index 5, the sixth from the left; for "0000010" it is
					// "1", so no subscription change is made. A flag of five characters or fewer
					// goes to chgSubscription.
					int start = 5;
					int end = 6;
					String flag = "1";
					if (tStr != null) {
						if ((tStr.getmUserInfo()).getmServiceFlag()
								.length() > start
								&& tStr.getmUserInfo().getmServiceFlag()
										.substring(start, end).equals(flag)) {
							logger.i("serviceFlag the fifth is:"
									+ tStr.getmUserInfo().getmServiceFlag()
											.substring(start, end)
									+ "user infos exist，not need to bind business");

							SharedPreferences settings = mContext
									.getSharedPreferences(
											TOKEN_VALUE,
											Context.MODE_PRIVATE);
							// Remembers the phone number from AppContext once the service is known
							// to be open.
							settings.edit()
									.putString(
											"phoneNumber",
											AppContext.getInstance()
													.getPhoneNumber()).commit();
						} else {
							logger.i("GetUserInfoRsp:" + tStr
									+ "no user infos，prepare to bind business");

							ChgSubscriptionReq mChgSubscriptionReq = new ChgSubscriptionReq();
							chgSubscription(mChgSubscriptionReq);
						}
					}
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 新业务平台开通新应用
	 */
	public void chgSubscription(final ChgSubscriptionReq chgSubscriptionReq) {
		// Opens the service for the user and reads back the updated service flag.
		RequestWrapper<String> rw = new RequestWrapper<String>();
		rw.mSaveSession = true;
		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				try {
					if (result == null) {
						return null;
					} else {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("chgSubscriptionReq:" + result);

						NodeList upSmsNodeList = root
								.getElementsByTagName("ChgSubscriptionRsp");

						int length = upSmsNodeList.getLength();

						for (int i = 0; i < length; i++) {
							Node ntmp = upSmsNodeList.item(i);
							NodeList nl = ntmp.getChildNodes();
							for (int j = 0; j < nl.getLength(); j++) {
								if ("ServiceFlag".equals(nl.item(j)
										.getNodeName())) {
									// Returns the first ServiceFlag child found, ending the scan.
									return nl.item(j).getTextContent();
								}
							}
						}
					}
				} catch (ParserConfigurationException e) {
					logger.e("chgSubscriptionReq ParserConfigurationException",
							e);
				} catch (SAXException e) {
					logger.e("chgSubscriptionReq SAXException", e);
				} catch (IOException e) {
					logger.e("chgSubscriptionReq IOException", e);
				}

				return null;
			}
		};
		rw.mParser = p;
		rw.mUrl = ServerUrl.CHG_SUB;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");
				conn.setRequestProperty("Authorization",
						strAuthorization("chgSubscription"));
			}

			private String strAuthorization(String action) {
				int start = 2;
				int end = 12;
				String random = Double.toString(Math.random()).substring(start,
						end);
				String time = String.valueOf(new SimpleDateFormat(
						"yyyyMMddHHmmssSSS").format(new Date()));
				return "Digest user=" + AppContext.getInstance() 
						.getLoginUserId() + 
						",nonce=" + time + ":" + random + ",response="
						+ CryptUtil.getMD5HexString(AppContext.getInstance()
								.getServiceToken() + ":" + time + ":" + random
								+ ":" + action);

			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<ChgSubscriptionReq>")
							.append("<version>")
							.append(chgSubscriptionReq.getVersion())
							.append("</version>")
							.append("<userID>")
							.append(chgSubscriptionReq.getUserID())
							.append("</userID>")
							.append("<serviceID>")
							.append(chgSubscriptionReq.getServiceID())
							.append("</serviceID>")
							.append("<subscriptionFlag>")
							.append(chgSubscriptionReq.getSubscriptionFlag())
							.append("</subscriptionFlag>")
							.append("<reqClientType>")
							.append(chgSubscriptionReq.getReqClientType())
							.append("</reqClientType>")
							.append("</ChgSubscriptionReq>");
					logger.i("ChgSubscriptionReq:" + sb.toString());
					out.write((sb.toString()).getBytes("UTF-8"));
				} catch (Exception e) {
					logger.e("ChgSubscriptionReq Exception", e);
				}
			}
		};
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void execute(String tStr) {
				if (tStr == null) {
					logger.i("serviceFlag is null, bind business failure");
				} else {
					// The flag is read as binary: "100000" gives 32 and passes the mask, while
					// "011111" gives 31 and fails. parseInt throws on any character other than 0
					// or 1.
					int returnCode = Integer.parseInt(tStr, 2);
					if ((returnCode & SUCCESS) != 0) {
						logger.i("ChgSubscriptionRsp serviceFlag is:" + tStr
								+ "bind business success");
					}
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 查询新应用信息
	 */
	public void getUserAppInfo() {
		// Asks whether the app account exists for the login user. Its callback either clears the
		// subscribe flag or starts repleAccount.
		RequestWrapper<String> rw = new RequestWrapper<String>();
		rw.mSaveSession = true;
		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				logger.i("TPF UserInfo：" + result);
				if (!TextUtils.isEmpty(result)) {
					JSONObject object;

					try {
						object = new JSONObject(result);
					} catch (JSONException e) {
						return null;
					}

					try {
						String resultCode = null;
						String userID;
						String reqCType = null;
						// Sets reqCType to "1003" only when some entry's userID equals the login
						// user and its reqClientType is 1003. Entries lacking either key are
						// skipped.
						if(object.has("resultList")){
						JSONArray jsonArray = new JSONArray(
								object.getString("resultList"));
						int length = jsonArray.length();

						for (int i = 0; i < length; i++) {
							JSONObject userObj = new JSONObject(jsonArray.getString(i));
							if (!userObj.isNull("userID") && !userObj.isNull("reqClientType")) {
								userID = AppContext.getInstance().getLoginUserId();
								String clientType = "1003";
								if (userID.equals(userObj.getString("userID"))
										&& clientType.equals(userObj.getString("reqClientType"))) {
									reqCType = clientType;
									logger.i("TPF userID"
											+ userObj.getString("userID") + ",TPF reqClientType"
											+ userObj.getString("reqClientType"));

								}
							}
						

						}
						}
						if (object.has("resultCode")) {
							resultCode = object.getString("resultCode");
						}
						// The suffix is appended only on a match: resultCode "000000" plus "1003"
						// gives "0000001003", which is what the callback treats as existing.
						if (resultCode != null && reqCType != null) {
							resultCode += reqCType;
						}
						return resultCode;
					} catch (JSONException e) {

					}
				}
				return null;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.USER_APP_INFO;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");

				conn.setRequestProperty("Accept-Encoding", "gzip");
			}
		};
		rw.mParamWraper = new ParamWraper() {

			@Override
			public void writeParam(OutputStream out) {
				JSONObject data = new JSONObject();
				String userID = AppContext.getInstance().getLoginUserId();
				// A blank or null in-memory user ID falls back to the saved userID, and then to an
				// empty string.
				userID = userID == null ? null : userID.trim();

				if (userID == null || "".equals(userID)) {
					userID = mContext.getSharedPreferences(TOKEN_VALUE,
							Context.MODE_PRIVATE).getString("userID", "");
				}

				try {
					data.put("userID", userID);

					// Android's JSONObject drops a key put with a null value, so viewerID is not
					// sent.
					data.put("viewerID", null);

					logger.i("getUserAppSubInfo:" + data.toString());

					byte[] b = data.toString().getBytes("UTF-8");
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
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void execute(String tStr) {
				if (tStr == null) {
					logger.i("use TPF's userAccountInfo failure");
				} else if ("0000001003".equals(tStr)) {
					logger.i("TPF resultCode" + tStr.substring(0, 6)
							+ ",TPF's userAccountInfo exist");

					SharedPreferences settings = mContext
							.getSharedPreferences(
									TOKEN_VALUE,
									Context.MODE_PRIVATE);
					settings.edit().putBoolean("subscribe", false)
							.commit();
				} else {
					logger.i("TPF resultCode"
							+ tStr.substring(0, 6)
							+ ",userAccountInfo not exist,prepare to replenishAccount");
					String userAccount = null;
					// Uses the first account entry of the last user-info reply; when bindBusiness
					// has not parsed one, the account sent is null.
					if(mGetUserInfoRsp != null){
						UserAcctInfo  userAcctInfo = (UserAcctInfo)mGetUserInfoRsp.getUserAcctInfos().get(0);
						userAccount = userAcctInfo.getmUserAccount();
					}
					ReplenishAccountSynReq mReplenishAccountSynReq = new ReplenishAccountSynReq(
							userAccount);
					repleAccount(mReplenishAccountSynReq);
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * TPF补帐
	 */
	public void repleAccount(
			final ReplenishAccountSynReq replenishAccountSynReq) {
		// Creates the app-platform account for the login user. If the subscribe flag is still set
		// afterwards, it follows with subscribe.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				JSONObject object = null;

				logger.i("replenishAccountSynRsq" + result);
				if (!TextUtils.isEmpty(result)) {

					try {
						object = new JSONObject(result);

						// A SUCCESS_EIGHT returnCode is returned directly; any other code is
						// returned as read, and an empty or malformed body gives null.
						if (object.has("returnCode")) {
							if (SUCCESS_EIGHT.equals(object
									.getString("returnCode"))) {
								return SUCCESS_EIGHT;
							}
						}
					} catch (JSONException e) {
						object = null;
					}
				}
				if (object == null) {
					return null;
				} else {
					try {
						result = object.getString("returnCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.REPLE_ACCOUNT;
		rw.mClazz = HttpsHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");
			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {

				JSONObject data = new JSONObject();

				// Masks the phone number for the nickname: "12345678901" becomes "123xxxx8901".
				// The number must be at least seven characters long or substring throws.
				String nickName = AppContext.getInstance().getPhoneNumber()
						.substring(0, 3)
						+ "xxxx"
						+ AppContext.getInstance().getPhoneNumber()
								.substring(7);
				try {

					logger.i("replenishAccountSynReq.getUserAccount()==="
							+ replenishAccountSynReq.getUserAccount());
					logger.i("AppContext.getInstance().getLoginUserId()==="
							+ AppContext.getInstance().getLoginUserId());
					data.put("userAccount",
							replenishAccountSynReq.getUserAccount());
					data.put("userID", AppContext.getInstance()
							.getLoginUserId());
					data.put("accountType", "2");

					JSONObject userInfo = new JSONObject();
					userInfo.put("nickName", nickName);
					data.put("userInfo", userInfo);

					logger.i("replenishAccountSynReq" + data.toString());

					byte[] b = data.toString().getBytes("UTF-8");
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
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void execute(String tStr) {
				if (tStr == null) {
					logger.i("use TPF's replenishAccount failure");
				} else {
					if (SUCCESS_EIGHT.equals(tStr)) {
						logger.i("returnCode：" + tStr
								+ "replenishAccount Success");
					}
					// Any non-null code, success or not, continues to subscribe while the flag is
					// set.
					SharedPreferences settings = mContext.getSharedPreferences(
							TOKEN_VALUE, Context.MODE_PRIVATE);

					if (settings.getBoolean("subscribe", true)) {
						subscribe();
					}
				}

			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	private void subscribe() {

		// Subscribes the login user to service 5 for client type 1003, the same client type
		// getUserAppInfo looks for.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				// Like repleAccount's parser, but it reads the resultCode key instead of
				// returnCode.
				logger.d("subscribeRsp: " + result);

				JSONObject object = null;

				if (!TextUtils.isEmpty(result)) {

					try {
						object = new JSONObject(result);

						if (object.has("resultCode")) {
							if (SUCCESS_EIGHT.equals(object
									.getString("resultCode"))) {
								return SUCCESS_EIGHT;
							}
						}
					} catch (JSONException e) {
						object = null;
					}
				}
				if (object == null) {
					return null;
				} else {
					try {
						result = object.getString("resultCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}
		};
		rw.mParser = p;
		rw.mUrl = ServerUrl.SUBSCRIBE;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
						"application/octet-stream");
			}
		};
		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				JSONObject data = new JSONObject();

				try {
					data.put("userID", AppContext.getInstance()
							.getLoginUserId());
					String serviceID = "5";
					String clientType = "1003";
					JSONObject appSubInfo = new JSONObject();
					appSubInfo.put("serviceID", serviceID);
					appSubInfo.put("reqClientType", clientType);

					data.put("appSubInfo", appSubInfo);

					logger.i("subscribe" + data.toString());

					byte[] b = data.toString().getBytes("UTF-8");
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
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void execute(String tStr) {
				if (tStr == null) {
					logger.i("use TPF's subscribe failure");
				} else {

					// Both six-zero and eight-zero codes count as success, and only then is the
					// subscribe flag cleared so neither step runs again.
					if (SUCCESS_SIX.equals(tStr) || SUCCESS_EIGHT.equals(tStr)) {
						logger.i("returnCode：" + tStr + "subscribe Success");

						SharedPreferences settings = mContext
								.getSharedPreferences(
										TOKEN_VALUE,
										Context.MODE_PRIVATE);
						settings.edit().putBoolean("subscribe", false)
								.commit();
					}
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 获取短信验证码
	 */
	public void getAuthCode(final SmsAuthCodeReq smsAuthCodeReq) {
		// Requests an SMS verification code. The reply's root resultCode attribute picks what is
		// reported to the login handler.
		RequestWrapper<String> rw = new RequestWrapper<String>();

		Parser<String> p = new Parser<String>() {

			@Override
			public String parse(String result) {
				String resultCode = null;
				try {
					if (result != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(
								result.getBytes());
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder;

						builder = factory.newDocumentBuilder();

						Document doc = builder.parse(bis);
						Element root = doc.getDocumentElement();
						logger.i("smsAuthCodeRsp:" + result);

						// Only the root's resultCode attribute is read; the body of the reply is
						// ignored.
						resultCode = root.getAttribute("resultCode");
					}
				} catch (ParserConfigurationException e) {
					logger.e("smsAuthCodeRsp ParserConfigurationException", e);
				} catch (SAXException e) {
					logger.e("smsAuthCodeRsp SAXException", e);
				} catch (IOException e) {
					logger.e("smsAuthCodeRsp IOException", e);
				}
				return resultCode;
			}
		};

		rw.mParser = p;
		rw.mUrl = ServerUrl.GET_VALIDATION;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";

		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
			}
		};

		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<SMSAuthCodeReq>")
							.append("<version>")
							.append(smsAuthCodeReq.getmVersion())
							.append("</version>")
							.append("<accountType>")
							.append(smsAuthCodeReq.getmAccountType())
							.append("</accountType>")
							.append("<userAccount>")
							.append(smsAuthCodeReq.getmUserAccount())
							.append("</userAccount>")
							.append("<languageCode>")
							.append(smsAuthCodeReq.getmLanguageCode())
							.append("</languageCode>")
							.append("<reqClientType>")
							.append(smsAuthCodeReq.getmReqClientType())
							.append("</reqClientType>")
							.append("<smsReqType>")
							.append(smsAuthCodeReq.getmSmsReqType())
							.append("</smsReqType>")
							.append("<verifyCode>")
							.append(smsAuthCodeReq.getmVerifyCode())
							.append("</verifyCode>")
							.append("<mobilePhone>")
							.append(smsAuthCodeReq.getmMobilePhone())
							.append("</mobilePhone>")
							.append("</SMSAuthCodeReq>");
					logger.i("SMSAuthCodeReq" + sb.toString());
					out.write((sb.toString()).getBytes("UTF-8"));
				} catch (Exception e) {
					logger.e("smsAuthCodeRep Exception", e);

				}
			}
		};
		rw.mCallback = new AbstractCallback<String>() {

			@Override
			public void executeFailure(Failure failure) {
				logger.e("smsAuthCodeRsp failure---->" + failure.mFailureCode);
				// Transport failure is reported as what 6, as in register and chkUpSMS.
				mLoginHandler.sendEmptyMessageDelayed(6, 0);

			}

			@Override
			public void execute(String tStr) {
				Message msg = null;
				// A null code, success and any unlisted code send nothing; only the two limit and
				// check codes reach the handler.
				if (tStr == null) {

					logger.w("smsAuthCode is null, can not get up smsAuthCode");

				} else if (SUCCESS_ONE.equals(tStr)) {
					logger.i("smsAuthCode：" + tStr);
				} else if (VALIDATION_EXCEED_MAX_ERROR_CODE.equals(tStr)) {
					logger.i("validation sms exceed 5");
					msg = Message.obtain();
					msg.what = 8;
					mLoginHandler.sendMessage(msg);
				} else if (GENERIC_CHECK_ERROR_CODE.equals(tStr)) {
					msg = Message.obtain();
					msg.what = 9;
					mLoginHandler.sendMessage(msg);
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);

	}
}
