/*
 * Tests LogingDefaultActivity, the uplink-SMS sign-in. On start, the screen sends an SMS, which
 * ShadowSmsManager captures. The test hands that text to the backend's uplink as if a number had
 * sent it, then expects LoginHelpActivity and a stored token. Without an answer, the screen falls
 * back to LoginValidationActivtiy after two chkUpSMSAuth checks. It also falls back for a
 * different SIM operator or a down server. setUp fixes the device ID and operator and registers an
 * ISms service.
 */
package com.dalmeto.account.login.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.account.login.ui.SignInSupport.backend;
import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static com.dalmeto.account.login.ui.SignInSupport.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.telephony.ISms;
import com.dalmeto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import stubs.AccountRoutes;

@RunWith(RobolectricTestRunner.class)
public class LogingDefaultActivityTest {

    /**
     * The device ID set in setUp. The SMS text has to contain it.
     */
    private static final String IMEI = "860000000000001";

    private Application app;

    private ShadowSmsManager radio;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setSimOperator("46001");
        // The phone's SMS service, through which SmsManager splits the text before sending it.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
                        "asBinder".equals(method.getName()) ? new Binder()
                                : method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null));
        // The record is cleared so the waits below end only on a message sent by this test's
        // screen.
        radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();
    }

    private String startedScreen(LogingDefaultActivity screen) throws Exception {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theUplinkSmsLogsInAndOpensTheGuide() throws Exception {
        int mark = backend().requests().size();
        LogingDefaultActivity screen = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();
        // The progress bar is already shown while the screen waits for its SMS to be answered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
        assertEquals(AccountRoutes.GATEWAY, sms.getDestinationAddress());
        // The text must be "2:", four digits, the IMEI, the package name, a number and a bracketed
        // tag, all joined by colons. It must also go to the gateway address.
        assertTrue(sms.getText(), sms.getText().matches("2:\\d{4}:" + IMEI + ":com\\.huawei\\.AimiShow:\\d+:\\[huawei\\]"));
        // uplink reports to the backend that the given number sent this text to that address,
        // which lets chkUpSMSAuth succeed.
        backend().account.uplink("13700137000", sms.getDestinationAddress(), sms.getText());

        assertEquals(LoginHelpActivity.class.getName(), startedScreen(screen));
        SharedPreferences saved = app.getSharedPreferences("token_userID", Context.MODE_PRIVATE);
        String user = saved.getString("userID", "");
        assertEquals(user, backend().tokens.get(saved.getString("serviceToken", "")));
        waitFor(() -> backend().account.appSubscribed(user));
        // The nickname masks the middle four digits: 13700137000 becomes 137xxxx7000.
        assertEquals("137xxxx7000", backend().account.nickNames.get(user));
        List<String> got = since(mark);
        // Both checks require the order: access code, then uplink check, then userSMSAuth.
        assertTrue(got.toString(), got.indexOf("POST AccountServer/IUserInfoMng/getUpSMSAccessCode")
                < got.indexOf("POST AccountServer/IUserInfoMng/chkUpSMSAuth"));
        assertTrue(got.toString(), got.indexOf("POST AccountServer/IUserInfoMng/chkUpSMSAuth")
                < got.indexOf("POST AccountServer/IUserInfoMng/userSMSAuth"));
    }

    @Test
    public void withoutAnAnswerToTheSmsTheCodeLoginOpensAfterTwoChecks() throws Exception {
        int mark = backend().requests().size();
        LogingDefaultActivity screen = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();

        assertEquals(LoginValidationActivtiy.class.getName(), startedScreen(screen));
        // frequency counts exactly two uplink checks before the fallback.
        assertEquals(2, Collections.frequency(since(mark), "POST AccountServer/IUserInfoMng/chkUpSMSAuth"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void afterAnUplinkLoginTheNextOneStillChecksTwice() throws Exception {
        // A first sign-in by uplink in the same process has to leave the next screen still making
        // its two checks.
        LogingDefaultActivity first = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
        backend().account.uplink("13700137001", sms.getDestinationAddress(), sms.getText());
        assertEquals(LoginHelpActivity.class.getName(), startedScreen(first));

        int mark = backend().requests().size();
        LogingDefaultActivity screen = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();
        assertEquals(LoginValidationActivtiy.class.getName(), startedScreen(screen));
        assertEquals(2, Collections.frequency(since(mark), "POST AccountServer/IUserInfoMng/chkUpSMSAuth"));
    }

    @Test
    public void aForeignSimOrAFailedTransportOpensTheCodeLogin() throws Exception {
        // The test name calls this operator code a foreign SIM. With it, no SMS is sent and the
        // code login opens.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        LogingDefaultActivity screen = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();
        assertEquals(LoginValidationActivtiy.class.getName(), startedScreen(screen));
        assertEquals(null, radio.getLastSentTextMessageParams());

        // With the server down, the screen shows try_again and then opens the code login. The
        // finally block clears the flag for later tests.
        backend().account.down = true;
        try {
            screen = Robolectric.buildActivity(LogingDefaultActivity.class).setup().get();
            assertEquals(LoginValidationActivtiy.class.getName(), startedScreen(screen));
            assertEquals(screen.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            backend().account.down = false;
        }
    }
}
