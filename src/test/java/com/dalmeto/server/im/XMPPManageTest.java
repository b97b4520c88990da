package com.dalmeto.server.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dalmeto.TestEnv;
import com.dalmeto.account.login.ui.LoginStartActivity;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.XmppServer;

/** G1: the IM login of the home screen, friend show updates over XMPP, disconnect on pause and exit. */
@RunWith(RobolectricTestRunner.class)
public class XMPPManageTest {

    private Backend backend;
    private XmppServer xmpp;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        xmpp = TestEnv.xmpp();
        app = TestEnv.device();
    }

    @After
    public void tearDown() throws Exception {
        XMPPManage.disConnect();
    }

    @Test
    public void aFriendsNewShowReachesReceiveImgupdate() throws Exception {
        signIn("1001", "tok-1001");
        xmpp.befriend("1001", "2002");

        loginAsTheHomeScreenDoes();
        waitFor(() -> xmpp.online("1001"));
        assertTrue(XMPPManage.isConnected());
        assertTrue(xmpp.events().containsAll(List.of("auth 1001", "bind 1001/show", "roster 1001")));

        long asked = profileRequests();
        friendPostsNewShow("2002", "2", "C7");

        waitFor(() -> logged("receiveImgupdate userId =2002  cartonId =C7  showtype =2") == 1);
        // 2002 is not in the friends table yet, so its profile is fetched first.
        waitFor(() -> profileRequests() == asked + 1);
    }

    @Test
    public void aTokenTheServerDidNotIssueIsRefused() throws Exception {
        signIn("1003", "forged");

        loginAsTheHomeScreenDoes();

        waitFor(() -> xmpp.events().contains("auth failed"));
        waitFor(() -> !XMPPManage.isConnected());
        assertFalse(xmpp.online("1003"));
    }

    @Test
    public void aSecondLoginAfterADisconnectHandsEachPresenceOnOnce() throws Exception {
        signIn("1004", "tok-1004");
        xmpp.befriend("1004", "2004");
        loginAsTheHomeScreenDoes();
        waitFor(() -> xmpp.online("1004"));
        XMPPManage.disConnect();
        waitFor(() -> !xmpp.online("1004"));

        loginAsTheHomeScreenDoes();
        waitFor(() -> xmpp.online("1004"));
        long asked = profileRequests();
        friendPostsNewShow("2004", "1", "C8");

        waitFor(() -> profileRequests() > asked);
        Thread.sleep(300);
        assertEquals(1, logged("receiveImgupdate userId =2004  cartonId =C8  showtype =1"));
    }

    @Test
    public void fiveMinutesInTheBackgroundDropTheConnectionAndAResumeKeepsIt() throws Exception {
        signIn("1005", "tok-1005");
        loginAsTheHomeScreenDoes();
        waitFor(() -> xmpp.online("1005"));
        ActivityController<LoginStartActivity> screen = Robolectric.buildActivity(LoginStartActivity.class).setup();

        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(XMPPManage.isConnected());

        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> !XMPPManage.isConnected());
        waitFor(() -> xmpp.events().contains("closed 1005"));
    }

    @Test
    public void exitDisconnects() throws Exception {
        signIn("1006", "tok-1006");
        loginAsTheHomeScreenDoes();
        waitFor(() -> xmpp.online("1006"));

        AppContext.getInstance().exit();

        waitFor(() -> xmpp.events().contains("closed 1006"));
        assertFalse(XMPPManage.isConnected());
    }

    /** What sign-in leaves behind: the token the server issued and the user id, saved. */
    private void signIn(String userId, String token) throws Exception {
        if (!"forged".equals(token)) {
            backend.tokens.put(token, userId);
        }
        app.getSharedPreferences(AppContext.TOKEN_VALUE, Context.MODE_PRIVATE).edit()
                .putString("serviceToken", token).putString("userID", userId).commit();
        AppContext.getInstance().setLoginUserId(userId);
    }

    /** BasePersonalIndexActivity.onCreate: XMPPManage.login on a pool thread. */
    private static void loginAsTheHomeScreenDoes() {
        ThreadPoolManager.getInstance().execute(XMPPManage::login);
    }

    /** The friend's phone tells the IM server of its new show, as ParsonalUtil.notifyImService does. */
    private void friendPostsNewShow(String friend, String showType, String cartonId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.url() + "plugins/updateImage/updateservice").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("<presence from=\"" + friend + "@dsm.showapp.example/show\"><tiantianhome><showtype>" + showType
                    + "</showtype><cartonid>" + cartonId + "</cartonid></tiantianhome></presence>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    /** getUserInfo requests so far: receiveImgupdate fetches the profile of a sender not in the friends table. */
    private long profileRequests() {
        return backend.requests().stream().filter(r -> r.endsWith("DSMMessage/getUserInfo.action")).count();
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("UpdateFriendLogic").stream().filter(l -> message.equals(l.msg)).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
