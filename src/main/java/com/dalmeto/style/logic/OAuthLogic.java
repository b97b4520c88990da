package com.dalmeto.style.logic;

import android.os.Handler;
import android.text.TextUtils;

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

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo account binding (Sina, Tencent) through TPF. Every request is a POST of a UTF-8 JSON body
 * with the login userID; every reply is JSON with "returnCode" "00000000" on success. The bind
 * state is kept in AppConfig (bound flag, and flag 1 bound / 0 not bound / 2 token expired) before
 * the result reaches the handler, so the screens read it from there.
 */
public final class OAuthLogic {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(OAuthLogic.class);

    /** Codes sent to the caller's handler (SyncActivity, AuthorizationActivity). */
    public static final int BIND_SUCCESS = 1;
    public static final int FAIL = 2;
    public static final int TIE_SUCCESS = 3;
    public static final int BACK = 4;
    /** getAouthUrl reply: obj is String[]{authorization page URL, callback URL prefix}. */
    public static final int AUTH_URL = 5;

    private static final String SUCCESS = "00000000";

    private static final String SINA = "sina";
    private static final String TENCENT = "tencent";

    private static final int FLAG_NONE = 0;
    private static final int FLAG_BOUND = 1;
    static final int FLAG_OVERTIME = 2;

    private static OAuthLogic mInstance = new OAuthLogic();

    private OAuthLogic() {
    }

    public static OAuthLogic getInstance() {
        return mInstance;
    }

    /**
     * showSyncAccount: {"userID"} → {"returnCode","syncAccountList":[{"type":"sina"|"tencent",
     * "status":"1" bound | "2" token expired}]}. A type missing from the list is not bound. The
     * handler always gets BACK, so the screen closes its wait dialog and shows what is stored; on
     * failure the stored state stays.
     */
    public void getSyncByNet(final Handler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("userID", AppContext.getInstance().getLoginUserId());
        } catch (JSONException e) {
            LOGGER.e("getSyncByNet body", e);
        }
        send(ServerUrl.GET_SYNC_ACCOUNT, body, new AbstractCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null && SUCCESS.equals(result.optString("returnCode"))) {
                    int sinaFlag = FLAG_NONE;
                    int qqFlag = FLAG_NONE;
                    JSONArray list = result.optJSONArray("syncAccountList");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject account = list.optJSONObject(i);
                            if (account == null) {
                                continue;
                            }
                            int flag = "2".equals(account.optString("status")) ? FLAG_OVERTIME : FLAG_BOUND;
                            String type = account.optString("type");
                            if (SINA.equals(type)) {
                                sinaFlag = flag;
                            } else if (TENCENT.equals(type)) {
                                qqFlag = flag;
                            }
                        }
                    }
                    saveState(SINA, sinaFlag);
                    saveState(TENCENT, qqFlag);
                } else {
                    LOGGER.w("showSyncAccount refused: " + result);
                }
                handler.sendEmptyMessage(BACK);
            }

            @Override
            public void executeFailure(Failure failure) {
                LOGGER.w("showSyncAccount failure " + failure.mFailureCode);
                handler.sendEmptyMessage(BACK);
            }
        });
    }

    /**
     * Unbinds a bound account. delSyncAccout: {"userID","type":"sina"|"tencent"} →
     * {"returnCode"}. Success stores "not bound" and sends TIE_SUCCESS; anything else FAIL.
     */
    public void bindSyncTo(final Handler handler, final String type) {
        JSONObject body = new JSONObject();
        try {
            body.put("userID", AppContext.getInstance().getLoginUserId());
            body.put("type", type);
        } catch (JSONException e) {
            LOGGER.e("bindSyncTo body", e);
        }
        send(ServerUrl.DEL_ACCOUNT, body, new AbstractCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null && SUCCESS.equals(result.optString("returnCode"))) {
                    saveState(type, FLAG_NONE);
                    handler.sendEmptyMessage(TIE_SUCCESS);
                } else {
                    handler.sendEmptyMessage(FAIL);
                }
            }

            @Override
            public void executeFailure(Failure failure) {
                LOGGER.w("delSyncAccout failure " + failure.mFailureCode);
                handler.sendEmptyMessage(FAIL);
            }
        });
    }

    /**
     * getAouthUrl: {"userID","type"} → {"returnCode","url":weibo sign-in page,"callbackUrl":prefix
     * of the address the sign-in page finally opens}. Sends AUTH_URL with both, or FAIL.
     */
    public void getAouthUrl(final Handler handler, final String type) {
        JSONObject body = new JSONObject();
        try {
            body.put("userID", AppContext.getInstance().getLoginUserId());
            body.put("type", type);
        } catch (JSONException e) {
            LOGGER.e("getAouthUrl body", e);
        }
        send(ServerUrl.SYNC_ACCOUNT_URL, body, new AbstractCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                String url = result == null ? null : result.optString("url", null);
                String callback = result == null ? null : result.optString("callbackUrl", null);
                if (result != null && SUCCESS.equals(result.optString("returnCode"))
                        && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(callback)) {
                    handler.obtainMessage(AUTH_URL, new String[] { url, callback }).sendToTarget();
                } else {
                    handler.sendEmptyMessage(FAIL);
                }
            }

            @Override
            public void executeFailure(Failure failure) {
                LOGGER.w("getAouthUrl failure " + failure.mFailureCode);
                handler.sendEmptyMessage(FAIL);
            }
        });
    }

    /**
     * Hands the sign-in result to the server, which binds the account. syncAccout:
     * {"userID","type","callbackUrl":the full address the sign-in page opened, with its
     * parameters} → {"returnCode"}. Success stores "bound" and sends BIND_SUCCESS; anything else
     * FAIL.
     */
    public void syncAccout(final Handler handler, final String type, String callbackUrl) {
        JSONObject body = new JSONObject();
        try {
            body.put("userID", AppContext.getInstance().getLoginUserId());
            body.put("type", type);
            body.put("callbackUrl", callbackUrl);
        } catch (JSONException e) {
            LOGGER.e("syncAccout body", e);
        }
        send(ServerUrl.SYNC_ACCOUNT, body, new AbstractCallback<JSONObject>() {
            @Override
            public void execute(JSONObject result) {
                if (result != null && SUCCESS.equals(result.optString("returnCode"))) {
                    saveState(type, FLAG_BOUND);
                    handler.sendEmptyMessage(BIND_SUCCESS);
                } else {
                    handler.sendEmptyMessage(FAIL);
                }
            }

            @Override
            public void executeFailure(Failure failure) {
                LOGGER.w("syncAccout failure " + failure.mFailureCode);
                handler.sendEmptyMessage(FAIL);
            }
        });
    }

    /**
     * Stores the state of one account: bound only with FLAG_BOUND.
     */
    static void saveState(String type, int flag) {
        AppConfig config = AppConfig.getInstance();
        if (SINA.equals(type)) {
            config.setSinaDalmeTo(flag == FLAG_BOUND);
            config.setSinaDalmeToFlag(flag);
        } else if (TENCENT.equals(type)) {
            config.setQqDalmeTo(flag == FLAG_BOUND);
            config.setQqDalmeToFlag(flag);
        }
    }

    private void send(String url, final JSONObject body, AbstractCallback<JSONObject> callback) {
        RequestWrapper<JSONObject> rw = new RequestWrapper<JSONObject>();
        rw.mUrl = url;
        rw.mMethod = "POST";
        rw.mClazz = HttpHelper.class;
        rw.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            }
        };
        rw.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    LOGGER.e("oauth request write", e);
                }
            }
        };
        rw.mParser = new Parser<JSONObject>() {
            @Override
            public JSONObject parse(String result) {
                LOGGER.i("oauth reply: " + result);
                if (TextUtils.isEmpty(result)) {
                    return null;
                }
                try {
                    return new JSONObject(result);
                } catch (JSONException e) {
                    return null;
                }
            }
        };
        rw.mCallback = callback;
        HttpRequestUtil.getInstance().sendRequest(rw);
    }
}
