/*
 * Robolectric tests of the ad screen. The screen loads the address it gets in its intent. It
 * answers calls from the page's script through the object the page knows as "ddshowaction", and it
 * finishes on its close button, or on back once its web history has no earlier page. setUp stores
 * an ad page in the stub backend and keeps the address it is served from. open passes that address
 * to the screen, and js calls the bridge by reflection the way the page's script would.
 */
package com.dalmeto.personal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {

    private Backend backend;
    private String page;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        TestEnv.device();
        // put returns the address the page is served from; the first test expects the WebView to
        // have loaded exactly this address.
        page = backend.packages.put("ad/offer.html", "<html><body><a href=\"javascript:ddshowaction.call('10086')\">Call us</a></body></html>"
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theAdLoadsDialsADigitNumberAndCloses() throws Exception {
        AdvertisementActivity ad = open();
        WebView web = ad.findViewById(R.id.mADWebView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // A call with digits only starts an ACTION_CALL to "tel:" plus the number. The "10086#1"
        // call below starts nothing, so the next-started check then reads null.
        js(web, "call", "10086");
        Intent dial = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        js(web, "call", "10086#1");
        assertNull(shadowOf(ad).getNextStartedActivity());

        ad.findViewById(R.id.ad_close_btn).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void backReturnsToTheEarlierPageBeforeItCloses() throws Exception {
        AdvertisementActivity ad = open();
        WebView web = ad.findViewById(R.id.mADWebView);
        // The "0" load resolves the page name against the ad's folder on the backend:
        // backend.url() + "ad/" + "terms.html".
        js(web, "loadurl", "terms.html", "0");
        assertEquals(backend.url() + "ad/terms.html", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView keeps no history of its own loads, so both pages are pushed. With two
        // entries the first back press has an earlier page to go to; the second press has none,
        // and the screen finishes.
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());

        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ad.isFinishing());
        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ad.isFinishing());
    }

    /** Started as the business show's touch action starts it, with the ad's address. */
    private AdvertisementActivity open() {
        Intent intent = new Intent().putExtra("ad_url", page);
        return Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
    }

    /** The page's script calling the ddshowaction object. */
    private static void js(WebView web, String name, String... args) throws Exception {
        // The bridge is looked up under the same name the page's script uses.
        Object bridge = shadowOf(web).getJavascriptInterface("ddshowaction");
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge parameter is taken to be a String, so getMethod looks for a public method
        // with args.length String parameters.
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // Calling a public method through reflection still fails when its class is not public;
        // setAccessible lifts that check.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }
}
