/*
 * Runs the IM client against the XMPP server stub from TestEnv and a backend that knows tokens and
 * friends. Each test saves a login with signIn and opens the home screen, which starts the IM
 * login. It then watches the server's event log, XMPPManage's static connection state, started
 * services and notifications.
 */
package com.dalmeto.server.im;

import static com.dalmeto.account.login.ui.SignInSupport.friendPostsNewShow;
import static com.dalmeto.account.login.ui.SignInSupport.knownFriend;
import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dalmeto.TestEnv;
import com.dalmeto.account.login.ui.LoginStartActivity;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.Home;
import com.dalmeto.storage.db.DownloadQueueOperation;
import com.dalmeto.system.context.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stubs.Backend;
import stubs.XmppServer;

/** G1: the IM login of the home screen, friend show updates over XMPP, disconnect on pause and exit. */
@RunWith(RobolectricTestRunner.class)
public class XMPPManageTest {

    private Backend backend;
    private XmppServer xmpp;

    @Before
    public void setUp() throws Exception {
        // The backend is kept so tests can register tokens and friendships on it.
        backend = Home.signedIn();
        xmpp = TestEnv.xmpp();
    }

    @After
    public void tearDown() throws Exception {
        // XMPPManage keeps its connection statically, so without this a later test could start
        // already connected.
        XMPPManage.disConnect();
    }

    @Test
    public void aFriendsNewShowReachesTheUserAsANoticeAndAQueuedDownload() throws Exception {
        signIn("1001", "tok-1001");
        befriend("1001", "2002");

        openTheHomeScreen();
        // The login runs in the background, so the test waits until the server sees the user
        // online.
        waitFor(() -> xmpp.online("1001"));
        assertTrue(XMPPManage.isConnected());
        // Authentication, binding the "show" resource and the roster fetch must all have reached
        // the server; the order is not checked.
        assertTrue(xmpp.events().containsAll(List.of("auth 1001", "bind 1001/show", "roster 1001")));

        friendPostsNewShow("2002", "2", "C7");

        // The friend's id shows up in the download queue table.
        waitFor(() -> new DownloadQueueOperation(Home.app()).exists("2002"));
        // Exactly one download service was started for the show.
        assertEquals(1, downloadsStarted("C7"));
        assertEquals(1, shadowOf(Home.app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void aTokenTheServerDidNotIssueIsRefused() throws Exception {
        // "forged" is never registered on the backend, so the server refuses it.
        signIn("1003", "forged");

        openTheHomeScreen();

        waitFor(() -> xmpp.events().contains("auth failed"));
        // After the refusal the client must report that it is not connected.
        waitFor(() -> !XMPPManage.isConnected());
        assertFalse(xmpp.online("1003"));
    }

    @Test
    public void aSecondLoginAfterADisconnectHandsEachPresenceOnOnce() throws Exception {
        signIn("1004", "tok-1004");
        befriend("1004", "2004");
        openTheHomeScreen();
        waitFor(() -> xmpp.online("1004"));
        // The connection is dropped between the two logins.
        XMPPManage.disConnect();
        waitFor(() -> !xmpp.online("1004"));

        openTheHomeScreen();
        waitFor(() -> xmpp.online("1004"));
        // After the reconnect there is one friend notice, which must lead to exactly one download.
        friendPostsNewShow("2004", "2", "C8");

        waitFor(() -> downloadsStarted("C8") > 0);
        // The pause gives a second handling of the same notice time to start a second download
        // before the count is checked.
        Thread.sleep(300);
        assertEquals(1, downloadsStarted("C8"));
    }

    @Test
    public void fiveMinutesInTheBackgroundDropTheConnectionAndAResumeKeepsIt() throws Exception {
        signIn("1005", "tok-1005");
        openTheHomeScreen();
        waitFor(() -> xmpp.online("1005"));
        // This screen's pause and resume stand for the app going to and coming back from the
        // background.
        ActivityController<LoginStartActivity> screen = Robolectric.buildActivity(LoginStartActivity.class).setup();

        screen.pause();
        // Four minutes paused is under five, so the resume keeps the connection; two more minutes
        // with the screen resumed keep it as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(XMPPManage.isConnected());

        screen.pause();
        // A full five minutes paused drops the connection, and the server logs that it closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> !XMPPManage.isConnected());
        waitFor(() -> xmpp.events().contains("closed 1005"));
    }

    @Test
    public void exitDisconnects() throws Exception {
        signIn("1006", "tok-1006");
        openTheHomeScreen();
        waitFor(() -> xmpp.online("1006"));

        AppContext.getInstance().exit();

        waitFor(() -> xmpp.events().contains("closed 1006"));
        assertFalse(XMPPManage.isConnected());
    }

    /** What sign-in leaves behind: the token the server issued and the user id, saved. */
    private void signIn(String userId, String token) throws Exception {
        // A forged token is stored on the device but never issued by the backend.
        if (!"forged".equals(token)) {
            backend.tokens.put(token, userId);
        }
        Home.app().getSharedPreferences(AppContext.TOKEN_VALUE, Context.MODE_PRIVATE).edit()
                .putString("serviceToken", token).putString("userID", userId).commit();
        AppContext.getInstance().setLoginUserId(userId);
    }

    /** The friend is in the user's friends list, and the user has the friend's number in the address book on the server. */
    private void befriend(String userId, String friend) {
        // The user's address book on the server holds the friend's number; every number is built
        // as "1390000" followed by the id.
        backend.friends.account(userId, "1390000" + userId).contacts.add("1390000" + friend);
        backend.friends.account(friend, "1390000" + friend);
        // knownFriend sets up the friend on the client side, to match the server side above.
        knownFriend(friend, "1390000" + friend);
    }

    /** The home screen logs in to IM as it is created (BasePersonalIndexActivity.onCreate). */
    private static void openTheHomeScreen() {
        Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
    }

    /** Downloads of the show started so far (UpdateFriendLogic starts UpdateFriendService with the show's id). */
    private static long downloadsStarted(String show) {
        // Counts every started service whose imgId extra equals the show id.
        return shadowOf(Home.app()).getAllStartedServices().stream().filter(i -> show.equals(i.getStringExtra("imgId"))).count();
    }
}
