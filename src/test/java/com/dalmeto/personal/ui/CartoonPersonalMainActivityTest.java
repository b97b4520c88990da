/*
 * Drives the pet home screen through Robolectric for a signed-in user whose saved content code
 * picks a pet package. Each test builds the activity, waits on background loading through
 * TestEnv.waitFor, then reads private fields by reflection with Home.get and checks this test's
 * backend calls through Home.requests. If the package is not on storage, the screen shows a still
 * image and a touch offers a download. If the package is installed, buttons, touches and
 * accelerometer events change the pet's current action.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmeto.R;
import com.dalmeto.mode.anim.PersonalAnim;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CartoonPersonalMainActivityTest {

    @Before
    public void setUp() throws Exception {
        // signedIn must come first: it marks where this test's requests begin and drops singletons
        // still bound to an earlier Application.
        Home.signedIn();
        // The content code in user.xml chooses the pet; every test here uses H2001 unless it
        // overwrites the code.
        Home.user().edit().putString("contentCode", "H2001").commit();
    }

    @Test
    public void withoutThePetsPackageTheBigImageShowsAndATouchOffersTheDownload() {
        ActivityController<CartoonPersonalMainActivity> controller =
                Robolectric.buildActivity(CartoonPersonalMainActivity.class).setup();
        CartoonPersonalMainActivity home = controller.get();

        // The bitmap is loaded off the main thread, so the field is polled instead of being read
        // right after setup.
        waitFor(() -> Home.get(home, "mFirstBitmap") != null);
        Bitmap big = Home.get(home, "mFirstBitmap");
        // A known pixel value shows the bitmap was decoded from the downloaded material and is not
        // an empty placeholder.
        assertEquals(0xFFFFEB3B, big.getPixel(0, 0));
        assertTrue(Home.requests().contains("POST DSMMessage/downloadMaterialImage.action"));
        // The small package is fetched in the background separately from the image, so its request
        // is awaited on its own.
        waitFor(() -> Home.requests().contains("GET packages/H2001_tel.zip"));

        // A press on the pet image while no pet package is installed opens the download prompt.
        home.findViewById(R.id.ImageViewCat).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Confirming fetches the full H2001.zip, and mPersonalAnim is set only once that package
        // is ready.
        prompt.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> Home.get(home, "mPersonalAnim") != null);
        assertTrue(Home.requests().contains("GET packages/H2001.zip"));
        // Three children in the button row and a hidden still image show that the screen has
        // switched to the animated pet.
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.FrameLayout02)).getChildCount());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ImageViewCat).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutAPetATouchOffersNoDownload() {
        // An empty content code means there is no pet at all, so a touch must not open any dialog.
        Home.user().edit().putString("contentCode", "").commit();
        CartoonPersonalMainActivity home = Robolectric.buildActivity(CartoonPersonalMainActivity.class).setup().get();

        home.findViewById(R.id.ImageViewCat).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePetsButtonsTouchShakeAndDropPlayTheirAnimations() throws Exception {
        // Copying the package before the activity starts makes it build the animated pet at once
        // and skip the download path.
        Home.installed("H2001");
        SensorManager sensors = Home.app().getSystemService(SensorManager.class);
        // The shadow SensorManager starts without an accelerometer, so one is added before setup;
        // otherwise the activity would have nothing to listen to and the shake below would never
        // arrive.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<CartoonPersonalMainActivity> controller =
                Robolectric.buildActivity(CartoonPersonalMainActivity.class).setup();
        CartoonPersonalMainActivity home = controller.get();
        PersonalAnim pet = Home.get(home, "mPersonalAnim");
        // Each playing call waits for mActionId to change, so the steps below check each
        // transition in the order it happens.
        playing(pet, "idle");

        ((LinearLayout) home.findViewById(R.id.FrameLayout02)).getChildAt(1).performClick();
        playing(pet, "jump");
        ((LinearLayout) home.findViewById(R.id.FrameLayout02)).getChildAt(2).performClick();
        playing(pet, "dizzy");
        // Releasing a touch on the pet, as opposed to the earlier press with no package, makes it
        // laugh.
        home.findViewById(R.id.ImageViewCat).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        playing(pet, "laugh");
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {30f, 0f, 9.8f}).build());
        playing(pet, "dizzy");
        // Advancing the main looper 700 ms runs the delayed step that turns dizzy into fall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        playing(pet, "fall");
        controller.pause().stop().destroy();
    }

    private static void playing(PersonalAnim pet, String action) {
        waitFor(() -> action.equals(Home.get(pet, "mActionId")));
    }

    /**
     * Both the down time and the event time are set to now, so the single-pointer event at (x, y)
     * is complete for dispatchTouchEvent.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
