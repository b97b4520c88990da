/*
 * Tests the business home screen, which plays the user's own show as named by "contentId" in the
 * user preferences. When that package is not on the device and a network is allowed, the screen
 * shows a loading toast, posts a trade and a download-URL request and fetches the zip. It then
 * plays the package through a BusinessAnim, whose touch areas open the ad page or the dialer. A
 * content id that names an uploaded picture is shown as a still image instead, and without a
 * usable network the default animation stays. The screen also starts the friend-update service,
 * and shows its recommend dialog and first-run help only once. surfaceCreated plays the part of
 * the device creating the show's surface, and up builds the touch releases the screen reacts to.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.personal.util.common.ImgButton;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.PackageRoutes;

@RunWith(RobolectricTestRunner.class)
public class BusinessPersonalIndexActivityTest {

    @Before
    public void setUp() throws Exception {
        Home.signedIn();
    }

    @Test
    public void missingOwnShowDownloadsThenPlaysAndItsTouchAreasOpenTheOfferOrDial() {
        // H1001 is named but never installed in this test, so the screen has to download it.
        Home.user().edit().putString("contentId", "H1001").commit();
        ActivityController<BusinessPersonalIndexActivity> controller =
                Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
        BusinessPersonalIndexActivity index = controller.get();

        assertEquals(index.getString(R.string.loading_message), ShadowToast.getTextOfLatestToast());
        // The friend-update service is started by its action and this app's package name, not by
        // its class.
        Intent friendUpdates = shadowOf(Home.app()).getNextStartedService();
        assertEquals("com.dalmeto.logic.updatefriend.UpdateFriendService", friendUpdates.getAction());
        assertEquals(index.getPackageName(), friendUpdates.getPackage());
        // Playing begins only after the download, so the test polls until the animation field is
        // set.
        waitFor(() -> Home.get(index, "mBusinessAnim") != null);
        assertTrue(Home.requests().contains("POST DSMMessage/createTrade.action"));
        assertTrue(Home.requests().contains("POST DSMMessage/getDownloadUrl.action"));
        assertTrue(Home.requests().contains("GET packages/H1001.zip"));
        BusinessAnim anim = Home.get(index, "mBusinessAnim");
        assertTrue(anim.isAnimPlay());
        // Once the package plays, no default animation is kept.
        assertNull(Home.get(index, "mDefaultAnim"));
        assertEquals(View.GONE, index.findViewById(R.id.changeImgLayout).getVisibility());

        // Touches are only checked after the animation has loaded its trigger data; before that,
        // the taps below could not be matched to an area.
        waitFor(() -> Home.get(anim, "mTriggerType") != null);
        // The tap at (100, 50) lands on the area that opens the package's offer page. The one at
        // (100, 400) lands on the area that opens the dialer with the package's number.
        index.onTouchEvent(up(100, 50));
        Intent offer = shadowOf(index).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("http://127.0.0.1/H1001/offer.html", offer.getStringExtra("ad_url"));
        index.onTouchEvent(up(100, 400));
        Intent dial = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000123456", dial.getDataString());
        controller.pause().stop().destroy();
    }

    @Test
    public void anUploadedPictureShowsAsAStill() throws Exception {
        // A content id with the upload servlet path names a stored picture. The file name after
        // '=' (U77.lp) is looked up under the tele show folder.
        Home.user().edit().putString("contentId", "DSMMessage/UGCPicServlet?fileUrl=U77.lp").commit();
        File still = new File(SystemStorage.getTeleShowPath(), "U77.lp");
        still.getParentFile().mkdirs();
        // A frame from the H1001 package sources stands in as the stored picture; the pixel check
        // below ties the shown bitmap to this file.
        Files.copy(new File(PackageRoutes.SOURCES, "H1001/image/0002.lp").toPath(), still.toPath());
        ActivityController<BusinessPersonalIndexActivity> controller =
                Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
        BusinessPersonalIndexActivity index = controller.get();

        ImageView picture = index.findViewById(R.id.changeImgLayout);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // While the still shows, the animation surface is hidden but keeps its place in the layout
        // (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, index.findViewById(R.id.busSurfaceView).getVisibility());
        assertEquals(0xFF43A047, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
        assertNull(Home.get(index, "mDefaultAnim"));
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutWifiOrMobilePermissionNothingDownloadsAndTheDefaultAnimationStays() {
        // With Wi-Fi off, the download is not started at all, so no trade request appears in the
        // log.
        TestEnv.wifi(false);
        Home.user().edit().putString("contentId", "H1001").commit();
        ActivityController<BusinessPersonalIndexActivity> controller =
                Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
        BusinessPersonalIndexActivity index = controller.get();

        assertNotNull(Home.get(index, "mDefaultAnim"));
        assertEquals(View.GONE, index.findViewById(R.id.changeImgLayout).getVisibility());
        assertFalse(Home.requests().contains("POST DSMMessage/createTrade.action"));
        controller.pause().stop().destroy();
    }

    @Test
    public void theRecommendDialogAndTheFirstRunHelpComeOnce() {
        // This config value at 1, together with a nickname, makes the first start show the
        // recommend dialog.
        AppConfig.getInstance().setUseDALMETONumber(1);
        Home.user().edit().putString("nickName", "Ann").commit();
        ActivityController<BusinessPersonalIndexActivity> first =
                Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
        Dialog recommend = ShadowDialog.getLatestDialog();
        assertTrue(recommend.isShowing());
        ImgButton sms = recommend.findViewById(R.id.notifyCameraBut);
        assertEquals(first.get().getString(R.string.share_notify_sms),
                ((TextView) sms.findViewById(R.id.butTextView)).getText().toString());
        // The SMS choice starts an ACTION_SENDTO whose body begins with the user's nickname, and
        // it closes the dialog.
        sms.performClick();
        Intent text = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertTrue(text.getStringExtra("sms_body").startsWith("Ann invites you"));
        assertFalse(recommend.isShowing());

        // The help popup appears only once the show's surface exists, so the surface is created
        // before the popup is looked for.
        surfaceCreated(first.get());
        PopupWindow help = Home.get(first.get(), "mHelpPopupWindow");
        assertTrue(help.isShowing());
        help.getContentView().findViewById(R.id.closeBut).performClick();
        assertFalse(help.isShowing());
        first.pause().stop().destroy();

        // On the second start no new dialog is shown, so the latest dialog is still the first one,
        // and the help popup is never made.
        ActivityController<BusinessPersonalIndexActivity> again =
                Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
        surfaceCreated(again.get());
        assertSame(recommend, ShadowDialog.getLatestDialog());
        assertNull(Home.get(again.get(), "mHelpPopupWindow"));
        again.pause().stop().destroy();
    }

    /** The surface of the show appears, as on a device. */
    private static void surfaceCreated(BusinessPersonalIndexActivity index) {
        SurfaceView surface = index.findViewById(R.id.busSurfaceView);
        // Robolectric creates no real surface, so each registered callback is told about it by
        // hand. The main looper is then idled to run whatever the callbacks post.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent up(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-point release with down time and event time both now and no meta keys held.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }
}
