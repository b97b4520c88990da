/*
 * Tests the profile screen. It loads the nickname and sex from the stub profile and shows the head
 * picture of the installed package H1001. Saving an edited nickname writes it back to the profile,
 * and then the screen finishes.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class BusinessPersonalSettingActivityTest {

    @Test
    public void theProfileOpensFromItsIntentShowsTheHeadAndSaves() throws Exception {
        Home.signedIn();
        ProfileRoutes.Profile profile = Home.history(new ProfileRoutes.Show("2", "1", "H1001"));
        // Sex "1" is the value the man radio button shows as checked.
        profile.nickname = "Ann";
        profile.sex = "1";
        Home.installed("H1001");
        ActivityController<BusinessPersonalSettingActivity> controller =
                Robolectric.buildActivity(BusinessPersonalSettingActivity.class).setup();
        BusinessPersonalSettingActivity screen = controller.get();

        // The profile is loaded after the screen starts, so the test polls for the nickname.
        waitFor(() -> "Ann".equals(((TextView) screen.findViewById(R.id.nickNameEdt)).getText().toString()));
        assertTrue(((RadioButton) screen.findViewById(R.id.manRadioBut)).isChecked());
        assertTrue(screen.findViewById(R.id.headPortraitImv).getBackground() instanceof BitmapDrawable);
        ((EditText) screen.findViewById(R.id.nickNameEdt)).setText("Ann Lee");
        screen.findViewById(R.id.onBut).performClick();
        // The save reaches the backend before the screen finishes, so both are polled in this
        // order.
        waitFor(() -> "Ann Lee".equals(profile.nickname));
        waitFor(screen::isFinishing);
        // Sex was not edited, so it is sent back unchanged.
        assertEquals("1", profile.sex);
        controller.pause().stop().destroy();
    }
}
