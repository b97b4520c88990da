/*
 * Exercises the page that shows the user's own history items, each item in a pager fragment,
 * opened the way the profile opens it. setUp signs in through Home and gives the stub profile two
 * items, H2001 and H1001. history() opens PersonalSettingActivity, waits until its gallery holds
 * both items, taps position 0 and returns the intent that tap started. Tests find a fragment by
 * its content code with page(). They read results back from the stub profile, the app config and
 * the stored user, and each test ends by destroying its controller.
 */
package com.dalmeto.ui.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.personal.ui.Home;
import com.dalmeto.personal.ui.PersonalSettingActivity;
import com.dalmeto.personal.util.common.ImageGallery;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.widget.MineViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Backend;
import stubs.ProfileRoutes;

/**
 * Covers setting a history item as current, deleting one with and without network, and retrying
 * after a failed set.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryShapeActivityTest {

    private Backend backend;
    private ProfileRoutes.Profile profile;

    @Before
    public void setUp() throws Exception {
        backend = Home.signedIn();
        profile = Home.history(new ProfileRoutes.Show("2", "2", "H2001"), new ProfileRoutes.Show("2", "1", "H1001"));
    }

    @Test
    public void eachHistoryItemHasAPageAndAnOlderOneIsSetAsCurrent() {
        ActivityController<HistoryShapeActivity> controller = Robolectric.buildActivity(HistoryShapeActivity.class, history()).setup();
        HistoryShapeActivity history = controller.get();
        assertEquals(2, ((MineViewPager) history.findViewById(R.id.pager)).getAdapter().getCount());
        // The bottom bar is hidden on H1001's page and shown on H2001's.
        assertEquals(View.GONE, page(history, "H1001").getView().findViewById(R.id.bh_bottom).getVisibility());
        HistoryShapeActivity.ShapeFragment pet = page(history, "H2001");
        assertEquals(View.VISIBLE, pet.getView().findViewById(R.id.bh_bottom).getVisibility());

        pet.getView().findViewById(R.id.bh_setr).performClick();
        // Setting finishes asynchronously; peek waits without taking the intent, which the next
        // line then takes.
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(CartoonPersonalMainActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // After the set, the stub profile's current item and its sub type, the cartoon style flag
        // and the stored contentCode must all reflect H2001.
        assertEquals("H2001", profile.current().photo);
        assertEquals("2", profile.current().subType);
        assertTrue(AppConfig.getInstance().getEnableCartoonStyle());
        assertEquals("H2001", Home.user().getString("contentCode", ""));
        assertTrue(history.isFinishing());
        // The controller is destroyed after the checks, so the activity does not carry over into
        // the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutNetworkTheDeleteSaysSoThenAnOlderItemIsDeleted() {
        ActivityController<HistoryShapeActivity> controller = Robolectric.buildActivity(HistoryShapeActivity.class, history()).setup();
        HistoryShapeActivity history = controller.get();
        // The network type is set to -1, and the page is expected to treat that as no network: the
        // delete only shows no_net, and the stub history keeps both items.
        TestEnv.network(-1);
        page(history, "H2001").getView().findViewById(R.id.bh_deletr).performClick();
        waitFor(() -> history.getString(R.string.no_net).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, profile.history.size());

        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        page(history, "H2001").getView().findViewById(R.id.bh_deletr).performClick();

        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(PersonalSettingActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        // After the second delete one item remains, H1001 is current and the page has moved on to
        // the profile.
        assertEquals(1, profile.history.size());
        assertEquals("H1001", profile.current().photo);
        assertEquals(history.getString(R.string.friendlist_delete_success), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void whenSettingFailsTheProgressClosesAndTheUserCanTryAgain() {
        ActivityController<HistoryShapeActivity> controller = Robolectric.buildActivity(HistoryShapeActivity.class, history()).setup();
        HistoryShapeActivity history = controller.get();
        HistoryShapeActivity.ShapeFragment pet = page(history, "H2001");
        // Removing this user's phone from the stub backend makes the set request fail.
        backend.phones.remove(Home.UID);
        pet.getView().findViewById(R.id.bh_setr).performClick();

        waitFor(() -> history.getString(R.string.perimg_set_failture).equals(ShadowToast.getTextOfLatestToast()));
        // These fields are read by reflection. After the failure, the progress dialog field is
        // cleared and the request flag is reset, and that reset is what lets the second click
        // through.
        assertNull(Home.get(pet, "mDownDialog"));
        assertFalse(Home.<Boolean>get(pet, "mIsreq"));
        // With the phone restored, the same fragment's button works again.
        backend.phones.put(Home.UID, Home.PHONE);
        pet.getView().findViewById(R.id.bh_setr).performClick();
        waitFor(() -> "H2001".equals(profile.current().photo));
        controller.pause().stop().destroy();
    }

    /** Opens the profile, waits for its history gallery and taps the older item, as the user does. */
    private static Intent history() {
        ActivityController<PersonalSettingActivity> controller = Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        PersonalSettingActivity profile = controller.get();
        ImageGallery gallery = profile.findViewById(R.id.profileImgGrllery);
        // Waits until the adapter's mPathList, read by reflection, holds both items.
        waitFor(() -> gallery.getAdapter() != null
                && ((List<ProfileImg>) Home.get(gallery.getAdapter(), "mPathList")).size() == 2);
        // Clicks item 0 with a null view; the started intent must carry position 0.
        gallery.performItemClick(null, 0, 0);
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(0, open.getIntExtra("position", -1));
        // The profile activity is destroyed before the history page is built from its intent.
        controller.pause().stop().destroy();
        return open;
    }

    private static HistoryShapeActivity.ShapeFragment page(HistoryShapeActivity history, String code) {
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to ShapeFragment, so the pager's pages must be the only
            // fragments in the manager.
            if (code.equals(((HistoryShapeActivity.ShapeFragment) f).mContentCode)) {
                return (HistoryShapeActivity.ShapeFragment) f;
            }
        }
        // If no fragment has that code, the test fails with the code in the message.
        throw new AssertionError("no page for " + code);
    }
}
