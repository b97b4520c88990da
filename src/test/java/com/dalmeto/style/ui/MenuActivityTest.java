/*
 * Drives the settings menu screen and its popup twin, checking that each row flips an AppConfig
 * setting, swaps its check image and sends the matching broadcast, service start or alarm. setUp
 * prepares the backend and device from TestEnv before every test. Results are read back from the
 * AppConfig singleton and from the shadows of the application, activity, alarm manager and
 * dialogs. Clicks go through a helper that drains the main looper, so effects posted to a handler
 * are visible to the assertions after them. namedNetworks is public because the sync screen tests
 * reuse it to present a connected Wi-Fi and an idle mobile network.
 */
package com.dalmeto.style.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.account.login.ui.LoginStartActivity;
import com.dalmeto.personal.ui.AlarmBroadCastReceiver;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Application returned by TestEnv.device(); its shadow records the broadcasts, started
     * services and popup windows checked below.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.backend();
        app = TestEnv.device();
    }

    @Test
    public void eachToggleFlipsItsSettingImageAndWhatItSends() {
        // Gives the screen a connected Wi-Fi and an idle mobile network before it is created.
        namedNetworks();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        AppConfig config = AppConfig.getInstance();
        assertCheck(menu, R.id.menu_is_ues_img, R.drawable.check_on);
        // The Wi-Fi row shows the opposite of the mobile-data setting: check_off goes with mobile
        // use enabled (1), and one click below sets 0 with check_on.
        assertCheck(menu, R.id.menu_is_wifi_img, R.drawable.check_off);
        assertCheck(menu, R.id.menu_is_prompt_img, R.drawable.check_on);
        assertCheck(menu, R.id.menu_is_show_ntf_img, R.drawable.check_on);
        assertCheck(menu, R.id.menu_is_autophoto_img, R.drawable.check_on);

        click(menu, R.id.menu_is_ues);
        assertFalse(config.getEnableDalmeTo());
        assertCheck(menu, R.id.menu_is_ues_img, R.drawable.check_off);
        // lastBroadcast takes the latest intent with this action, so an earlier broadcast of the
        // same action cannot pass the check.
        Intent show = lastBroadcast("action_receiver_enable_dalmeto");
        // The default of true makes a missing extra fail, so the extra must be present and false.
        assertFalse(show.getBooleanExtra("enable_dalmeto", true));

        click(menu, R.id.menu_is_wifi);
        assertEquals(0, config.getEnableMobileNet());
        assertCheck(menu, R.id.menu_is_wifi_img, R.drawable.check_on);
        // The second click restores 1; getNextStartedService returns the oldest start not yet
        // read, which may come from either Wi-Fi click.
        click(menu, R.id.menu_is_wifi);
        assertEquals(1, config.getEnableMobileNet());
        assertCheck(menu, R.id.menu_is_wifi_img, R.drawable.check_off);
        assertEquals("com.dalmeto.logic.updatefriend.UpdateFriendService",
                shadowOf(app).getNextStartedService().getAction());

        // Alarms are read from the shadow of the same AlarmManager the screen schedules on.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        click(menu, R.id.menu_is_prompt);
        assertFalse(config.getEnableIsNotify());
        assertCheck(menu, R.id.menu_is_prompt_img, R.drawable.check_off);
        assertNotNull(lastBroadcast(AlarmBroadCastReceiver.NOTIFY_ACTION));
        // Turning prompts off leaves no alarm pending, and turning them on again schedules one.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        click(menu, R.id.menu_is_prompt);
        assertTrue(config.getEnableIsNotify());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        click(menu, R.id.menu_is_show_ntf);
        assertFalse(config.getEnableShowNtf());
        assertCheck(menu, R.id.menu_is_show_ntf_img, R.drawable.check_off);

        click(menu, R.id.menu_is_autophoto);
        // Auto-photo uses 0 for on and 1 for off, so the number falls as the image turns on.
        assertEquals(1, config.getEnablePhotoAutoUpdate());
        assertCheck(menu, R.id.menu_is_autophoto_img, R.drawable.check_off);
        click(menu, R.id.menu_is_autophoto);
        assertEquals(0, config.getEnablePhotoAutoUpdate());
        assertCheck(menu, R.id.menu_is_autophoto_img, R.drawable.check_on);
    }

    @Test
    public void dataUsageShareFeedbackAboutAndSyncOpen() {
        // Received 1,000,000 and sent 500,000 bytes; the label reads 1M, so any part of a megabyte
        // is not shown.
        ShadowTrafficStats.setMobileRxBytes(1000000);
        ShadowTrafficStats.setMobileTxBytes(500000);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Mobile data used: 1M", text(menu.findViewById(R.id.menu_dataflow_text)));

        click(menu, R.id.menu_share);
        // Share and feedback both open a chooser; chosen unwraps the intent carried inside it.
        Intent share = chosen(menu);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        click(menu, R.id.menu_feedback);
        Intent mail = chosen(menu);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Only the fixed prefix of the subject is asserted.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Dalmeto feedback: "));

        click(menu, R.id.menu_sync_layout);
        assertEquals(SyncActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        click(menu, R.id.menu_edition);
        // The about box is a PopupWindow rather than a dialog, so it is found through the
        // application shadow.
        PopupWindow about = shadowOf(app).getLatestPopupWindow();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", text(about.getContentView().findViewById(R.id.versionTxt)));
    }

    @Test
    public void quitAsksThenClosesEveryScreenAndEndsTheProcess() {
        // A sign-in screen is started first so the quit can be seen to finish screens other than
        // the menu.
        LoginStartActivity start = Robolectric.buildActivity(LoginStartActivity.class).setup().get();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Clears kills recorded earlier so wasKilled below reflects only this quit.
        ShadowProcess.clearKilledProcesses();

        click(menu, R.id.quitBut);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit), shadowOf(ask).getMessage().toString());
        // The negative button cancels the quit; after idling, the menu is still not finishing.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isFinishing());

        click(menu, R.id.quitBut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        assertTrue(start.isFinishing());
        // The end of the process is seen through the shadow's record of killed pids, as
        // Robolectric keeps the JVM running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void callShowCannotBeSwitchedDuringACall() {
        // While a call is ringing the main toggle ignores the click: setting, image and broadcast
        // all stay as they were.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.menu_is_ues);
        assertTrue(AppConfig.getInstance().getEnableDalmeTo());
        assertCheck(menu, R.id.menu_is_ues_img, R.drawable.check_on);
        assertNull(lastBroadcast("action_receiver_enable_dalmeto"));
    }

    @Test
    public void menuPopupWindowShowsTheSameRows() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The setting changes after the menu is built, so the popup has to read it when shown
        // rather than take the menu's state.
        AppConfig.getInstance().setEnableShowNtf(false);
        // MenuPopupWindow is a singleton; setContext is called before showWindow to give it this
        // activity to show over.
        MenuPopupWindow popup = MenuPopupWindow.getInstance();
        popup.setContext(menu);
        popup.showWindow();
        PopupWindow shown = shadowOf(app).getLatestPopupWindow();
        assertTrue(shown.isShowing());
        View rows = shown.getContentView();
        for (int id : new int[] { R.id.menu_is_ues, R.id.menu_is_wifi, R.id.menu_is_prompt, R.id.menu_share,
                R.id.menu_feedback, R.id.menu_edition, R.id.quitBut }) {
            assertEquals(View.VISIBLE, rows.findViewById(id).getVisibility());
        }
        // The image reflects the false set above; tapping the image itself, not its row, flips the
        // setting back to true.
        assertEquals(R.drawable.check_off, shadowOf(rows.findViewById(R.id.menu_is_show_ntf_img).getBackground()).getCreatedFromResId());
        rows.findViewById(R.id.menu_is_show_ntf_img).performClick();
        assertTrue(AppConfig.getInstance().getEnableShowNtf());
        // The return image dismisses the popup.
        rows.findViewById(R.id.returnImv).performClick();
        assertFalse(shown.isShowing());
    }

    /** Wi-Fi connected and mobile idle, named as a device names them (NetworkUtil reads the names). */
    public static void namedNetworks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        // newInstance sets no type name, so the names are written by reflection into the field
        // getTypeName returns.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Wi-Fi is also the active network, so code asking for the active connection sees Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Clicks and then drains the main looper so handler-posted effects finish before the caller
     * asserts.
     */
    private static void click(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows show their state through the background drawable, so the check compares the resource id
     * that background was created from.
     */
    private static void assertCheck(MenuActivity menu, int imageId, int drawable) {
        ImageView image = menu.findViewById(imageId);
        assertEquals(drawable, shadowOf(image.getBackground()).getCreatedFromResId());
    }

    /**
     * Scans every broadcast the application has sent and keeps the last with this action; it stays
     * null when none was sent, which the during-a-call test relies on.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Pops the next started activity, requires it to be a chooser and returns the intent wrapped
     * in EXTRA_INTENT.
     */
    private static Intent chosen(MenuActivity menu) {
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
