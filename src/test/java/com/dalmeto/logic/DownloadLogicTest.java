package com.dalmeto.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmeto.TestEnv;
import com.dalmeto.storage.db.DownloadTaskProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import stubs.Backend;

/**
 * C6: DownloadLogic → DownloadService (createTrade, getDownloadUrl) → DownloadManager →
 * DownloadTask → unzip and validate, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLogicTest {

    private Backend backend;
    private Application app;
    private final List<Message> got = new ArrayList<Message>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        app = TestEnv.device();
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it has been handled, so a copy is kept.
                got.add(Message.obtain(msg));
            }
        };
    }

    @Test
    public void businessPackageDownloadsUnzipsAndPassesItsValidator() throws Exception {
        int before = backend.requests().size();
        DownloadLogic.downloadBusinessImagePackage(handler, "F100", 30000);
        // The first message of kind 80003 is expected to carry 80005 in arg1.
        Message end = waitFor(80003);

        assertEquals(80005, end.arg1);
        String root = SystemStorage.getResourceRootPath();
        assertTrue(new File(root + "F100/gif.xml").isFile());
        assertTrue(new File(root + "F100/image/0001.lp").isFile());
        // The zip is gone once it has been unpacked.
        assertFalse(new File(root + "F100.zip").exists());
        assertEquals("[POST DSMMessage/createTrade.action, POST DSMMessage/getDownloadUrl.action, GET packages/F100.zip]",
                backend.requests().subList(before, backend.requests().size()).toString());
        // The task's row is removed from the table after success.
        assertEquals(0, rows("F100"));
    }

    @Test
    public void callShowPackageIsAskedWithoutTradeAndUnzippedIntoTheCartoonFolder() throws Exception {
        int before = backend.requests().size();
        // Unlike the business package, no createTrade request is expected, and the _tel zip is
        // unpacked into the cartoon tele-show folder.
        DownloadLogic.downloadCartoonCallShow(handler, "F200", 30000);

        assertEquals(80005, waitFor(80003).arg1);
        assertTrue(new File(SystemStorage.getCartoonTeleShowPath("F200") + "/telshow.xml").isFile());
        assertEquals("[POST DSMMessage/getDownloadUrl.action, GET packages/F200_tel.zip]",
                backend.requests().subList(before, backend.requests().size()).toString());
    }

    @Test
    public void aSecondRequestForARunningDownloadIsRefused() throws Exception {
        byte[] zip = backend.packages.find("F100");
        // The F100 response is held back by this semaphore, so the first download is still running
        // when the second request comes.
        Semaphore gate = backend.friends.gate("packages/F100.zip", zip);
        try {
            DownloadLogic.downloadBusinessImagePackage(handler, "F100", 30000);
            // Waits until the first task counts as downloading, so the second call meets a running
            // task.
            TestEnv.waitFor(() -> DownloadLogic.isTaskDownloading("F100", 70003));
            DownloadLogic.downloadBusinessImagePackage(handler, "F100", 30000);

            assertEquals(20009, waitFor(20019).arg1);
        } finally {
            // Releases ten permits in finally, so the held response is let through even when an
            // assertion failed.
            gate.release(10);
        }
        // The refused duplicate does not stop the first download from finishing.
        assertEquals(80005, waitFor(80003).arg1);
    }

    @Test
    public void aBrokenDownloadIsKeptAndResumedWithRangeWhenTheNetworkReturns() throws Exception {
        byte[] zip = backend.packages.find("F200");
        // The first response for F200 stops after 300 bytes; a later one is served in full.
        backend.friends.cutOnce("packages/F200.zip", zip, 300);
        File tmp = new File(SystemStorage.getResourceRootPath() + "F200.zip.tmp");

        DownloadLogic.downloadCartoonInteraction(handler, "F200", 30000);
        TestEnv.waitFor(() -> tmp.length() == 300);
        // the network goes: the task waits for it, then gives up with 20003 and stays in the DB
        TestEnv.network(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(20003, waitFor(20019).arg1);
        assertEquals(1, rows("F200"));
        // The partial file is kept at 300 bytes for the resume.
        assertEquals(300, tmp.length());

        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        File config = new File(SystemStorage.getResourceRootPath() + "F200/cartoon.xml");
        // Both must hold: the package is unpacked and the task row is gone.
        TestEnv.waitFor(() -> config.isFile() && rows("F200") == 0);

        // The resumed request asks from byte 300, the length already kept in the tmp file.
        assertTrue(backend.friends.ranges.contains("bytes=300-"));
        assertTrue(new File(SystemStorage.getResourceRootPath() + "F200/wave/image/f001.lp").isFile());
    }

    private int rows(String contentId) {
        // Counts the task rows for one content id; 0 after success, 1 while a broken download
        // waits.
        Cursor c = new DownloadTaskProviderOperation(app).query(null, "content_id=?", new String[] { contentId }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The handler's first message of that kind, once it came; taken from the list. */
    private Message waitFor(int what) {
        // Polls until a message of that kind has come.
        TestEnv.waitFor(() -> got.stream().anyMatch(m -> m.what == what));
        Message message = got.stream().filter(m -> m.what == what).findFirst().get();
        // Removing the message lets a later wait for the same kind get the next one.
        got.remove(message);
        return message;
    }
}
