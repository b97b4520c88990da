/*
 * Covers a received magic end to end. Senders post M01 magics through MagicHttpRequest into the
 * stub backend's inbox. A type-2 push broadcast makes the app fetch them into MagicManager.msgList
 * and post a notification, whose intent opens MagicReceiveActivity. The screen is stepped through
 * with Next until every message has played, and its reply and home buttons are checked by the
 * activities they start. A signed-out fetch must leave both the list and the notification empty.
 */
package com.dalmeto.magic.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.settle;
import static com.dalmeto.market.MarketRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.magic.logic.MagicManager;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.server.MagicHttpRequest;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.huawei.android.pushagent.utils.PushConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class MagicReceiveActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Fresh backend and a device on Wi-Fi for each test.
        backend = onWifi();
        // The received queue and the notification manager are kept for the life of the process.
        MagicManager.msgList.clear();
        ReflectionHelpers.setStaticField(MagicManager.class, "manager", null);
    }

    /** A friend sends a built-in magic to a user, as the magic preview's send does. */
    private void send(String from, String nickName, String to) throws Exception {
        // The sender must be signed in, because the message goes out as the current user.
        signIn(from);
        Friend friend = new Friend();
        friend.setUserId(to);
        // getMagicInfo builds the magic info for the recipient from the Friend, and the sender's
        // nickname and code M01 are set on top.
        MagicInfo info = FriendShapeLogic.getMagicInfo(friend);
        info.setNickName(nickName);
        info.setCode("M01");
        MagicHttpRequest.sendMagicMessage(info);
    }

    /** The push of type 2, as the push agent hands it to the app. */
    private static void push() {
        Intent push = new Intent(PushConst.ACTION.ACTION_PUSH_MESSAGE);
        // The payload goes in as bytes under the push-broadcast key, with type 2 in its JSON.
        push.putExtra(PushConst.KEY_TYPE.PUSH_BROADCAST_MESSAGE, "{\"type\":\"2\"}".getBytes());
        RuntimeEnvironment.getApplication().sendBroadcast(push);
    }

    @Test
    public void aPushFetchesTheMagicsByFivesAndTheScreenPlaysThemRepliesAndGoesHome() throws Exception {
        // Five magics from Bob (u3201) to u3202. The inbox wait makes sure they landed before Cid
        // (u3203) signs in to send the sixth.
        for (int i = 0; i < 5; i++) {
            send("u3201", "Bob", "u3202");
        }
        waitFor(() -> backend.market.inbox.containsKey("u3202") && backend.market.inbox.get("u3202").size() == 5);
        send("u3203", "Cid", "u3202");
        waitFor(() -> backend.market.inbox.get("u3202").size() == 6);
        // The recipient signs in only now, so the push fetches on u3202's behalf.
        signIn("u3202");

        push();
        // All six reach the list, and the backend inbox for u3202 ends up empty.
        waitFor(() -> MagicManager.msgList.size() == 6);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification note = shadowOf(nm).getNotification(MagicManager.NOTIFY_ID);
        assertTrue(shadowOf(note).getContentText().toString().startsWith("您收到好友"));
        assertEquals(0, backend.market.inbox.get("u3202").size());

        Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
        // Builds the screen from the notification's saved intent, as a tap would.
        MagicReceiveActivity receive = Robolectric.buildActivity(MagicReceiveActivity.class, tapped).setup().get();
        TextView nick = receive.findViewById(R.id.tvNickName);
        List<String> played = new ArrayList<String>();
        played.add(nick.getText().toString());
        assertEquals("file:///android_asset/magic/M01/play.lph",
                shadowOf((WebView) receive.findViewById(R.id.mwebView)).getLastLoadedUrl());
        // Six messages need five Next clicks. Each nickname is recorded so every message is seen
        // once.
        for (int i = 0; i < 5; i++) {
            receive.findViewById(R.id.btnNext).performClick();
            played.add(nick.getText().toString());
        }
        // Sorted because the test fixes only the set, five from Bob and one from Cid, not the play
        // order.
        Collections.sort(played);
        assertEquals(Arrays.asList("Bob", "Bob", "Bob", "Bob", "Bob", "Cid"), played);
        // After the last message, Next is hidden and the notification has been cancelled.
        assertEquals(View.GONE, receive.findViewById(R.id.btnNext).getVisibility());
        assertNull(shadowOf(nm).getNotification(MagicManager.NOTIFY_ID));

        receive.findViewById(R.id.mMessage).performClick();
        Intent reply = shadowOf(receive).getNextStartedActivity();
        assertEquals(MagicMarketActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("magic", reply.getStringExtra("magic"));
        MagicInfo back = (MagicInfo) reply.getSerializableExtra("mFriend");
        // The reply goes from the signed-in u3202 to the sender of the message on screen: u3203 if
        // it shows Cid, otherwise u3201.
        assertEquals("Cid".contentEquals(nick.getText()) ? "u3203" : "u3201", back.getToUid());
        assertEquals("u3202", back.getFromUid());
        // The home button opens the personal index screen.
        receive.findViewById(R.id.mGoing).performClick();
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(receive).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedFetchQueuesNothing() throws Exception {
        // Signed out, the fetch request is refused by the backend.
        signIn("");
        long asked = backend.requests().size();
        push();
        // Waits for exactly one fetch request, then lets 200 ms pass so any late handling would
        // show up.
        waitFor(() -> backend.requests().size() == asked + 1);
        settle(200);

        assertEquals(0, MagicManager.msgList.size());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(MagicManager.NOTIFY_ID));
    }
}
