/*
 * Loads a user's history profile images from the local history store, hands any cached ones to the
 * caller's Handler, and decides whether to refresh them from the server. A refresh runs when the
 * cache is empty, or when it is non-empty and the stored update time is more than three minutes
 * away, unless a handler was given and the network is down. The refresh builds a RequestWrapper
 * from a JSON parser, a POST body writer and a callback, and passes it to HttpRequestUtil. The
 * parser fills a list shared with the callback, stores that list and stamps the update time. The
 * callback then sends the same list to the handler. The handler receives what 10 for no network,
 * 15 for an image list and 16 for a failed refresh.
 */
package com.dalmeto.logic;

import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.storage.db.HistoryProviderOperation;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.UserTypeUtil;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 联系人详情页业务逻辑 **/
public class FriendDetailLogic {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
            .getDalmeToLogger(FriendDetailLogic.class);

    /**
     * The handler may be null, and every message below is then skipped. With a null handler the
     * network check is also skipped, so a stale or empty cache always leads to a request.
     */
    static public void getHistoryShape(final Handler handler, final String userId) {
        final HistoryProviderOperation historyProviderOperation = new HistoryProviderOperation(
                AppContext.getInstance().getApplication());
        // This local query runs on the calling thread before any network work, so cached images
        // can reach the handler before the request is built.
        List<ProfileImg> profileImgList = historyProviderOperation.query(userId);
        boolean isUpdateData = false;
        LOGGER.i("profileImgList.size() = " + profileImgList.size());
        if (profileImgList.size() > 0) {
            long updateTime = ProfileService.getInstance().getHistoryUpdate(userId);
            long currentTime = System.currentTimeMillis();
            // Refresh when the last stamp is more than 180,000 ms away in either direction. For
            // example, with a stamp of 1,000,000 and a current time of 1,200,000 the gap is
            // 200,000, so a refresh is made. Math.abs also treats a stamp in the future as stale.
            if (Math.abs(currentTime - updateTime) > 3 * 60 * 1000) {
                isUpdateData = true;
            }
            if (handler != null) {
                boolean netWorkAvilable = NetworkUtil.isnetWorkAvilable(AppContext.getInstance()
                        .getApplication());
                // With no network the handler gets what 10 and the refresh is cancelled, but the
                // cached list is still delivered just below.
                if (!netWorkAvilable) {
                    Message msg = Message.obtain();
                    msg.what = 10;
                    handler.sendMessage(msg);
                    isUpdateData = false;
                }
                // The cached list is sent as what 15 whether or not a refresh follows, so the
                // handler may receive 15 twice: once from the cache and once from the server.
                Message msg = Message.obtain();
                msg.what = 15;
                msg.obj = profileImgList;
                handler.sendMessage(msg);
            }
        } else {
            // An empty cache always forces a request, and no cached message is sent.
            isUpdateData = true;
        }
        LOGGER.i("isUpdateData = " + isUpdateData);
        if (isUpdateData) {
            // This list is shared between the parser, which fills it, and the success callback,
            // which hands it to the handler. It must therefore be created once, outside both.
            final List<ProfileImg> profileImgs = new ArrayList<ProfileImg>();
            final RequestWrapper<String> requestWrapper = new RequestWrapper<String>();
            Parser<String> parser = new Parser<String>() {

                @Override
                public String parse(String result) {
                    // If the response has no returnCode, null is returned, and the callback treats
                    // null as a failure (what 16).
                    String returnCode = null;
                    LOGGER.i("getCallerHistoryImage.parse" + result);
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.has("returnCode")) {
                            returnCode = jsonObj.get("returnCode").toString();
                        }
                        if (jsonObj.has("resultList")) {
                            JSONArray resultList = new JSONArray(jsonObj.get("resultList")
                                    .toString());
                            for (int i = 0; i < resultList.length(); i++) {
                                JSONObject obj = resultList.getJSONObject(i);
                                ProfileImg profileImg = new ProfileImg();
                                String type = null, subType = null;
                                if (obj.has("type")) {
                                    type = obj.getString("type");
                                    profileImg.setType(type);
                                }
                                if (obj.has("subType")) {
                                    subType = obj.getString("subType");
                                }

                                LOGGER.i("type = " + type + "subType = " + subType);
                                // The type/subType pair chooses where the photo and thumbnail URLs
                                // come from and whether the image is flagged as a cartoon.
                                if (UserTypeUtil.isLocalBusinessShowtype(type, subType)) {
                                    if (UserTypeUtil.isGetPhotoContentId(type, subType)) {
                                        profileImg.setPhotoUrl(obj.getString("photoContentId"));
                                        profileImg.setThumbnailUrl(obj.getString("url"));
                                    } else {
                                        // With no separate thumbnail field, the thumbnail URL is
                                        // made from the photo URL by swapping the servlet name.
                                        // For example, ".../UGCPicServlet?id=7" becomes
                                        // ".../SmallUGCPicServlet?id=7". String.replace swaps
                                        // every occurrence.
                                        String url = obj.getString("photoUrl");
                                        profileImg.setPhotoUrl(url);
                                        profileImg.setThumbnailUrl(url.replace("UGCPicServlet",
                                                "SmallUGCPicServlet"));
                                    }
                                    profileImg.setCartoon(false);
                                } else {
                                    profileImg.setPhotoUrl(obj.getString("photoContentId"));
                                    profileImg.setThumbnailUrl(obj.getString("url"));
                                    profileImg.setCartoon(true);
                                }

                                // createDate arrives as a string and is turned into milliseconds
                                // by ProfileService before it is stored.
                                profileImg.setCreateDate(ProfileService.getInstance().getTimeMillis(
                                        obj.getString("createDate")));
                                profileImgs.add(profileImg);
                            }
                            // Storing the list and stamping the update time happen only when
                            // resultList is present and every item parsed. A JSONException part
                            // way through the loop skips both, so the next call will see the old
                            // stamp.
                            historyProviderOperation.insert(profileImgs, userId);
                            ProfileService.getInstance().setHistoryUpdate(userId);
                        }
                    } catch (JSONException e) {
                        LOGGER.e("JSONException", e);
                    } catch (RemoteException e) {
                        LOGGER.e("RemoteException", e);
                    } catch (OperationApplicationException e) {
                        LOGGER.e("OperationApplicationException", e);
                    }
                    // The return code read at the top is what the success callback checks, even
                    // when the image list could not be stored.
                    return returnCode;
                }
            };

            requestWrapper.mParser = parser;
            requestWrapper.mUrl = ServerUrl.QUERY_CALLER_HISTORY_IMAGE;
            LOGGER.i("getCallerHistoryImage.Url" + requestWrapper.mUrl);
            requestWrapper.mClazz = HttpHelper.class;
            requestWrapper.mMethod = "POST";
            requestWrapper.mConnectionWraper = new HttpURLConnectionWraper() {
                @Override
                public void wrapConnection(HttpURLConnection conn) {
                    // The body is JSON but is sent with an octet-stream content type.
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                }
            };
            requestWrapper.mParamWraper = new ParamWraper() {
                @Override
                public void writeParam(OutputStream out) {
                    // The body is fixed apart from userID: serviceID 5, startNum 1 and length 20,
                    // all sent as JSON numbers.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("userID", userId);
                        data.put("serviceID", 5);
                        data.put("startNum", 1);
                        data.put("length", 20);
                        // Write errors are only logged, so the request can go out with an empty or
                        // partial body.
                        out.write(data.toString().getBytes("UTF-8"));
                        LOGGER.i("getCallerHistoryImage.writeParam = " + data.toString());
                    } catch (JSONException e) {
                        LOGGER.e("getCallerHistoryImage.JSONException", e);
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.e("getCallerHistoryImage.UnsupportedEncodingException", e);
                    } catch (IOException e) {
                        LOGGER.e("getCallerHistoryImage.IOException", e);
                    }
                }
            };
            AbstractCallback<String> callback = new AbstractCallback<String>() {
                @Override
                public void execute(String mValue) {
                    LOGGER.i("getCallerHistoryImage.mCallback = " + mValue);
                    // Only the exact code "00000000" counts as success, and the handler then gets
                    // the list the parser filled. Any other value, for example "00000001" or null,
                    // leads to what 16.
                    if (mValue != null && "00000000".equals(mValue)) {
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 15;
                            msg.obj = profileImgs;
                            handler.sendMessage(msg);
                        }
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(16);
                        }
                    }
                }
            };

            callback.mListener = new AbstractCallback.FailureListener() {

                @Override
                public boolean executeFailure(Failure failer) {
                    LOGGER.i("-----------failer.mFailureCode:" + failer.mFailureCode);
                    // Failure code 10 is passed on as what 16 with arg1 10, so the handler can
                    // tell it apart from other failures, which arrive as a plain 16.
                    if (10 == failer.mFailureCode) {
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 16;
                            msg.arg1 = 10;
                            handler.sendMessage(msg);
                        }
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(16);
                        }
                    }
                    // Both branches return true.
                    return true;
                }
            };

            // The callback is attached last, once the parser, URL and body writer are all set, and
            // only then is the wrapper handed to HttpRequestUtil.
            requestWrapper.mCallback = callback;
            HttpRequestUtil.getInstance().sendRequest(requestWrapper);
        }
    }
}
