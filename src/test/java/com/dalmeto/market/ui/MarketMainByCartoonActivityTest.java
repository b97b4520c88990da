/*
 * Opens the cartoon market main screen from a plain intent with no extras. It checks that the
 * gallery is visible and still empty just after creation, and that the back button finishes the
 * activity.
 */
package com.dalmeto.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.market.util.MarketGarllery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketMainByCartoonActivityTest {

    @Test
    public void opensFromAnIntentWithItsLayoutAndBackCloses() throws Exception {
        // Both set-up calls come before the activity is built, so it starts against the stub
        // backend and the prepared device.
        TestEnv.backend();
        TestEnv.device();
        MarketMainByCartoonActivity market = Robolectric.buildActivity(MarketMainByCartoonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarketMainByCartoonActivity.class)).setup().get();

        MarketGarllery gallery = market.findViewById(R.id.cm_garllery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The count is read right after setup() with no wait, so it checks the gallery's state
        // before any asynchronous load.
        assertEquals(0, gallery.getAdapter().getCount());
        market.findViewById(R.id.cm_back).performClick();
        assertTrue(market.isFinishing());
    }
}
