/*
 * Opens MagicShowActivity as the market would, with a MagicInfo for built-in magic M01 as the info
 * extra. It checks the preview's web view and its send button against the stub backend. A
 * successful send shows up as a toast, the activity finishing, and one message in the friend's
 * inbox. A send to an empty friend id is refused and reported by a different toast.
 */
package com.dalmeto.magic.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.magic.model.MagicInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class MagicShowActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = onWifi();
        // Every preview in these tests is sent as u3101.
        signIn("u3101");
    }

    /** The preview as the magic market opens it for a built-in magic and a friend. */
    private MagicShowActivity open(String friendId) {
        Friend friend = new Friend();
        friend.setUserId(friendId);
        MagicInfo info = FriendShapeLogic.getMagicInfo(friend);
        info.setCode("M01");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MagicShowActivity.class);
        in.putExtra("info", info);
        return Robolectric.buildActivity(MagicShowActivity.class, in).setup().get();
    }

    @Test
    public void playsTheMagicAndSendsItToTheFriend() throws Exception {
        MagicShowActivity show = open("u3102");
        WebView web = show.findViewById(R.id.mWebView);
        assertEquals("file:///android_asset/magic/M01/play.lph", shadowOf(web).getLastLoadedUrl());

        // The send result arrives asynchronously, so the toast is awaited.
        show.findViewById(R.id.mSend).performClick();
        waitFor(() -> "Magic sent".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(show.isFinishing());
        List<String> waiting = backend.market.inbox.get("u3102");
        assertEquals(1, waiting.size());
        // The stored message names the sender before an @ and carries the code as 2M01.
        assertTrue(waiting.get(0).contains("from=\"u3101@") && waiting.get(0).contains("<code>2M01</code>"));
    }

    @Test
    public void aMagicTheServerRefusesSaysSo() throws Exception {
        // An empty friend id makes the server refuse the send.
        open("").findViewById(R.id.mSend).performClick();
        waitFor(() -> "The magic could not be sent".equals(ShadowToast.getTextOfLatestToast()));
    }
}
