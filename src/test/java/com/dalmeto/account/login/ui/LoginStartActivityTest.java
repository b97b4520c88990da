/*
 * Exercises LoginStartActivity in two situations. Without a saved token, it tests the register
 * controls and the chain of use_now checks (SD card, network, agreement box, SIM). With a login
 * from savedLogin, it expects the business or cartoon main screen, and it watches the backend's
 * request log for the login requests and their order. Each test begins with freshProcess.
 */
package com.dalmeto.account.login.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.account.login.ui.SignInSupport.backend;
import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static com.dalmeto.account.login.ui.SignInSupport.savedLogin;
import static com.dalmeto.account.login.ui.SignInSupport.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginStartActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
    }

    private LoginStartActivity start() {
        LoginStartActivity start = Robolectric.buildActivity(LoginStartActivity.class).setup().get();
        // Advancing the main looper's clock by 2 s runs posted or delayed start-up work before any
        // test reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return start;
    }

    @Test
    public void withoutTokenTheStartShowsTheRegisterControls() {
        LoginStartActivity start = start();

        assertEquals(View.VISIBLE, start.findViewById(R.id.to_register).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.back_no_token).getVisibility());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void aSavedTokenOpensTheBusinessScreenAndRunsTheLoginChain() throws Exception {
        // The returned pair is used with user[0] as the user ID (for subscriptions and nick names)
        // and user[1] as the token handed to expire.
        String[] user = savedLogin("13800138000");
        // The log size taken now lets since(mark) look only at requests made after this point.
        int mark = backend().requests().size();

        LoginStartActivity start = start();

        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(BusinessPersonalIndexActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());
        waitFor(() -> backend().account.appSubscribed(user[0]));
        List<String> got = since(mark);
        // The three requests must reach the backend in this order: token check, then subscription
        // info, then account sync.
        assertTrue(got.toString(), got.indexOf("POST DSMMessage/serviceTokenAuth.action")
                < got.indexOf("POST DSMMessage/getUserAppSubInfo.action"));
        assertTrue(got.toString(), got.indexOf("POST DSMMessage/getUserAppSubInfo.action")
                < got.indexOf("POST DSMMessage/replenishAccountSyn.action"));
        // The nickname is the number with its middle four digits masked: 13800138000 becomes
        // 138xxxx8000.
        assertEquals("138xxxx8000", backend().account.nickNames.get(user[0]));
        // The default here is true, so the wait ends only once the app has stored false for
        // "subscribe".
        waitFor(() -> !app.getSharedPreferences("token_userID", Context.MODE_PRIVATE).getBoolean("subscribe", true));
    }

    @Test
    public void anExpiredTokenOnTheCartoonStyleOpensTheCartoonScreenThenTheReLogin() throws Exception {
        // The style is switched before the start screen is built, because the chosen main screen
        // depends on it.
        AppConfig.getInstance().setEnableCartoonStyle(true);
        String[] user = savedLogin("13800138001");
        backend().account.expire(user[1]);

        LoginStartActivity start = start();

        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(CartoonPersonalMainActivity.class.getName(), main.getComponent().getClassName());
        // ReLoginBroadcastActivity is started later than the main screen, after the backend
        // rejects the expired token, so the test waits for it.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(ReLoginBroadcastActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertFalse(backend().account.appSubscribed(user[0]));
    }

    @Test
    public void useNowChecksTheCardTheNetworkTheAgreementAndTheSim() {
        LoginStartActivity start = start();
        View useNow = start.findViewById(R.id.use_now);

        // Each check is tested by breaking one condition, clicking, reading the toast and
        // restoring the condition. That way every toast comes from the one check that failed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        useNow.performClick();
        // Posted work runs here so that the first click's toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start.getString(R.string.insert_sd), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TestEnv.wifi(false);
        useNow.performClick();
        assertEquals(start.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
        TestEnv.wifi(true);

        ((CheckBox) start.findViewById(R.id.show_notice)).setChecked(false);
        useNow.performClick();
        assertEquals(start.getString(R.string.check_agree), ShadowToast.getTextOfLatestToast());
        ((CheckBox) start.findViewById(R.id.show_notice)).setChecked(true);
        // None of the refused clicks started an activity.
        assertNull(shadowOf(start).getNextStartedActivity());

        useNow.performClick();
        // Once every check passes, a confirmation dialog appears. Its okBut opens
        // LogingDefaultActivity.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.okBut).performClick();
        assertEquals(LogingDefaultActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSimUseNowOpensTheCodeLogin() {
        // The SIM state is set before the screen is built, so use_now sees an absent SIM.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        LoginStartActivity start = start();

        start.findViewById(R.id.use_now).performClick();

        assertEquals(LoginValidationActivtiy.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void theLicensePopupShowsTheAgreementAndAcceptOpensTheSmsLogin() {
        LoginStartActivity start = start();

        start.findViewById(R.id.agree_license).performClick();

        // The agreement is shown in a popup window, found as the application's latest one rather
        // than through the activity.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        WebView agreement = popup.findViewById(R.id.agree);
        assertEquals("file:///android_asset/about/accept_contract.html", shadowOf(agreement).getLastLoadedUrl());
        popup.findViewById(R.id.accept_use).performClick();
        assertEquals(LogingDefaultActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
