package com.dalmeto.account.login.ui;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dalmeto.TestEnv;
import com.dalmeto.account.login.logic.LoginLogic;
import com.dalmeto.account.login.model.CheckVersion;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.protocol.http.SessionManager;

import java.lang.reflect.Field;
import java.util.List;

import stubs.Backend;

/**
 * Shared by the sign-in tests. All tests share one sandbox, so the app's process-wide singletons
 * that the sign-in keeps (LoginLogic, the session, the logged-in user in AppContext, the update
 * check) are put back to what a newly started process has.
 */
public final class SignInSupport {

    private SignInSupport() {
    }

    /** The device and the stand-ins, and the sign-in state of a newly started process. */
    public static Application freshProcess() throws Exception {
        TestEnv.backend();
        Application app = TestEnv.device();
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        set(LoginLogic.class, null, "mInstance", null);
        set(SessionManager.class, null, "mInstance", null);
        AppContext context = AppContext.getInstance();
        context.setLoginUserId(null);
        context.setPhoneNumber(null);
        context.setmIsUpLogin(true);
        AppContext.mInvilidSwitch = 0;
        set(ClientUpdateActivity.class, null, "checkVersion", new CheckVersion());
        set(ClientUpdateActivity.class, null, "downLoadUrl", null);
        set(ClientUpdateActivity.class, null, "isForceUpdate", false);
        return app;
    }

    /** A user who logged in earlier on this phone: the account on the server, the token saved. */
    public static String[] savedLogin(String phone) throws Exception {
        String[] user = TestEnv.backend().account.signUp("0086" + phone);
        AppContext.getInstance().getApplication().getSharedPreferences("token_userID", Context.MODE_PRIVATE).edit()
                .putString("serviceToken", user[1]).putString("userID", user[0]).putString("phoneNumber", phone)
                .commit();
        return user;
    }

    /** A friend already in the user's friends list. */
    public static void knownFriend(String userId, String phone) {
        ContentValues row = new ContentValues();
        row.put("user_id", userId);
        row.put("phone_number", phone);
        row.put("name", "Friend");
        row.put("first_letter", "F");
        row.put("is_net_friend", 1);
        row.put("delete_flag", 0);
        AppContext.getInstance().getApplication().getContentResolver()
                .insert(Uri.parse("content://com.dalmeto.db.friendprovider/friends"), row);
    }

    /**
     * The friend's phone tells the IM server of its new show (the friend signed in there), as
     * ParsonalUtil.notifyImService does.
     */
    public static void friendPostsNewShow(String friend, String showType, String cartonId) throws Exception {
        String me = AppContext.getInstance().getLoginUserId();
        PersonalInfo show = new PersonalInfo();
        show.setmShowType(showType);
        show.setmCartonID(cartonId);
        show.setmHeadPictureURL(cartonId);
        AppContext.getInstance().setLoginUserId(friend);
        ParsonalUtil.notifyImService(show);
        TestEnv.waitFor(() -> backend().presence.notices.contains(friend + " " + showType + " " + cartonId));
        AppContext.getInstance().setLoginUserId(me);
    }

    /** The paths the backend got after the first mark requests, for example "POST DSMMessage/x.action". */
    public static List<String> since(int mark) {
        List<String> all = backend().requests();
        return all.subList(mark, all.size());
    }

    public static Backend backend() {
        try {
            return TestEnv.backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
