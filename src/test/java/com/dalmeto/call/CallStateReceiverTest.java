/*
 * Checks the call overlay that the app adds to the window manager as Phone drives the call state.
 * Phone sets each ring, dial, answer or hang-up on the telephony shadow, broadcasts it and then
 * idles the main looper. Each test reads the overlay views from the window manager and asserts
 * texts and visibilities by view id. It also checks the intents and services that the overlay's
 * controls start, as recorded by the application shadow. tearDown stops show playback after every
 * test.
 */
package com.dalmeto.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.call.ui.CallEndShareActivity;
import com.dalmeto.system.context.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/** The call show from the phone's call state: the overlay, its controls and the end-of-call panel. */
@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.device();
    }

    @After
    public void tearDown() {
        Phone.stopShows();
    }

    /**
     * Casts the view to TextView, so an id of any other kind of view throws ClassCastException.
     */
    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    @Test
    public void incomingCallOfAFriendShowsTheirShowThroughTheCall() throws Exception {
        // Style 1 stores a business friend whose show is the picture package C1001, which
        // installShow then unpacks onto the SD card.
        Phone.friend("13800138000", "Li Lei", 1, "C1001");
        Phone.installShow("C1001");
        Phone.ring("13800138000");

        assertEquals(1, Phone.overlays().size());
        View overlay = Phone.overlays().get(0);
        assertEquals("Li Lei", text(overlay, R.id.phone_name));
        assertEquals("北京移动", text(overlay, R.id.address_business));
        assertEquals("来电", text(overlay, R.id.call_time));
        assertEquals(app.getString(R.string.call_you_show_me), text(overlay, R.id.bisness_layout_metto));
        assertEquals(View.GONE, overlay.findViewById(R.id.bg_business1).getVisibility());
        // Ringing with the show on also starts ConflictService, read here as the next started
        // service on the shadow.
        assertEquals(new Intent(app, ConflictService.class).getComponent(), shadowOf(app).getNextStartedService().getComponent());

        View slide = overlay.findViewById(R.id.inCallTouchUi);
        long now = SystemClock.uptimeMillis();
        // A drag from x=10 to 10 px short of the right edge, 50 ms apart, slides the answer
        // control across its width.
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, slide.getWidth() - 10, 10, 0));
        // answered as a headset's hook button does
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())
                && ((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK));
        // The media-button broadcast does not change the call state, so the test goes off hook
        // itself; the three seconds that pass then show on the call timer as "00:03".
        Phone.offHook();
        Phone.pass(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.relativeLayout3).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.relativeLayout2).getVisibility());
        assertEquals("00:03", text(overlay, R.id.call_time));

        Phone.tap(overlay, R.id.speaker);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // Sets the in-call audio mode so the end of the call can be seen to return it to normal
        // below.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);

        // The cancel control is tapped and the idle state delivered; then the end-of-call panel is
        // visible, the speaker is off and the mode is normal.
        Phone.tap(overlay, R.id.call_cancel_offhook);
        Phone.hangUp();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.callend_layout).getVisibility());
        assertEquals("已结束通话", text(overlay, R.id.call_time));
        assertEquals(false, app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());

        // The SMS control starts a SENDTO intent to the caller, starts DownloadCallResourceService
        // with the caller's number, and removes the overlay.
        Phone.tap(overlay, R.id.callend_sms);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800138000", sms.getDataString());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(new Intent(app, DownloadCallResourceService.class).getComponent(), download.getComponent());
        assertEquals("13800138000", download.getStringExtra("phonenumber"));
        assertEquals(0, Phone.overlays().size());
    }

    @Test
    public void outgoingCallToACartoonFriendPlaysTheirShowAndHides() throws Exception {
        // Style 0 stores a cartoon friend keyed by content code C2001; its "_tel" call show
        // package is placed under C2001.
        Phone.friend("13800138003", "Xiao Ming", 0, "C2001");
        Phone.installShow("C2001_tel");
        // dial broadcasts the outgoing number and then goes off hook, so the overlay shows the
        // calling text with the surface and in-call controls visible.
        Phone.dial("13800138003");

        View overlay = Phone.overlays().get(0);
        assertEquals("Xiao Ming", text(overlay, R.id.phone_name));
        assertEquals("正在呼叫", text(overlay, R.id.call_time));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.surfaceview).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.relativeLayout3).getVisibility());

        Phone.tap(overlay, R.id.speaker);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        Phone.tap(overlay, R.id.call_hide_cartoon);
        assertEquals(0, Phone.overlays().size());
    }

    @Test
    public void endOfCallPanelOpensContactsDialerAndShareAndSendsTheInvite() throws Exception {
        // buttons and actions are parallel arrays; null means the share activity is expected by
        // class name instead of by action.
        int[] buttons = {R.id.callend_newContact, R.id.callend_addToExist, R.id.callend_tel, R.id.callend_share};
        String[] actions = {Intent.ACTION_INSERT, Intent.ACTION_INSERT_OR_EDIT, Intent.ACTION_CALL, null};
        for (int i = 0; i < buttons.length; i++) {
            // Each round rings the unknown number afresh, because the previous round's tap removed
            // the overlay.
            Phone.ring("13900139000");
            View overlay = Phone.overlays().get(0);
            // The add-user control is tapped before the call ends; after hang-up the two-column
            // end panel is expected.
            Phone.tap(overlay, R.id.btn_add_user_business_id);
            Phone.hangUp();
            assertEquals(View.VISIBLE, overlay.findViewById(R.id.callend_2col).getVisibility());
            Phone.tap(overlay, buttons[i]);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (actions[i] == null) {
                assertEquals(CallEndShareActivity.class.getName(), started.getComponent().getClassName());
            } else {
                assertEquals(actions[i], started.getAction());
            }
            assertEquals(0, Phone.overlays().size());
            // Each round also sends an invite SMS to the caller; clearing the last sent message
            // keeps the next round from passing on a stale one.
            ShadowSmsManager.TextSmsParams invite = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("13900139000", invite.getDestinationAddress());
            assertEquals(app.getString(R.string.invite_dalmeto) + "http://short.example/invite", invite.getText());
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        }
        // Started directly, the share activity opens a chooser wrapping a share intent whose text
        // is the share_text string.
        Robolectric.buildActivity(CallEndShareActivity.class).setup();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noOverlayWhileTheShowIsOffOrAnotherCallIsShown() throws Exception {
        // With the show disabled, a ring adds no overlay; hangUp returns the state to idle for the
        // next part.
        AppConfig.getInstance().setEnableDalmeTo(false);
        Phone.ring("13900139001");
        assertEquals(0, Phone.overlays().size());
        Phone.hangUp();

        AppConfig.getInstance().setEnableDalmeTo(true);
        Phone.ring("13900139001");
        // A second ring arrives while the first call is off hook; only the first call's overlay is
        // kept, named by its number because no friend is stored for it.
        Phone.offHook();
        Phone.ring("13900139002");
        assertEquals(1, Phone.overlays().size());
        assertEquals("13900139001", text(Phone.overlays().get(0), R.id.phone_name));
    }
}
