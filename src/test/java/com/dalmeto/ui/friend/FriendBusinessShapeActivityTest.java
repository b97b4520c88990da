/*
 * Drives a business friend's show page through Robolectric, starting from the friend-list tap that
 * FriendFixture builds and going through the page's network checks, its download and its buttons.
 * Each test starts from a device set up with the mobile network type. The first test switches to
 * Wi-Fi before the activity is built, so it expects no question. The second test stays on mobile
 * and answers both prompts with yes. Both tests wait for the same end state: the shape layout
 * hidden and exactly two refresh broadcasts counted by refreshes().
 */
package com.dalmeto.ui.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** C2: a business friend's show page, opened from the friends list. */
@RunWith(RobolectricTestRunner.class)
public class FriendBusinessShapeActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FriendFixture.device(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void aBusinessFriendsShowDownloadsOnWifiAndPlaysAndItsButtonsCallOpenDetailAndMagic() throws Exception {
        Intent tap = FriendFixture.tapFriend(app, "Bob", FriendBusinessShapeActivity.class);
        // The switch comes after the tap intent is built but before the activity is created, so
        // the page sees Wi-Fi when it first opens.
        TestEnv.network(ConnectivityManager.TYPE_WIFI);

        FriendBusinessShapeActivity page = Robolectric.buildActivity(FriendBusinessShapeActivity.class, tap).setup().get();
        assertEquals("Bob", ((TextView) page.findViewById(R.id.b_friendshape_centertx)).getText().toString());
        // The download finishes asynchronously, so the test polls until the placeholder layout is
        // gone and both refresh broadcasts have been sent, and only then checks the file and the
        // surface.
        waitFor(() -> page.findViewById(R.id.bm_friendshape_shapelayout).getVisibility() == View.GONE && refreshes() == 2);
        assertTrue(new File(SystemStorage.getResourceRootPath() + "F100/gif.xml").isFile());
        assertEquals(View.VISIBLE, page.findViewById(R.id.b_friendshape_surfaceview).getVisibility());

        page.findViewById(R.id.b_friendshape_call).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        // Drains the main-thread tasks queued by the call click before the next button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.b_friendshape_rightbtn).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.bm_friendshape_magic).performClick();
        // The magic button starts its page for a result, so its intent is taken from the
        // for-result queue rather than from getNextStartedActivity.
        Intent magic = shadowOf(page).getNextStartedActivityForResult().intent;

        assertEquals("tel:" + FriendFixture.BOB_PHONE, call.getDataString());
        assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(MagicMarketActivity.class.getName(), magic.getComponent().getClassName());
        assertEquals(FriendFixture.BOB, magic.getStringExtra("user_id"));
    }

    @Test
    public void offWifiItAsksBeforeDownloadingAndForTheMobileNetwork() throws Exception {
        Intent tap = FriendFixture.tapFriend(app, "Bob", FriendBusinessShapeActivity.class);
        FriendBusinessShapeActivity page = Robolectric.buildActivity(FriendBusinessShapeActivity.class, tap).setup().get();

        // Off Wi-Fi the page first shows its own dialog; only after that dialog's OK does the
        // platform AlertDialog about the mobile network appear, so the two are read in that order.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Download your friends' shows when not on Wi-Fi?",
                ((TextView) ask.findViewById(R.id.mydialog_message)).getText().toString());
        ask.findViewById(R.id.mydialog_ok).performClick();
        AlertDialog mobile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use the mobile network to download?", shadowOf(mobile).getMessage().toString());
        mobile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> page.findViewById(R.id.bm_friendshape_shapelayout).getVisibility() == View.GONE && refreshes() == 2);
        // Both yes answers are stored: the first as the isAllowall preference in fb_settings, the
        // second as mobile network enabled in AppConfig.
        assertTrue(app.getSharedPreferences("fb_settings", 0).getBoolean("isAllowall", false));
        assertEquals(1, AppConfig.getInstance().getEnableMobileNet());
    }

    /** Friend refreshes sent: the download's two results (finished, resource checked) each send one. */
    private long refreshes() {
        // The shadow application keeps every broadcast sent during the test, so this count only
        // grows, and a value of 2 means both results have arrived.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.dalmeto.friend.refresh".equals(i.getAction())).count();
    }
}
