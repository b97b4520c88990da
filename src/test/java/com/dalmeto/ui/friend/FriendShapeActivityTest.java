/*
 * Drives a cartoon friend's show page. The still picture loads on its own, but the animation
 * downloads only after a touch and a yes to the mobile-network question. The setUp device uses the
 * mobile network type, which is why the touch leads to that question. The second test stores Ann
 * with a contact flag before the list tap. It then checks that the detail intent carries the flag
 * along with her phone number, and that the magic page receives her id.
 */
package com.dalmeto.ui.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** C2: a cartoon friend's show page, opened from the friends list. */
@RunWith(RobolectricTestRunner.class)
public class FriendShapeActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FriendFixture.device(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void aCartoonFriendShowsTheStillThenDownloadsTheAnimationAndItsButtonsCall() throws Exception {
        Intent tap = FriendFixture.tapFriend(app, "Ann", FriendShapeActivity.class);

        FriendShapeActivity page = Robolectric.buildActivity(FriendShapeActivity.class, tap).setup().get();
        assertEquals("Ann", ((TextView) page.findViewById(R.id.friendshape_centertx)).getText().toString());
        File still = new File(SystemStorage.getBigImagePath() + "F200.lp");
        // The test waits for a non-zero length rather than for the file to exist, so an empty file
        // does not pass.
        waitFor(() -> still.length() > 0);

        // A single touch on the image starts the animation request, and off Wi-Fi the page asks
        // first.
        touch(page);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Download this friend's animation over the mobile network?",
                ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        ask.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> "Download finished".equals(ShadowToast.getTextOfLatestToast()));
        // Answering OK also turns mobile network use on in AppConfig.
        assertEquals(1, AppConfig.getInstance().getEnableMobileNet());
        assertTrue(new File(SystemStorage.getResourceRootPath() + "F200/cartoon.xml").isFile());
        // After the download, the bottom animation bar holds exactly one entry.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.buttom_ainmation)).getChildCount());

        page.findViewById(R.id.b_friendshape_call).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        // The call button dials directly, using ACTION_CALL with Ann's number as a tel: address.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + FriendFixture.ANN_PHONE, call.getDataString());
    }

    @Test
    public void detailAndMagicOpenWithTheFriendAsTheListHadIt() throws Exception {
        FriendFixture.fillFriends(app);
        // Ann is also in the address book the app uploaded
        Friend ann = FriendLogic.getFriendByPhoneNum(app, FriendFixture.ANN_PHONE);
        // Only the contact_sync column is updated with contactAdded 1; the list that tapFriend
        // builds then reads it from storage.
        ann.setContactAdded(1);
        new FriendProviderOperation(app).update(java.util.Collections.singletonList(ann), new String[] { "contact_sync" });
        Intent tap = FriendFixture.tapFriend(app, "Ann", FriendShapeActivity.class);
        FriendShapeActivity page = Robolectric.buildActivity(FriendShapeActivity.class, tap).setup().get();

        page.findViewById(R.id.friendshape_rightbtn).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        // the buttons stay locked for a second after a click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewById(R.id.bm_friendshape_magic).performClick();
        Intent magic = shadowOf(page).getNextStartedActivity();

        assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(FriendFixture.ANN_PHONE, detail.getStringExtra("phone_number"));
        // A missing extra would return the default 0, so the value 1 shows the flag was passed on.
        assertEquals(1, detail.getIntExtra("contact_sync", 0));
        assertEquals(MagicMarketActivity.class.getName(), magic.getComponent().getClassName());
        assertEquals(FriendFixture.ANN, magic.getStringExtra("user_id"));
    }

    private static void touch(FriendShapeActivity page) {
        // The down time equals the event time: a single ACTION_DOWN at (50, 50) is dispatched,
        // with no up event after it.
        long now = SystemClock.uptimeMillis();
        page.findViewById(R.id.friendshape_imageview)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }
}
