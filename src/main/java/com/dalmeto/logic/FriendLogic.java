/*
 * Static helpers for the friend list. They read friend rows from the local friend provider, send
 * server requests to refresh the list or edit a friend's remark, and wrap the download-queue table
 * in insert, update, delete and query calls. Both network methods follow one pattern: fill a
 * RequestWrapper with URL, POST, the HttpHelper class, connection headers, a JSON body writer, a
 * parser and a callback, then pass it to HttpRequestUtil. Their results reach a Handler as message
 * codes: 98 for a request failure, 99 for an unparsable friend list, 100/101 for the outcome of
 * the friend comparison, and 102/103 for remark success or failure. Local helpers build a new
 * provider operation object on every call and keep no state between calls.
 */
package com.dalmeto.logic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.mgr.friend.ParserManager;
import com.dalmeto.logic.updatefriend.DownloadQueueItem;
import com.dalmeto.storage.db.DownloadQueueOperation;
import com.dalmeto.storage.db.FriendProviderOperation;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with a private constructor; it is used only through its static methods.
 */
public final class FriendLogic {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
            .getDalmeToLogger(FriendLogic.class);

    /**
     * Sent as the "length" field of the refresh request.
     */
    private static final int REQUEST_SINGLE_PAGECOUNT = 500;

    private FriendLogic() {
    }

    /**
     * totalSize is a 1-based page number for pages of 90 rows, filtered to rows whose
     * is_net_friend and contact_sync are both 0.
     */
    public static ArrayList<Friend> getFetchAddContacts(Context mContext, int totalSize) {
        ArrayList<Friend> friendList = null;
        // Page 1 starts at offset 0, and page 3 at (3 - 1) * 90 = 180. A page number of 0 would
        // give offset -90.
        int startNum = (totalSize - 1) * 90;
        FriendProviderOperation provider = new FriendProviderOperation(mContext);

        String[] coditions = new String[] { "is_net_friend", "contact_sync" };
        String[] values = new String[] { String.valueOf(0), String.valueOf(0) };
        friendList = provider.query(coditions, values, startNum, 90);

        // An empty page is returned as null, so callers need only a null check. A null from the
        // provider is passed through as null.
        if (friendList != null && friendList.size() == 0) {
            friendList = null;
        }

        return friendList;
    }

    /**
     * 查询所有好友或所有非好友，如果结果为空列表，转化成null
     * 
     * @param mContext
     * @param dataType
     * @param totalSize 页码
     * @return
     */
    public static ArrayList<Friend> getFetchFriend(Context mContext, int dataType, int totalSize) {
        // totalSize is a 1-based page number for pages of 100 rows, and dataType is matched
        // against is_net_friend.
        ArrayList<Friend> friendList = null;
        int startNum = 0;
        // Page 2 starts at offset (2 - 1) * 100 = 100.
        startNum = (totalSize - 1) * 100;
        FriendProviderOperation provider = new FriendProviderOperation(mContext);

        String[] coditions = new String[] { "is_net_friend" };
        String[] values = new String[] { String.valueOf(dataType) };
        friendList = provider.query(coditions, values, startNum, 100);

        if (friendList != null && friendList.size() == 0) {
            friendList = null;
        }

        return friendList;
    }

    /**
     * Unlike getFetchFriend, start is a raw row offset, not a page number, and up to 10,000 rows
     * are read in one call. An empty result is still turned into null.
     */
    public static ArrayList<Friend> getFetchTotalFriend(Context mContext, int dataType, int start) {
        ArrayList<Friend> friendList = null;
        FriendProviderOperation provider = new FriendProviderOperation(mContext);
        String[] coditions = new String[] { "is_net_friend" };
        String[] values = new String[] { String.valueOf(dataType) };
        friendList = provider.query(coditions, values, start, 10000);

        if (friendList != null && friendList.size() == 0) {
            friendList = null;
        }

        return friendList;
    }

    /**
     * Reads rows whose is_net_friend is 1 through the three-argument query. The empty-to-null
     * conversion used by the other readers is not applied, so callers may get an empty list.
     */
    public static ArrayList<Friend> getNetFriendFromDB(Context mContext) {
        ArrayList<Friend> friendList = null;
        FriendProviderOperation provider = new FriendProviderOperation(mContext);

        String[] coditions = new String[] { "is_net_friend" };
        String[] values = new String[] { String.valueOf(1) };
        friendList = provider.query(coditions, values, 0);

        return friendList;
    }

    /**
     * 请求更新好友
     */
    public static void reqRefreshFriend(final Handler handler) {

        final RequestWrapper<ArrayList<Friend>> requestWrapper = new RequestWrapper<ArrayList<Friend>>();

        Parser<ArrayList<Friend>> parser = new Parser<ArrayList<Friend>>() {
            @Override
            public ArrayList<Friend> parse(String result) {
                ArrayList<Friend> list = null;
                LOGGER.i(
                        "userid==" + AppContext.getInstance().getLoginUserId() + "reqRefreshFriend=="
                                + result);
                try {
                    // A parse error is swallowed and the list stays null. The callback then
                    // reports what 99, the same as any other unusable response.
                    list = ParserManager.parserFriend(result);
                } catch (JSONException e) {

                }
                return list;
            }
        };

        requestWrapper.mUrl = ServerUrl.REFRESH_FREND;

        requestWrapper.mMethod = "POST";

        requestWrapper.mClazz = HttpHelper.class;

        requestWrapper.mConnectionWraper = new HttpURLConnectionWraper() {

            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The server may answer gzip-compressed.
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }

        };

        requestWrapper.mParamWraper = new ParamWraper() {

            @Override
            public void writeParam(OutputStream out) {
                JSONObject data = new JSONObject();
                try {
                    data.put(
                            "userID",
                            AppContext.getInstance().getLoginUserId());
                    // startNum and serviceID are sent as JSON strings, while length is sent as the
                    // number 500.
                    data.put("startNum", "1");
                    data.put("serviceID", "5");
                    data.put("reqClientType", "1003");
                    data.put("length", REQUEST_SINGLE_PAGECOUNT);
                    data.put("serviceID", "5");
                    byte[] bytes = data.toString().getBytes("UTF-8");
                    out.write(bytes);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        requestWrapper.mParser = parser;

        requestWrapper.mCallback = new AbstractCallback<ArrayList<Friend>>() {

            // A transport failure sends what 98 if a handler exists, then passes the failure on to
            // the base class.
            @Override
            public void executeFailure(Failure failure) {
                Message msg = Message.obtain();
                msg.what = 98;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
                super.executeFailure(failure);
            }

            @Override
            public void execute(ArrayList<Friend> list) {

                if (list == null) {
                    // 更新失败
                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 99;
                        handler.sendMessage(msg);
                    }
                } else {
                    LOGGER.i("userid==" + AppContext.getInstance().getLoginUserId()
                            + "reqRefreshFriend size==" + list.size());
                    // The downloaded list is checked against local data by
                    // SyncContactAndFriendLogic. Its boolean result alone chooses between what 100
                    // (true) and 101 (false).
                    SyncContactAndFriendLogic friendUtil = new SyncContactAndFriendLogic(
                            AppContext
                                    .getInstance()
                                    .getApplication());
                    boolean flag = friendUtil.compareToUpdateFriends(list);
                    if (flag) {
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 100;
                            handler.sendMessage(msg);
                        }
                    } else {
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 101;
                            handler.sendMessage(msg);
                        }
                    }

                }

            }
        };

        HttpRequestUtil.getInstance().sendRequest(requestWrapper);
    }

    /**
     * Looks up a single local friend row by phone number.
     */
    public static Friend getFriendByPhoneNum(Context context, String phoneNum) {
        FriendProviderOperation friendProvider = new FriendProviderOperation(context);
        return friendProvider.query(phoneNum);
    }

    /**
     * mHandler must not be null: unlike reqRefreshFriend, every callback path here sends to it
     * without a check.
     */
    public static void reqEditRemark(final String remark, final Friend friend,
            final Handler mHandler) {

        final RequestWrapper<Boolean> requestWrapper = new RequestWrapper<Boolean>();

        Parser<Boolean> parser = new Parser<Boolean>() {
            @Override
            public Boolean parse(String result) {
                Boolean success = false;
                LOGGER.i(
                        "userid==" + AppContext.getInstance().getLoginUserId() + "reqEditRemark=="
                                + result);
                try {
                    // A missing resultCode or unparsable text throws JSONException and is counted
                    // as failure, so the parser never returns null.
                    JSONObject jobject = new JSONObject(result);
                    String resultCode = jobject.getString("resultCode");
                    // Success here is the six-zero code "000000"; any other value gives false.
                    if ("000000".equals(resultCode)) {
                        success = true;
                    } else {
                        success = false;
                    }
                } catch (JSONException e) {
                    success = false;
                }
                return success;
            }
        };

        requestWrapper.mUrl = ServerUrl.EDIT_REMARK;

        requestWrapper.mMethod = "POST";

        requestWrapper.mClazz = HttpHelper.class;

        requestWrapper.mConnectionWraper = new HttpURLConnectionWraper() {

            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");

            }

        };

        requestWrapper.mParamWraper = new ParamWraper() {

            @Override
            public void writeParam(OutputStream out) {
                JSONObject data = new JSONObject();
                JSONObject childData = new JSONObject();
                try {
                    childData.put("friendID", friend.getUserId());
                    childData.put("remark", remark);
                    // The body nests the edit: {"userID": login user, "friendRemark": {"friendID":
                    // ..., "remark": ...}}.
                    data.put(
                            "userID",
                            AppContext.getInstance().getLoginUserId());
                    data.put("friendRemark", childData);
                    byte[] bytes = data.toString().getBytes("UTF-8");
                    out.write(bytes);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        requestWrapper.mParser = parser;

        requestWrapper.mCallback = new AbstractCallback<Boolean>() {

            @Override
            public void executeFailure(Failure failure) {

                Message msg = Message.obtain();

                msg.what = 98;

                mHandler.sendMessage(msg);

                super.executeFailure(failure);
            }

            @Override
            public void execute(Boolean value) {

                // true sends what 102 and false sends what 103.
                if (value) {
                    Message msg = Message.obtain();
                    msg.what = 102;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 103;
                    mHandler.sendMessage(msg);
                }
            }
        };

        HttpRequestUtil.getInstance().sendRequest(requestWrapper);
    }

    /**
     * 更新本地好友备注
     * 
     * @param context
     * @param friend
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public static void updateLocalRemark(Context context, Friend friend) throws RemoteException,
            OperationApplicationException {
        // Only the remark column of the given friend is written. Provider errors are not caught
        // and reach the caller.
        FriendProviderOperation friendProvider = new FriendProviderOperation(context);
        friendProvider.update(friend, new String[] {
                "remark"
        });
    }

    /**
     * Inserts a download-queue item, or updates it in place if a row for the same userId already
     * exists. A null item is only logged and gives false.
     */
    public static boolean insert(DownloadQueueItem item) {

        boolean result = false;

        if (null == item) {
            LOGGER.i(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "insert=="
                            + "the itme is null");
        } else {

            int insertResult = 0;

            DownloadQueueOperation operation = new DownloadQueueOperation(AppContext.getInstance()
                    .getApplication());

            boolean isInsert = true;

            // The userId decides between insert and update, so each userId has at most one row
            // created by this method.
            if (operation.exists(item.getUserId())) {
                isInsert = false;
            }

            if (isInsert) {
                insertResult = operation.insert(item);
                // insert reports success with 0
                result = 0 == insertResult ? true : false;
            } else {
                // The update rewrites only url, type and encoded_name, and encoded_name takes its
                // value from getOrginalName().
                ContentValues values = new ContentValues();
                values.put("url", item.getUrl());
                values.put("type", item.getType());
                values.put("encoded_name", item.getOrginalName());
                int updateResult = operation.update(item.getUserId(), values);
                // The update counts as success when operation.update returns anything other than
                // 0. For example, a result of 1 gives true and 0 gives false.
                result = 0 == updateResult ? false : true;
            }

        }
        return result;
    }

    public static boolean delete(String key, String condition) {

        boolean result = false;

        // An empty or null key or condition returns false without touching the database.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(condition)) {

            LOGGER.i(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "delete=="
                            + "the condition or urlOrName is null");
            return result;
        }

        DownloadQueueOperation operation = new DownloadQueueOperation(AppContext.getInstance()
                .getApplication());

        int deleteResult = operation.delete(key, condition);

        // Success means the delete result is non-zero, so a call that matches no row returns
        // false.
        result = 0 == deleteResult ? false : true;

        return result;
    }

    /**
     * 读取DB中的所有下载队列信息。
     * 
     * @return
     */
    public static ArrayList<DownloadQueueItem> query() {
        ArrayList<DownloadQueueItem> result = null;

        DownloadQueueOperation operation = new DownloadQueueOperation(AppContext.getInstance()
                .getApplication());

        // Null key and condition ask the queue operation for every item.
        result = operation.queryItems(null, null);

        return result;
    }

    /**
     * 查询单个信息
     * 
     * @param userCode
     * @return
     */
    public static DownloadQueueItem query(String userCode) {
        DownloadQueueItem result = null;

        DownloadQueueOperation operation = new DownloadQueueOperation(AppContext.getInstance()
                .getApplication());

        result = operation.queryItem(userCode);

        return result;
    }

    public static ArrayList<DownloadQueueItem> queryDetail(String key, String condition) {
        ArrayList<DownloadQueueItem> result = null;

        // An empty or null key or condition returns null without querying.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(condition)) {
            LOGGER.i(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "queryDetail=="
                            + "the condition or urlOrName is null");
            return result;
        }

        DownloadQueueOperation operation = new DownloadQueueOperation(AppContext.getInstance()
                .getApplication());

        result = operation.queryItems(key, condition);

        return result;
    }

    public static boolean updateFriendAfterInvite(String phoneNum) {
        boolean result = false;

        // Null or empty phone numbers return false without a database call.
        if (phoneNum == null || "".equals(phoneNum)) {
            return result;
        }

        FriendProviderOperation providerOperation = new FriendProviderOperation(AppContext
                .getInstance().getApplication());

        ArrayList<Object> successInvited = new ArrayList<Object>();

        // is_net_friend is set to "2" for this phone number.
        successInvited.add(String.valueOf(2));

        try {

            providerOperation.update(phoneNum, new String[] {
                "is_net_friend"
            }, successInvited);

            // true means only that the update threw no exception. It does not confirm that any row
            // matched the phone number.
            result = true;

            LOGGER.i(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "updateFriendAfterInvite=="
                            + "updateFriendAfterInvite success");

        } catch (RemoteException e) {

            LOGGER.e(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "updateFriendAfterInvite=="
                            + "RemoteException");

        } catch (OperationApplicationException e) {

            LOGGER.e(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "updateFriendAfterInvite=="
                            + "OperationApplicationException");

        }

        return result;
    }

    /**
     * Returns true only when a row exists for the phone number and its is_net_friend is neither 1
     * nor 2. For example, 0 gives true, while 2, no row, or a null or empty number gives false.
     */
    public static boolean isNeedToInviteFriend(String phoneNum) {
        boolean result = true;

        if (phoneNum == null || "".equals(phoneNum)) {
            return false;
        }

        FriendProviderOperation providerOperation = new FriendProviderOperation(AppContext
                .getInstance().getApplication());

        Friend friend = providerOperation.query(phoneNum);

        if (friend != null) {
            int netFriend = friend.getIsNetFriend();
            LOGGER.i(
                    "userid==" + AppContext.getInstance().getLoginUserId() + "isNeedToInviteFriend=="
                            + "isNeedToInviteFriend" + netFriend);
            if (1 == netFriend || 2 == netFriend) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Receivers of "com.dalmeto.friend.refresh" read the friend id from the "uid" extra. The
     * broadcast is sent before the single-contact photo sync starts.
     */
    public static void sendBroadcastForUpdate(final String friendid) {
        Intent intent = new Intent();
        intent.putExtra("uid", friendid);
        intent.setAction("com.dalmeto.friend.refresh");
        // The broadcast goes out through the application context.
        AppContext.getInstance().getApplication().sendBroadcast(intent);
        SyncContactAndFriendLogic.syncSingleContactPhoto(friendid);
    }
}
