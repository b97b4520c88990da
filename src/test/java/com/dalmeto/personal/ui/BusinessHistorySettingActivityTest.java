/*
 * Tests the screen for one history item. It is opened from an intent carrying a content code, a
 * cartoon style flag and a type. It plays the item, and its buttons either set the item as the
 * current show or delete it. Each test signs in against the stub backend and seeds two history
 * items of type "2", H1001 and H2001. It then checks which screen comes next and what changed in
 * the stub profile, the saved user preferences, the app config and the backend's request log. The
 * controller is taken through to destroyed at the end, so the screen does not outlive its test.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmeto.R;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class BusinessHistorySettingActivityTest {

    private Backend backend;
    private ProfileRoutes.Profile profile;

    @Before
    public void setUp() throws Exception {
        backend = Home.signedIn();
        // The profile object is the backend's live record, so the tests below read the current
        // show and the history size straight from it after the screen has acted.
        profile = Home.history(new ProfileRoutes.Show("2", "1", "H1001"), new ProfileRoutes.Show("2", "2", "H2001"));
    }

    @Test
    public void aBusinessItemOpensFromItsIntentAndIsSetAsTheBusinessShow() throws Exception {
        Home.installed("H1001");
        // the app is in cartoon style, and an earlier update has cleared the one-shot show-type flag
        AppConfig.getInstance().setEnableCartoonStyle(true);
        ParsonalUtil.setUpdateShowType(false);
        // The style flag false marks H1001 as a business item, so the business animation plays and
        // the bottom bar shows.
        ActivityController<BusinessHistorySettingActivity> controller = open("H1001", false);
        BusinessHistorySettingActivity screen = controller.get();
        assertNotNull(Home.get(screen, "mBusinessAnim"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bh_bottom).getVisibility());

        screen.findViewById(R.id.bh_setr).performClick();
        // The next screen only starts after backend work completes, so the test polls for it
        // instead of reading it at once.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("H1001", profile.current().photo);
        assertEquals("1", profile.current().subType);
        assertEquals("H1001", Home.user().getString("contentId", ""));
        // Setting a business item turns cartoon style off, even though it was on before.
        assertFalse(AppConfig.getInstance().getEnableCartoonStyle());
        controller.pause().stop().destroy();
    }

    @Test
    public void aCartoonItemIsSetThroughTheProfileAndFriendsAreTold() throws Exception {
        Home.installed("H2001");
        ActivityController<BusinessHistorySettingActivity> controller = open("H2001", true);
        BusinessHistorySettingActivity screen = controller.get();
        // Opened as a cartoon item, the screen's layout holds three children.
        assertEquals(3, ((LinearLayout) screen.findViewById(R.id.FrameLayout02)).getChildCount());

        screen.findViewById(R.id.bh_setr).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(CartoonPersonalMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A cartoon item is set by posting the user info update to the backend.
        assertTrue(Home.requests().contains("POST DSMMessage/getUpdateUserInfo.action"));
        assertEquals("H2001", Home.user().getString("contentCode", ""));
        assertTrue(AppConfig.getInstance().getEnableCartoonStyle());
        // The presence notice has the form "<uid> <type> <code>", here with type "2" and code
        // H2001.
        waitFor(() -> backend.presence.notices.contains(Home.UID + " 2 H2001"));
        // After the set, the item's companion "_tel" package is fetched as well.
        waitFor(() -> Home.requests().contains("GET packages/H2001_tel.zip"));
        controller.pause().stop().destroy();
    }

    @Test
    public void anItemIsDeletedAndTheProfileOpens() throws Exception {
        Home.installed("H1001");
        ActivityController<BusinessHistorySettingActivity> controller = open("H1001", false);
        BusinessHistorySettingActivity screen = controller.get();
        screen.findViewById(R.id.bh_deletr).performClick();

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PersonalSettingActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen is told about the deletion through the "isDel" extra. H1001 leaves
        // the history, and the remaining H2001 becomes current.
        assertTrue(next.getBooleanExtra("isDel", false));
        assertEquals(1, profile.history.size());
        assertEquals("H2001", profile.current().photo);
        controller.pause().stop().destroy();
    }

    @Test
    public void aPackageTheStoreNoLongerHasEndsTheProgressWithAMessage() throws Exception {
        // H1009 is not on the device and the store no longer offers it, so its download fails
        ActivityController<BusinessHistorySettingActivity> controller = open("H1009", false);
        // The failure ends in a "Download failed" toast. The progress dialog still exists but is
        // no longer showing, and the trade request was posted before the download was tried.
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Home.requests().contains("POST DSMMessage/createTrade.action"));
        controller.pause().stop().destroy();
    }

    /** Nothing in the app starts this screen; it opens from an intent with the extras it reads. */
    private static ActivityController<BusinessHistorySettingActivity> open(String code, boolean cartoon) {
        // "isCurrent" false and type "2" are the extras every test here opens with; only the code
        // and the style differ.
        Intent intent = new Intent(Home.app(), BusinessHistorySettingActivity.class).putExtra("contentcode", code)
                .putExtra("style", cartoon).putExtra("isCurrent", false).putExtra("type", "2");
        return Robolectric.buildActivity(BusinessHistorySettingActivity.class, intent).setup();
    }
}
