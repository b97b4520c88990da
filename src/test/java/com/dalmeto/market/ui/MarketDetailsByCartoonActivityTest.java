/*
 * Tests the cartoon details screen for item M11. It loads the item's name, text and two images.
 * Its set button fetches the packages and the big image, sets the show and opens the cartoon home.
 * The button beside it fetches the big image and opens the big-image details screen. The refusal
 * test matches the big-image screen's: an empty sign-in fails the first set, and a second press
 * sends the request again. setUp waits for the button bar before any test clicks into it.
 */
package com.dalmeto.market.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.count;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class MarketDetailsByCartoonActivityTest {

    private Backend backend;
    private MarketDetailsByCartoonActivity details;

    @Before
    public void setUp() throws Exception {
        backend = onWifi();
        signIn("u2001");
        // As the market opens it for a cartoon item.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MarketDetailsByCartoonActivity.class);
        in.putExtra("contentCode", "M11");
        details = Robolectric.buildActivity(MarketDetailsByCartoonActivity.class, in).setup().get();
        // The button bar becomes visible only when the details have loaded. Every test clicks
        // inside it, so this wait keeps the clicks from landing on a screen that is not ready.
        waitFor(() -> details.findViewById(R.id.bm_linelay).getVisibility() == View.VISIBLE);
    }

    /**
     * Returns 0 while the view holds anything other than a BitmapDrawable, for example before
     * loading ends, so a polling wait can call it without a ClassCastException.
     */
    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void setAsMyShowFetchesThePackagesAndTheBigImageThenSetsItAndGoesToTheCartoonHome() throws Exception {
        assertEquals("Orange cat", ((TextView) details.findViewById(R.id.cm_detailname)).getText().toString());
        assertEquals("An orange cat that waves when touched", ((TextView) details.findViewById(R.id.cm_detailtext)).getText().toString());
        // Both widths must match, 48 for the top image and 60 for the screenshot, so both
        // downloads have finished before the set button is pressed.
        waitFor(() -> width(details.findViewById(R.id.cm_top)) == 48 && width(details.findViewById(R.id.cm_screenshot)) == 60);

        details.findViewById(R.id.bm_setAsImgBut).performClick();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);

        assertEquals(CartoonPersonalMainActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Your show is set", ShadowToast.getTextOfLatestToast());
        assertEquals("M11", backend.profiles.profile("u2001").current().photo);
        // Setting a cartoon as the show also switches on cartoon style in AppConfig.
        assertTrue(AppConfig.getInstance().getEnableCartoonStyle());
        // The big image is saved as M11.lp, the same file the big-image screen's test prepares by
        // hand.
        assertTrue(new File(SystemStorage.getBigImagePath() + "M11.lp").isFile());
        waitFor(() -> new File(SystemStorage.getResourceRootPath() + "M11/cartoon.xml").isFile()
                && new File(SystemStorage.getResourceRootPath() + "M11/telshow/telshow.xml").isFile());
    }

    @Test
    public void detailsFetchTheBigImageAndOpenItsScreen() throws Exception {
        clickDetails();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);

        Intent big = shadowOf(details).getNextStartedActivity();
        assertEquals(MarketDetailsActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("M11", big.getStringExtra("contentCode"));
        assertTrue(new File(SystemStorage.getBigImagePath() + "M11.lp").isFile());
    }

    @Test
    public void aRefusedSetSaysSoAndCanBeTriedAgain() throws Exception {
        signIn("");
        // Counted after the empty sign-in and before the first click, so asked + 2 below means
        // each click sent one request.
        long asked = count(backend, "DSMMessage/updateCallerShow.action");
        details.findViewById(R.id.bm_setAsImgBut).performClick();
        waitFor(() -> "Your show could not be set".equals(ShadowToast.getTextOfLatestToast()));

        // Once the refusal has been shown, the latest dialog is no longer showing, so the button
        // can be pressed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        details.findViewById(R.id.bm_setAsImgBut).performClick();
        waitFor(() -> count(backend, "DSMMessage/updateCallerShow.action") == asked + 2);
        // The telshow package is fetched even when the first set was refused.
        waitFor(() -> new File(SystemStorage.getResourceRootPath() + "M11/telshow/telshow.xml").isFile());
    }

    /**
     * The details button is found as the child right after the set button in the bar, so it
     * depends on those two staying next to each other in the layout.
     */
    private void clickDetails() throws Exception {
        ViewGroup bar = details.findViewById(R.id.bm_linelay);
        // indexOfChild + 1 selects the details button; if the set button were the last child,
        // getChildAt would return null and the click would throw.
        bar.getChildAt(bar.indexOfChild(details.findViewById(R.id.bm_setAsImgBut)) + 1).performClick();
    }
}
