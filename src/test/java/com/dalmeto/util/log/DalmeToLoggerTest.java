package com.dalmeto.util.log;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dalmeto.TestEnv;
import com.dalmeto.account.login.ui.LoginStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** G6: once the Application has initialised logging, the app's log lines go to dalmeto.log on the SD card. */
@RunWith(RobolectricTestRunner.class)
public class DalmeToLoggerTest {

    @Test
    public void theStartScreensLogLinesReachTheLogFile() throws Exception {
        TestEnv.device();

        Robolectric.buildActivity(LoginStartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Pattern set by DalmeToLoggerFactory.init: "%d{ISO8601} %c{1} [%P] [%t] %m %T".
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dalmeto.log").toPath()), "UTF-8");
        assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} LoginStartActivity \\[INFO\\] \\[[^\\]]+\\] mUserID：,mPhoneNumber\n.*"));
    }
}
