/*
 * Covers how the app reacts when the backend answers its app subscription request with a session
 * error: it checks the service token, then either replays the request or sends the user to sign in
 * again. Each test starts a fresh process, may save a login through SignInSupport, and counts the
 * backend's requests after a mark to see the order of subscription and token calls. The request
 * helper waits on the failure executor's log, since a session error is reported there only after
 * the token check ends.
 */
package com.dalmeto.system.context;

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
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.account.login.logic.LoginLogic;
import com.dalmeto.account.login.ui.LoginStartActivity;
import com.dalmeto.account.login.ui.ReLoginBroadcastActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A TPF request the server answers with the header sessionStatu: Error (here the app's
 * getUserAppSubInfo, sent while the server holds no session for the app).
 */
@RunWith(RobolectricTestRunner.class)
public class DDSSessionQueryExecutorTest {

    /**
     * Requests are recorded by the backend as method, a space and the path.
     */
    private static final String SUB_INFO = "POST DSMMessage/getUserAppSubInfo.action";

    private static final String TOKEN_AUTH = "POST DSMMessage/serviceTokenAuth.action";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh process per test, so no token or subscription carries over.
        app = freshProcess();
    }

    /**
     * Sends the app's request and waits until the app has been told of its session error (code 8,
     * which goes to the app's failure executor once the session query is over): count in all.
     */
    private void request(int count) throws Exception {
        LoginLogic.getInstance(app).getUserAppInfo();
        // The count covers matching log lines of the whole test, so count is the running total,
        // not this call's alone.
        waitFor(() -> ShadowLog.getLogsForTag("AppFailureExecutor").stream()
                .filter(log -> log.msg.endsWith("mFailureCode = 8")).count() == count);
    }

    @Test
    public void aSessionErrorRechecksTheTokenAndReplaysTheRequest() throws Exception {
        // Index 0 is what appSubscribed takes and index 1 what expire takes.
        String[] user = savedLogin("13600136000");
        // Requests before the mark belong to the login and are left out.
        int mark = backend().requests().size();

        LoginLogic.getInstance(app).getUserAppInfo();

        waitFor(() -> backend().account.appSubscribed(user[0]));
        List<String> got = since(mark);
        // Keeping only subscription and token calls leaves first try, token check, replay.
        assertEquals(got.toString(), List.of(SUB_INFO, TOKEN_AUTH, SUB_INFO), got.stream()
                .filter(r -> r.equals(SUB_INFO) || r.equals(TOKEN_AUTH)).collect(Collectors.toList()));
        // A replenishAccountSyn call also appears among the requests.
        assertTrue(got.contains("POST DSMMessage/replenishAccountSyn.action"));
        // With a valid token no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anInvalidTokenOpensTheReLoginScreenOnceWhichDropsTheToken() throws Exception {
        String[] user = savedLogin("13600136001");
        // Expiring the stored token makes the check fail.
        backend().account.expire(user[1]);
        int mark = backend().requests().size();

        request(1);
        Intent relogin = shadowOf(app).getNextStartedActivity();
        assertEquals(ReLoginBroadcastActivity.class.getName(), relogin.getComponent().getClassName());
        // A second error checks the token again but starts no second re-login screen.
        request(2);
        assertEquals(2, Collections.frequency(since(mark), TOKEN_AUTH));
        assertNull(shadowOf(app).getNextStartedActivity());

        ReLoginBroadcastActivity screen = Robolectric.buildActivity(ReLoginBroadcastActivity.class, relogin).setup().get();
        assertEquals(app.getString(R.string.session_error), ((TextView) screen.findViewById(R.id.login_text)).getText());
        screen.findViewById(R.id.login_ok).performClick();
        assertEquals(LoginStartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Confirming leads to the sign-in screen and removes the stored service token.
        assertEquals("", app.getSharedPreferences("token_userID", Context.MODE_PRIVATE).getString("serviceToken", ""));
        assertFalse(backend().account.appSubscribed(user[0]));
    }

    @Test
    public void aCheckWithoutTokenOrWhileTheServerIsBusyDoesNotStopLaterRechecks() throws Exception {
        int mark = backend().requests().size();
        // With no saved login there is no token to check, so the error reaches the failure
        // executor without a token call.
        request(1);
        assertEquals(0, Collections.frequency(since(mark), TOKEN_AUTH));

        String[] user = savedLogin("13600136002");
        // busy makes the backend turn the check away; finally resets it so a failing wait does not
        // leave it set.
        backend().account.busy = true;
        try {
            request(2);
        } finally {
            backend().account.busy = false;
        }
        assertEquals(1, Collections.frequency(since(mark), TOKEN_AUTH));

        // The third error still checks the token, so the earlier refusal did not stop rechecks,
        // and this time the replay subscribes the app.
        request(3);
        waitFor(() -> backend().account.appSubscribed(user[0]));
        assertEquals(2, Collections.frequency(since(mark), TOKEN_AUTH));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
