/*
 * Covers the account sync screen and the authorization screen it opens, against the backend from
 * TestEnv with networks named through MenuActivityTest.namedNetworks. Each test logs in as a
 * unique user id, then binds, unbinds or expires accounts and checks both the row's text and
 * background and what the backend's settings hold for that user. Binding follows the real sign-in:
 * the authorization WebView loads a page from the backend, signIn fetches it over HTTP and takes
 * the allow step, and the redirect target is handed back to the WebView client. Background work is
 * awaited with waitFor, and awaitDialogClosed waits until no dialog is showing.
 */
package com.dalmeto.style.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.huawei.android.pushagent.utils.PushConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    private Application app;
    /**
     * Backend from TestEnv.backend(); its settings hold the bound accounts per user and its url()
     * is the base of the callback URLs.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        app = TestEnv.device();
        MenuActivityTest.namedNetworks();
    }

    @Test
    public void bindThroughTheWeiboSignInThenUnbind() throws Exception {
        // A unique user per test, so accounts bound in other tests do not show up.
        String user = login("sync-bind");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.menu_sync_layout).performClick();
        // The sync screen is built from the intent the menu started, so it gets whatever extras
        // the menu passes.
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        awaitDialogClosed();
        assertRow(sync.get(), R.string.sync_binding, R.drawable.binding_bg);

        sync.get().findViewById(R.id.sync_sina_layout).performClick();
        Intent open = shadowOf(sync.get()).getNextStartedActivity();
        // synctype 0 selects the sina account; the qq row opens with 1, as the expiry test checks.
        assertEquals(0, open.getIntExtra("synctype", -1));
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, open).setup().get();
        WebView web = auth.findViewById(R.id.web);
        // The sign-in URL is not set at once after setup, so the test waits for it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);

        // signIn returns the Location of the allow redirect; passing it to
        // shouldOverrideUrlLoading is how the app receives the callback.
        String callback = signIn(shadowOf(web).getLastLoadedUrl());
        // true means the client consumed the callback instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        waitFor(auth::isFinishing);
        assertEquals(app.getString(R.string.binding_success), ShadowToast.getTextOfLatestToast());
        // The backend records the binding as the string 1 under sina for this user.
        assertEquals("1", backend.settings.accountsOf(user).get("sina"));

        // Pausing and resuming makes the screen read the bindings again, which turns the row to
        // its unbind state.
        sync.pause().resume();
        awaitDialogClosed();
        assertRow(sync.get(), R.string.sync_tie, R.drawable.tie_bg);

        sync.get().findViewById(R.id.sync_sina_layout).performClick();
        awaitDialogClosed();
        assertEquals(app.getString(R.string.tie_success), ShadowToast.getTextOfLatestToast());
        assertRow(sync.get(), R.string.sync_binding, R.drawable.binding_bg);
        // Unbinding removes the only entry, leaving the user's accounts empty.
        assertTrue(backend.settings.accountsOf(user).isEmpty());
    }

    @Test
    public void aType5PushMarksTheBoundAccountExpired() throws Exception {
        String user = login("sync-expire");
        // The binding is put in the backend before the screen opens, so the screen learns it from
        // the server.
        backend.settings.accountsOf(user).put("tencent", "1");
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class).setup();
        awaitDialogClosed();
        assertQqRow(sync.get(), R.string.sync_tie, R.drawable.tie_bg);

        // expire returns the push payload for this expiry, delivered as UTF-8 bytes in a push
        // broadcast.
        String push = backend.settings.expire(user, "tencent");
        app.sendBroadcast(new Intent(PushConst.ACTION.ACTION_PUSH_MESSAGE)
                .putExtra(PushConst.KEY_TYPE.PUSH_BROADCAST_MESSAGE, push.getBytes(StandardCharsets.UTF_8)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).size() == 1);
        // Flag value 2 marks the qq account expired; the row then offers rebinding.
        assertEquals(2, AppConfig.getInstance().getQqDalmeToFlag());
        Notification told = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.sync_weibo_overtime), shadowOf(told).getContentTitle());
        // Tapping the notification opens the sync screen.
        assertEquals(SyncActivity.class.getName(),
                shadowOf(told.contentIntent).getSavedIntent().getComponent().getClassName());

        sync.pause().resume();
        awaitDialogClosed();
        assertQqRow(sync.get(), R.string.sync_rebinding, R.drawable.binding_bg);
        sync.get().findViewById(R.id.sync_qq_layout).performClick();
        // Rebinding opens authorization with synctype 1.
        assertEquals(1, shadowOf(sync.get()).getNextStartedActivity().getIntExtra("synctype", -1));
    }

    @Test
    public void aCallbackTheSignInNeverIssuedDoesNotBind() throws Exception {
        String user = login("sync-forged");
        // Opens authorization directly, without the sync screen.
        Intent open = new Intent(app, AuthorizationActivity.class).putExtra("synctype", 1);
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, open).setup().get();
        WebView web = auth.findViewById(R.id.web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        // Takes everything after state= in the loaded URL, so state has to be the URL's last
        // parameter.
        String state = page.substring(page.indexOf("state=") + 6);

        // The callback carries the real state but a code the sign-in never issued; the backend
        // refuses it and nothing is bound.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                backend.url() + "weibo/callback?code=guessed&state=" + state);
        waitFor(auth::isFinishing);
        assertEquals(app.getString(R.string.binding_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getInstance().getQqDalmeTo());
        assertTrue(backend.settings.accountsOf(user).isEmpty());
    }

    @Test
    public void withoutNetworkTheSignInPageCannotOpen() throws Exception {
        login("sync-offline");
        // With Wi-Fi off before the screen opens, the page cannot be opened and the screen closes
        // with a toast.
        TestEnv.wifi(false);
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        waitFor(auth::isFinishing);
        assertEquals(app.getString(R.string.url_can_not_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedUnbindKeepsTheRowBoundAndClosesTheWait() throws Exception {
        login("sync-unbind-refused");
        // The local flag says sina is bound while the backend holds no account for this new user,
        // so the server refuses the unbind.
        AppConfig.getInstance().setSinaDalmeTo(true);
        // Only created, not started or resumed; the row already shows the bound state from the
        // local flag.
        ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class).create();
        assertRow(sync.get(), R.string.sync_tie, R.drawable.tie_bg);

        sync.get().findViewById(R.id.sync_sina_layout).performClick();
        awaitDialogClosed();
        assertEquals(app.getString(R.string.binding_fail), ShadowToast.getTextOfLatestToast());
        // After the refusal the row still offers unbinding.
        assertRow(sync.get(), R.string.sync_tie, R.drawable.tie_bg);
    }

    private static String login(String name) {
        // The nanoTime suffix keeps user ids apart across tests that share one backend.
        String user = name + "-" + System.nanoTime();
        AppContext.getInstance().setLoginUserId(user);
        return user;
    }

    /** Does what the user does on the weibo sign-in page: opens it, taps Allow, and returns where it leads. */
    private String signIn(String pageUrl) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pulls the value of the state input out of the HTML; if the pattern does not match,
        // replaceAll returns the whole page unchanged.
        String state = html.replaceAll("(?s).*name=\"state\" value=\"([^\"]+)\".*", "$1");
        HttpURLConnection allow = (HttpURLConnection) new URL(backend.url() + "weibo/allow?state=" + state).openConnection();
        // Redirects are not followed so the 302 and its Location header can be read.
        allow.setInstanceFollowRedirects(false);
        assertEquals(302, allow.getResponseCode());
        return allow.getHeaderField("Location");
    }

    private static void awaitDialogClosed() {
        // Passes when no dialog was ever shown or the latest one is closed.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Checks the sina row's label and the resource its background was created from.
     */
    private void assertRow(SyncActivity sync, int text, int background) throws Exception {
        assertEquals(app.getString(text), ((TextView) sync.findViewById(R.id.sync_sina_layout_text)).getText().toString());
        assertEquals(background, shadowOf(sync.findViewById(R.id.sync_sina_img_layout).getBackground()).getCreatedFromResId());
    }

    private void assertQqRow(SyncActivity sync, int text, int background) throws Exception {
        assertEquals(app.getString(text), ((TextView) sync.findViewById(R.id.sync_qq_layout_text)).getText().toString());
        assertEquals(background, shadowOf(sync.findViewById(R.id.sync_qq_img_layout).getBackground()).getCreatedFromResId());
    }
}
