/*
 * Checks the profile settings screen against a backend profile that setUp seeds with a nickname,
 * sex, signature and one history show. The first test waits for the fields and the history gallery
 * to load. It then edits and saves, checks the backend profile and the success toast, and reopens
 * the screen to confirm the saved values. The second test shows that a nickname of only spaces is
 * refused with a toast and sends no update request.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.util.common.ImageGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingActivityTest {

    /**
     * This is the backend's own profile object, read after a save to see what the app actually
     * sent.
     */
    private ProfileRoutes.Profile profile;

    @Before
    public void setUp() throws Exception {
        Home.signedIn();
        // The only history show has content code H1001, which the gallery should list and whose
        // package it should fetch.
        profile = Home.history(new ProfileRoutes.Show("2", "1", "H1001"));
        profile.nickname = "Ann";
        // Sex "2" should appear as the women radio button being checked.
        profile.sex = "2";
        profile.signature = "Call me";
    }

    @Test
    public void theProfileLoadsItsEditsSaveAndTheHistoryGalleryFills() {
        ActivityController<PersonalSettingActivity> controller =
                Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        PersonalSettingActivity screen = controller.get();
        // The profile arrives asynchronously, so the nickname is awaited before the other fields
        // are read.
        waitFor(() -> "Ann".equals(text(screen, R.id.nickNameEdt)));
        assertEquals("Call me", text(screen, R.id.signEdt));
        assertEquals(Home.PHONE, text(screen, R.id.phoneNumTxt));
        assertTrue(((RadioButton) screen.findViewById(R.id.womenRadioBut)).isChecked());
        ImageGallery gallery = screen.findViewById(R.id.profileImgGrllery);
        // The adapter exists only after the history query returns; its private mPathList is read
        // by reflection, and its first entry must carry the show's code.
        waitFor(() -> gallery.getAdapter() != null
                && "H1001".equals(((List<ProfileImg>) Home.get(gallery.getAdapter(), "mPathList")).get(0).getPhotoUrl()));
        assertTrue(Home.requests().contains("POST DSMMessage/queryCallerHistoryImage.action"));
        assertTrue(Home.requests().contains("GET packages/H1001.zip"));

        ((EditText) screen.findViewById(R.id.nickNameEdt)).setText("  Bob\n");
        ((EditText) screen.findViewById(R.id.signEdt)).setText("Hello");
        // The secrecy choice is saved as sex "0".
        screen.findViewById(R.id.secrecyRadioBut).performClick();
        screen.findViewById(R.id.okBut).performClick();
        waitFor(() -> "Bob".equals(profile.nickname));
        assertEquals("Hello", profile.signature);
        assertEquals("0", profile.sex);
        // The success toast uses a custom view, so its text is read from the toast_text view
        // instead of through getTextOfLatestToast.
        waitFor(() -> ShadowToast.getLatestToast() != null && screen.getString(R.string.per_set_success)
                .equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString()));
        controller.pause().stop().destroy();

        // A new screen must load the saved values again from the backend, which shows the save
        // outlasted the first screen.
        ActivityController<PersonalSettingActivity> again =
                Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        waitFor(() -> "Bob".equals(text(again.get(), R.id.nickNameEdt)));
        assertTrue(((RadioButton) again.get().findViewById(R.id.secrecyRadioBut)).isChecked());
        again.pause().stop().destroy();
    }

    @Test
    public void aBlankNicknameIsRefused() {
        ActivityController<PersonalSettingActivity> controller =
                Robolectric.buildActivity(PersonalSettingActivity.class).setup();
        PersonalSettingActivity screen = controller.get();
        waitFor(() -> "Ann".equals(text(screen, R.id.nickNameEdt)));
        ((EditText) screen.findViewById(R.id.nickNameEdt)).setText("   ");
        screen.findViewById(R.id.okBut).performClick();

        assertEquals(screen.getString(R.string.nickname_notnull), ShadowToast.getTextOfLatestToast());
        // There is no update request and the backend nickname is unchanged, so the refusal happens
        // before any network call.
        assertFalse(Home.requests().contains("POST DSMMessage/getUpdateUserInfo.action"));
        assertEquals("Ann", profile.nickname);
        controller.pause().stop().destroy();
    }

    /**
     * This works for any TextView, including the EditText fields.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
