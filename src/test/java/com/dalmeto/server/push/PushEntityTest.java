/*
 * Sends the push agent's broadcasts to a fresh app process with a saved login and checks how the
 * app reacts to each one. A registration broadcast stores the device token locally and registers
 * it with the backend. Push messages carry a JSON type field: type 1 fetches friends' show
 * changes, type 2 fetches magic messages, and type 5 marks the Sina link expired. The tests
 * observe the results through the backend's request log, the download queue provider, started
 * services, notifications and AppConfig.
 */
package com.dalmeto.server.push;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.account.login.ui.SignInSupport.backend;
import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static com.dalmeto.account.login.ui.SignInSupport.friendPostsNewShow;
import static com.dalmeto.account.login.ui.SignInSupport.knownFriend;
import static com.dalmeto.account.login.ui.SignInSupport.savedLogin;
import static com.dalmeto.account.login.ui.SignInSupport.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dalmeto.R;
import com.dalmeto.system.context.AppConfig;
import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.PushIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The push agent's broadcasts to the app, sent as the agent sends them (PushReceiver reads them). */
@RunWith(RobolectricTestRunner.class)
public class PushEntityTest {

    /**
     * This is the download queue table of the friend provider, queried directly to see what the
     * push handling queued.
     */
    private static final Uri DOWNLOAD_QUEUE = Uri.parse("content://com.dalmeto.db.friendprovider/download_queue");

    private Application app;

    /**
     * This holds savedLogin's result; index 0 is used as the user id.
     */
    private String[] user;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        user = savedLogin("13500135000");
    }

    /**
     * The broadcast is limited to the app's own package, and idling the main looper runs the
     * receiver before the test goes on.
     */
    private void agentSends(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The JSON goes in as UTF-8 bytes under the broadcast message key, together with the device
     * token.
     */
    private void message(String json) {
        agentSends(new Intent(PushConst.ACTION.ACTION_PUSH_MESSAGE)
                .putExtra(PushConst.KEY_TYPE.PUSH_BROADCAST_MESSAGE, json.getBytes(StandardCharsets.UTF_8))
                .putExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN, "T-13500135000"));
    }

    @Test
    public void theAgentsTokenIsStoredAndRegisteredWithIm() throws Exception {
        agentSends(new Intent(PushIntents.ACTION_CLIENT_REGISTRATION)
                .putExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN, "T-13500135000"));

        // The backend must have the token registered under the user's id.
        waitFor(() -> "T-13500135000".equals(backend().account.pushTokens.get(user[0])));
        // The app also keeps the token and a registered flag in the token_userID preferences.
        waitFor(() -> app.getSharedPreferences("token_userID", Context.MODE_PRIVATE).getBoolean("devicetokenPush", false));
        assertEquals("T-13500135000",
                app.getSharedPreferences("token_userID", Context.MODE_PRIVATE).getString("devicetoken", ""));
    }

    @Test
    public void typeOneFetchesTheFriendsShowChangesWhichQueueTheirDownload() throws Exception {
        // a friend already in the list whose show changes
        String friend = backend().account.signUp("008613500135001")[0];
        // The friend is known on the device and is also in the user's server contacts, so the show
        // change applies to this user.
        knownFriend(friend, "13500135001");
        backend().friends.account(user[0]).contacts.add("13500135001");
        friendPostsNewShow(friend, "2", "S2001");
        // The mark lets since(mark) list only the requests made after the message.
        int mark = backend().requests().size();

        message("{\"type\":\"1\"}");

        // Exactly one queued type 2 row must exist for this friend and show.
        waitFor(() -> count(DOWNLOAD_QUEUE, "user_id=? and url=? and type=2", friend, "S2001") == 1);
        assertTrue(since(mark).contains("POST plugins/aimi/getmessage"));
        // The service start can come after the queue row, so it is awaited separately.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.dalmeto.logic.updatefriend.UpdateFriendService", service.getAction());
        assertEquals("S2001", service.getStringExtra("imgId"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void typeTwoFetchesMagicMessagesAndTypeFiveMarksTheWeiboExpired() throws Exception {
        int mark = backend().requests().size();
        message("{\"type\":\"2\"}");
        waitFor(() -> since(mark).contains("POST plugins/aimi/getinteractmessages"));

        // The test starts from a linked Sina account with flag 1, so the type 5 message has
        // something to change.
        AppConfig.getInstance().setSinaDalmeTo(true);
        AppConfig.getInstance().setSinaDalmeToFlag(1);
        message("{\"type\":\"5\",\"networkID\":\"sina\"}");

        // Type 5 sets the flag to 2 and posts one notification with the sync_weibo_overtime title.
        waitFor(() -> AppConfig.getInstance().getSinaDalmeToFlag() == 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals(app.getString(R.string.sync_weibo_overtime),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // The linked state is cleared as well.
        assertEquals(false, AppConfig.getInstance().getSinaDalmeTo());
    }

    /**
     * A null cursor counts as zero rows, and try-with-resources closes the cursor only when one is
     * returned.
     */
    private int count(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
