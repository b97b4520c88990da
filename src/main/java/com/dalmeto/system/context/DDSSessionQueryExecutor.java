/*
 * Gates requests that need a logged-in session: the stored service token is first posted to the
 * token-check URL, and only a success reply sends the original request. execute reads the token
 * from AppContext and fails the callback at once when the token is blank. Otherwise it calls
 * checkToken, which builds the check request with a JSON body, custom headers and a parser that
 * decides whether to replay the request, drop it, or open re-login.
 */
package com.dalmeto.system.context;

import android.content.Intent;
import android.text.TextUtils;

import com.dalmeto.account.login.model.ServiceTokenAuthReq;
import com.dalmeto.account.login.ui.ReLoginBroadcastActivity;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.SessionQueryExecutor;
import com.dalmeto.util.protocol.http.helper.HttpsHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DDSSessionQueryExecutor implements SessionQueryExecutor{

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DDSSessionQueryExecutor.class);

    /**
     * Set by execute just before checkToken reads it, so each check request carries the callback
     * of the call that started it.
     */
    private AbstractCallback<?> mCallback;

    @Override
    public void execute(AbstractCallback<?> callback, final RequestWrapper<?> wraper) {
        this.mCallback = callback;

        final String mServiceToken = AppContext.getInstance().getServiceToken();
        // With no stored token, the request is dropped here and no request is sent. The query still
        // ends (as a failure), so a later session error is checked again.
        if (null == mServiceToken || mServiceToken.trim().length() <= 0) {
            LOGGER.e("========serviceToken is null, use TPF interfaces must after Authed=======");
            callback.executeFailure(new Failure());
            return;
        } else {
            final ServiceTokenAuthReq mServiceTokenAuthReq = 
                    new ServiceTokenAuthReq(mServiceToken);
            
            checkToken(mServiceTokenAuthReq, wraper);
        }

    }

    /**
     * 过滤接口，检查token是否有效，如果无效弹出重新登录界面，如果有效再执行原始请求
     *
     */
    private void checkToken(final ServiceTokenAuthReq serviceTokenAuthReq, final RequestWrapper<?> wraper) {
        final RequestWrapper<JSONObject> rw = new RequestWrapper<JSONObject>();
        // The caller's callback receives the token-check reply as a JSONObject, not the original
        // request's result; the cast is unchecked.
        rw.mCallback = (AbstractCallback<JSONObject>) mCallback;
        
        Parser<JSONObject> p = new Parser<JSONObject>(){
            @Override
            public JSONObject parse(String result) {
                JSONObject returnObj = null;
                // A null or empty body skips parsing, so nothing is replayed and an empty object
                // is returned.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        returnObj = obj;

                        // A reply without returnCode is returned as parsed, without replaying the
                        // request or opening re-login.
                        if (obj.has("returnCode")) {
                            LOGGER.i("checkToken() serviceTokenAuth returnCode is " + obj);

                            // "00000000" sends the original request from inside parse. "70001105"
                            // sends nothing. Any other code opens the re-login screen at most once
                            // per process.
                            if ("00000000".equals(obj
                                    .getString("returnCode"))) {

                                HttpRequestUtil.getInstance().sendRequest(wraper, true);
                                returnObj = obj;
                            } else if ("70001105".equals(obj
                                    .getString("returnCode"))) {
                                LOGGER.w("serviceTokenAuth returnCode is " + obj + " the system is busy");
                                returnObj = null;
                            } else {
                                // The switch is set before the activity starts;
                                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called
                                // on the Application context rather than on an Activity.
                                if (0 == AppContext.mInvilidSwitch) {
                                    AppContext.mInvilidSwitch = 1;
                                    Intent i = new Intent(AppContext.getInstance().getApplication(),
                                            ReLoginBroadcastActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AppContext.getInstance().getApplication().startActivity(i);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is not replayed either.
                        returnObj = null;
                    }
                }
                // An empty object instead of null, so the session query always ends.
                return returnObj != null ? returnObj : new JSONObject();
            }
        };
        rw.mParser = p;
        
        // The check request goes to ServerUrl.SERVICE_TOKEN as a POST through HttpsHelper.
        rw.mUrl = ServerUrl.SERVICE_TOKEN;
        rw.mClazz = HttpsHelper.class;
        
        rw.mMethod = "POST";
        
        HttpURLConnectionWraper connectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The Authorization header carries the current time in milliseconds, and the body
                // is declared as raw octets although it holds JSON.
                conn.setRequestProperty("Authorization", String.valueOf(System.currentTimeMillis()));
            }
        };
        rw.mConnectionWraper = connectionWraper;
        rw.mSaveSession = true;

        ParamWraper paramWraper = new ParamWraper(){
            @Override
            public void writeParam(OutputStream out) {
                // Body shape: {serviceToken, deviceInfo:{deviceType, deviceID, terminalType},
                // loginChannel, appID}, encoded as UTF-8.
                JSONObject obj = new JSONObject();
                try {
                    String deviceID = serviceTokenAuthReq.getDeviceInfo().getDeviceID();
                    obj.put("serviceToken", serviceTokenAuthReq.getServiceToken());

                    JSONObject deviceInfo = new JSONObject();
                    // A missing device ID falls back to device type "5" and the ID from
                    // UIHelper.getMhid(); otherwise both values come from the request's device
                    // info.
                    if (deviceID == null || "".equals(deviceID)) {
                        deviceInfo.put("deviceType", "5");
                        deviceInfo.put("deviceID", UIHelper.getMhid());
                    } else {
                        deviceInfo.put("deviceType", serviceTokenAuthReq.getDeviceInfo().getDeviceType());
                        deviceInfo.put("deviceID", serviceTokenAuthReq.getDeviceInfo().getDeviceID());
                    }

                    deviceInfo.put("terminalType", serviceTokenAuthReq.getDeviceInfo().getTerminalType());
                    obj.put("deviceInfo", deviceInfo);

                    obj.put("loginChannel", serviceTokenAuthReq.getLoginChannel());
                    obj.put("appID", serviceTokenAuthReq.getAppID());
                    
                    // the request body carries the service token, so it is not logged
                    LOGGER.i("serviceToken auth request prepared");

                    byte[] b = obj.toString().getBytes("UTF-8");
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
        rw.mParamWraper = paramWraper;

        HttpRequestUtil.getInstance().sendRequest(rw, true);
    }
}
