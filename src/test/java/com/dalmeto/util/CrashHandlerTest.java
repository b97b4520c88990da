package com.dalmeto.util;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dalmeto.TestEnv;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

/** G6: the crash file and exit of CrashHandler, and the feedback log of CrashLog. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void tearDown() {
        AppContext.getInstance().setPhoneNumber(null);
    }

    @Test
    public void anUncaughtExceptionIsWrittenToACrashFileAndTheAppExits() throws Exception {
        TestEnv.device();
        // The app's folder on the SD card, as its first download leaves it: the report goes into dalmeto/log.
        assertTrue(new File(SystemStorage.getResourceRootPath()).mkdirs());
        AppContext.getInstance().setPhoneNumber("13800000000");
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join(10000);

        File[] reports = new File(Environment.getExternalStorageDirectory(), "dalmeto/log").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName(), reports[0].getName().matches("\\d{8}_\\d{6}_13800000000\\.cr"));
        String[] lines = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").split("\n");
        assertEquals("Build:201205230932_17908", lines[1]);
        assertEquals("java.lang.IllegalStateException: boom", lines[2]);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theFeedbackLogIsZippedAsFarAsTheHostAllows() throws Exception {
        Application app = TestEnv.device();
        AtomicInteger done = new AtomicInteger(-1);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.set(msg.what);
            }
        };

        new CrashLog(app, handler).onCreate();

        waitFor(() -> done.get() == 1);
        File sd = Environment.getExternalStorageDirectory();
        // logcat, which writes the device's log to feedback.log, does not exist on this host: the
        // collector says so in its service log, and the zip is a closed archive of nothing.
        try (ZipFile zip = new ZipFile(new File(sd, "dalmeto/log/feedback.zip"))) {
            assertEquals(0, zip.size());
        }
        String serviceLog = new String(Files.readAllBytes(new File(sd, "log/Log.log").toPath()), "UTF-8");
        assertTrue(serviceLog, serviceLog.startsWith("CollectorThread == >Cannot run program \"logcat\""));
    }
}
