/*
 * Tests the big-image details screen for content M11, which shows an image the previous screen
 * saved and offers to set the content as the user's show. setUp fetches that image from the stub
 * backend into the big-image folder and then opens the activity. The tests press the set button
 * and check the toast, the profile stored on the backend, the start of the cartoon home screen and
 * the package files fetched afterwards. When the server refuses, they check that the dialog closes
 * and that a second press reaches the server again.
 */
package com.dalmeto.market.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.count;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeto.R;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class MarketDetailsActivityTest {

    /**
     * The stub server returned by onWifi; the tests read its request counts and stored profiles.
     */
    private Backend backend;
    private MarketDetailsActivity big;

    @Before
    public void setUp() throws Exception {
        backend = onWifi();
        signIn("u2002");
        // The big image the cartoon details screen downloaded before opening this one.
        new File(SystemStorage.getBigImagePath()).mkdirs();
        try (InputStream in = new URL(backend.url() + "market/shot/M11_big.jpg").openStream()) {
            // Stored as "<content code>.lp"; the width assertion in the first test shows the
            // screen decodes this file for contentCode M11.
            Files.copy(in, new File(SystemStorage.getBigImagePath() + "M11.lp").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MarketDetailsActivity.class);
        in.putExtra("contentCode", "M11");
        big = Robolectric.buildActivity(MarketDetailsActivity.class, in).setup().get();
    }

    /**
     * The set button is found by position, as the second child of the image's parent, so a change
     * in the layout order would click a different view.
     */
    private void clickSet() throws Exception {
        ViewGroup root = (ViewGroup) big.findViewById(R.id.m_detailmap).getParent();
        root.getChildAt(1).performClick();
    }

    @Test
    public void showsTheBigImageAndSetsItAsMyShow() throws Exception {
        ImageView map = big.findViewById(R.id.m_detailmap);
        // A width of 120 shows that the ImageView holds the bitmap decoded from the file copied in
        // setUp.
        assertEquals(120, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());

        clickSet();
        // Setting the show is asynchronous. peek waits without consuming the intent, which
        // getNextStartedActivity then takes.
        waitFor(() -> shadowOf(big).peekNextStartedActivity() != null);

        Intent home = shadowOf(big).getNextStartedActivity();
        assertEquals(CartoonPersonalMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("M11", home.getStringExtra("contentCode"));
        assertEquals("Your show is set", ShadowToast.getTextOfLatestToast());
        assertEquals("M11", backend.profiles.profile("u2002").current().photo);
        // The package files keep arriving after the screen has changed, so they are awaited rather
        // than checked at once.
        waitFor(() -> new File(SystemStorage.getResourceRootPath() + "M11/cartoon.xml").isFile()
                && new File(SystemStorage.getResourceRootPath() + "M11/telshow/telshow.xml").isFile());
    }

    @Test
    public void aRefusedSetSaysSoAndCanBeTriedAgain() throws Exception {
        // An empty user id makes the set request fail, as the toast awaited below shows.
        signIn("");
        // The count is taken after the new sign-in and before any click, so asked + 2 means
        // exactly one updateCallerShow request per click.
        long asked = count(backend, "DSMMessage/updateCallerShow.action");
        clickSet();
        waitFor(() -> "Your show could not be set".equals(ShadowToast.getTextOfLatestToast()));

        // After a failure the latest dialog must be dismissed, leaving the screen ready for
        // another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        clickSet();
        waitFor(() -> count(backend, "DSMMessage/updateCallerShow.action") == asked + 2);
        // The telshow package is still fetched even though the first set was refused.
        waitFor(() -> new File(SystemStorage.getResourceRootPath() + "M11/telshow/telshow.xml").isFile());
    }
}
