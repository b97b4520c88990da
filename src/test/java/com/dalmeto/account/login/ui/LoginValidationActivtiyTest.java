/*
 * Drives LoginValidationActivtiy, the code sign-in screen. askCode types a number, taps the
 * get-code button and waits until the backend records the texted code. enterCode types a code and
 * taps OK. The tests cover a good code leading to the guide with a stored token, local checks that
 * send nothing, counting of wrong codes up to a lock, a second session in the same process, and
 * the messages for a down server or no network.
 */
package com.dalmeto.account.login.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.account.login.ui.SignInSupport.backend;
import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static com.dalmeto.account.login.ui.SignInSupport.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginValidationActivtiyTest {

    private Application app;

    private LoginValidationActivtiy screen;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        screen = Robolectric.buildActivity(LoginValidationActivtiy.class).setup().get();
    }

    /** A click as the user makes it: only on a control that is shown and enabled. */
    private void click(int id) {
        View view = screen.findViewById(id);
        // The test fails here rather than clicking a hidden or disabled control, which
        // performClick alone would allow.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** Types the number and asks for a code; returns the code the server texted. */
    private String askCode(String number) throws Exception {
        ((EditText) screen.findViewById(R.id.validation_input_phone)).setText(number);
        click(R.id.validation_get_validation_code);
        // The backend records codes under the number with "0086" in front. The request goes out
        // after the click returns, so the test waits.
        waitFor(() -> backend().account.codeSentTo("0086" + number) != null);
        return backend().account.codeSentTo("0086" + number);
    }

    private void enterCode(String code) {
        ((EditText) screen.findViewById(R.id.validation_input_validation)).setText(code);
        click(R.id.validation_ok);
    }

    private void waitForToast(int text) throws Exception {
        String expected = screen.getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTextedCodeLogsInSavesTheTokenAndOpensTheGuide() throws Exception {
        int mark = backend().requests().size();
        String code = askCode("13900139000");
        // The drop-down text is the send_des string followed by the number with "+86" in front.
        assertEquals(screen.getString(R.string.send_des) + "+8613900139000",
                ((TextView) screen.findViewById(R.id.drop_down_content)).getText().toString());

        enterCode(code);

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginHelpActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences saved = app.getSharedPreferences("token_userID", Context.MODE_PRIVATE);
        String user = saved.getString("userID", "");
        // The stored service token must map, in the backend's token table, to the stored user ID.
        assertEquals(user, backend().tokens.get(saved.getString("serviceToken", "")));
        assertEquals("13900139000", saved.getString("phoneNumber", ""));
        // Both subscription and service opening finish after the guide has started, so the test
        // waits for both.
        waitFor(() -> backend().account.appSubscribed(user) && backend().account.serviceOpen(user));
        List<String> got = since(mark);
        // containsAll checks only that each request appeared, not the order they came in.
        assertTrue(got.toString(), got.containsAll(List.of("POST AccountServer/IUserInfoMng/getSMSAuthCode",
                "POST AccountServer/IUserInfoMng/userSMSAuth", "POST AccountServer/IUserInfoMng/getUserInfo",
                "POST AccountServer/IUserInfoMng/chgSubscription", "POST DSMMessage/serviceTokenAuth.action",
                "POST DSMMessage/replenishAccountSyn.action")));
    }

    @Test
    public void theNumberAndTheCodeAreCheckedBeforeAnythingIsSent() throws Exception {
        int mark = backend().requests().size();
        click(R.id.validation_get_validation_code);
        // The empty number and the malformed "2390013900" are refused with their own toasts.
        assertEquals(screen.getString(R.string.phone_null), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.validation_input_phone)).setText("2390013900");
        click(R.id.validation_get_validation_code);
        assertEquals(screen.getString(R.string.phone_wrong), ShadowToast.getTextOfLatestToast());
        // An empty log since the mark shows that neither refused click reached the backend.
        assertTrue(since(mark).isEmpty());

        askCode("13900139001");
        // The mark is taken again after askCode so that only requests made during code entry are
        // counted.
        mark = backend().requests().size();
        enterCode("");
        assertEquals(screen.getString(R.string.code_null), ShadowToast.getTextOfLatestToast());
        // A code with a non-digit character is refused, and the input field is cleared.
        enterCode("12a4");
        assertEquals(screen.getString(R.string.code_number), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.validation_input_validation)).getText().toString());
        enterCode("123");
        // "123" has only three digits and is refused for its length.
        assertEquals(screen.getString(R.string.error_length), ShadowToast.getTextOfLatestToast());
        // Posted work runs before the log is checked, so a request queued on the main looper would
        // still be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(since(mark).isEmpty());
    }

    @Test
    public void aWrongCodeIsRefusedAndTooManyWrongCodesLockTheLogin() throws Exception {
        String code = askCode("13900139002");
        // The wrong code is the right one plus one, modulo 10000, padded to four digits. For
        // example, 0420 becomes 0421 and 9999 becomes 0000, so it never equals a four-digit code.
        String wrong = String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000);

        // Each of the first three wrong codes gets code_wrong. The reset after each one makes the
        // next wait need a fresh toast, since the old one has the same text.
        for (int i = 0; i < 3; i++) {
            enterCode(wrong);
            waitForToast(R.string.code_wrong);
            ShadowToast.reset();
        }
        // The fourth wrong code gets bind_device instead.
        enterCode(wrong);
        waitForToast(R.string.bind_device);

        // After the lock message, OK stays enabled and no screen has been opened.
        assertTrue(screen.findViewById(R.id.validation_ok).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void afterOneSignInTheNextWrongCodeIsStillRefused() throws Exception {
        enterCode(askCode("13900139004"));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        shadowOf(screen).getNextStartedActivity();

        // back on the code screen in the same process, as the re-login screen sends the user
        screen = Robolectric.buildActivity(LoginValidationActivtiy.class).setup().get();
        // A new number keeps the code recorded for the first sign-in from satisfying this wait.
        String code = askCode("13900139005");
        enterCode(String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000));
        waitForToast(R.string.code_wrong);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aServerThatIsDownOrNoNetworkGiveTheirMessages() throws Exception {
        // The down flag lives in the shared backend, so the finally block resets it even when the
        // wait fails.
        backend().account.down = true;
        try {
            ((EditText) screen.findViewById(R.id.validation_input_phone)).setText("13900139003");
            click(R.id.validation_get_validation_code);
            waitForToast(R.string.try_again);
        } finally {
            backend().account.down = false;
        }
        // Once the server is back, get_verify_again sends a new request for a code to the same
        // number.
        click(R.id.get_verify_again);
        waitFor(() -> backend().account.codeSentTo("008613900139003") != null);
        String code = backend().account.codeSentTo("008613900139003");

        // With Wi-Fi off, entering the code gives no_net. With the server down instead, it gives
        // IO_Exception.
        TestEnv.wifi(false);
        enterCode(code);
        waitForToast(R.string.no_net);
        TestEnv.wifi(true);

        backend().account.down = true;
        try {
            enterCode(code);
            waitForToast(R.string.IO_Exception);
        } finally {
            backend().account.down = false;
        }
        // None of the failures opened another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
