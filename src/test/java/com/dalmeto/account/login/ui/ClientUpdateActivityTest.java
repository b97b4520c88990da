/*
 * Drives ClientUpdateActivity against the backend. Each test publishes a client version pair with
 * publishClient before opening the screen, then checks which of three outcomes follows: a hand-off
 * to LoginStartActivity, an optional offer whose accept path downloads the APK and starts an
 * install intent, or a forced dialog that cannot be cancelled. setUp gives every test a fresh
 * process. dialogTitled and waitFor poll because the version check and the download finish later
 * than the open call.
 */
package com.dalmeto.account.login.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.account.login.ui.SignInSupport.backend;
import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalmeto.R;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
    }

    /** Opened as MagicReceiveActivity's "update" button opens it. */
    private ClientUpdateActivity open() {
        return Robolectric.buildActivity(ClientUpdateActivity.class, new Intent(app, ClientUpdateActivity.class))
                .setup().get();
    }

    /**
     * It matches on the title text, not just on some dialog existing, because the offer dialog is
     * still the latest one until the download dialog replaces it. The title string is resolved
     * once, outside the polled lambda.
     */
    private AlertDialog dialogTitled(int title) throws Exception {
        String text = app.getString(title);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theCurrentVersionGoesOnToTheStartScreen() throws Exception {
        // This pair is chosen so that the running client counts as current and no dialog appears.
        backend().account.publishClient("1.0", "0.9");
        ClientUpdateActivity update = open();

        // The hand-off comes after the version check, so the test waits with peek, which leaves
        // the intent in place. getNextStartedActivity then consumes it.
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        assertEquals(LoginStartActivity.class.getName(),
                shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
    }

    @Test
    public void anOptionalUpdateDownloadsTheApkAndPromptsItsInstall() throws Exception {
        // The returned value is the URL the backend serves the APK from. It is read again at the
        // end to compare bytes.
        String apk = backend().account.publishClient("1.1", "1.0");
        ClientUpdateActivity update = open();

        AlertDialog offer = dialogTitled(R.string.client_update_id);
        assertEquals(app.getString(R.string.client_update_later),
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting the offer does not download yet. The download dialog's positive button, on the
        // next line, starts it.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogTitled(R.string.client_update_download).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/dalmeto/installapk/ttshow.apk"));
        File file = new File(SystemStorage.getInstallApkPath(), "ttshow.apk");
        // The served bytes are fetched again through the URL, so the saved file must equal exactly
        // what the backend serves.
        try (java.io.InputStream served = new URL(apk).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // The offered version is kept under the key "NewVersion" in preferences of the same name.
        // An empty default would fail the check if nothing were stored.
        assertEquals("1.1", app.getSharedPreferences("NewVersion", 0).getString("NewVersion", ""));
    }

    @Test
    public void aTooOldVersionMustUpdate() throws Exception {
        backend().account.publishClient("2.0", "1.5");
        ClientUpdateActivity update = open();

        AlertDialog force = dialogTitled(R.string.client_update_force);
        assertEquals(app.getString(R.string.cancel), force.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A non-cancelable dialog cannot be dismissed with back, so the user has to choose one of
        // its buttons.
        assertFalse(shadowOf(force).isCancelable());
        assertNotNull(force.getButton(DialogInterface.BUTTON_POSITIVE));
        // Nothing has been started while the forced dialog waits for an answer.
        assertEquals(null, shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void aLaterCheckThatIsUpToDateGoesOnAfterAForcedUpdate() throws Exception {
        backend().account.publishClient("2.0", "1.5");
        open();
        dialogTitled(R.string.client_update_force);

        // Republishing a current pair and opening a second screen in the same process checks that
        // the earlier forced result does not carry over.
        backend().account.publishClient("1.0", "0.9");
        ClientUpdateActivity later = open();

        waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
        assertEquals(LoginStartActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
