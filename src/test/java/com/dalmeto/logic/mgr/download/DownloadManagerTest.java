/*
 * Drives the download manager singleton through its listener. The Recorder turns each start and
 * finish into an id string and each failure into an "id code" string, so every test can assert
 * order and codes as plain strings. Downloads go to the stub backend. The queue and network tests
 * hold fetches behind a semaphore gate so that several are running or waiting at once, then
 * release permits one at a time. Device state (network type, external storage state, disk stats)
 * is set through TestEnv and Robolectric shadows before each begin call. The storage test delivers
 * card broadcasts by idling the main looper.
 */
package com.dalmeto.logic.mgr.download;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.dalmeto.TestEnv;
import com.dalmeto.storage.db.DownloadTaskProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import stubs.Backend;

/** DownloadManager's queue, refusals and checks, and the network and card receivers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Payload the backend serves. Its length is the announced size of every entity, except where a
     * test changes the size to provoke a refusal or a size mismatch.
     */
    private static final byte[] BYTES = "eight by eight placeholder picture".getBytes();

    private Backend backend;
    private Application app;
    /**
     * JUnit makes a new test instance for each test, so each test starts with empty recorder
     * lists.
     */
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh backend and a device on Wi-Fi. Tests that need another
        // network or storage state change it afterwards.
        backend = TestEnv.backend();
        app = TestEnv.device();
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void queueStartsUserDownloadsFirstThenHigherPriorityThenTheNewest() throws Exception {
        // Every Fq download resolves to this one path (see begin). Each released permit lets one
        // held fetch finish, which frees a running slot for the next queued task.
        Semaphore gate = backend.friends.gate("files/Fq.lp", BYTES);
        try {
            // both start at once and make the same new cache folder
            begin("Fq1", 30001, 5);
            begin("Fq2", 30001, 5);
            waitFor(() -> rec.starts().size() == 2);
            // With Fq1 and Fq2 running and held at the gate, Fq3 to Fq6 can only wait in the
            // queue.
            begin("Fq3", 30001, 5);
            begin("Fq4", 30001, 7);
            // The pause gives Fq5 a later creation time than Fq3, so of the two priority-5 tasks
            // the newer one is expected to start first.
            Thread.sleep(5);
            begin("Fq5", 30001, 5);
            begin("Fq6", 30000, 1);
            // Repeating a running id (Fq1) and a queued id (Fq3) each fails at once with its own
            // code, and neither is started a second time.
            begin("Fq1", 30001, 5);
            begin("Fq3", 30001, 5);
            assertEquals("[Fq1 20009, Fq3 20010]", rec.fails().toString());

            // Each release completes one running download. Waiting for the start count to reach n
            // keeps the releases one at a time, so the recorded order is the queue's own choice.
            // Expected: Fq6 (type 30000, priority 1) before Fq4 (priority 7), then Fq5 before Fq3.
            for (int started = 3; started <= 6; started++) {
                gate.release();
                int n = started;
                waitFor(() -> rec.starts().size() == n);
            }
            // The replaceAll keeps only the Fq-and-digit part of each recorded entry.
            assertEquals("[Fq1, Fq2, Fq6, Fq4, Fq5, Fq3]", rec.starts().toString().replaceAll("[a-zA-Z]*(Fq\\d)", "$1"));
        } finally {
            // Spare permits let any held fetch finish even when an assertion failed, so no
            // download stays blocked after the test.
            gate.release(10);
        }
        // Waits outside the finally block until all six have finished, so neither refused repeat
        // cancelled the task it repeated.
        waitFor(() -> rec.finishes().size() == 6);
    }

    @Test
    public void refusalsCarryTheCodeOfWhatIsMissing() throws Exception {
        String url = backend.packages.put("files/Fr.lp", BYTES);
        // Each refusal below is set up by one missing condition. Fr1 meets a removed card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        begin(entity("Fr1", url, BYTES.length), 30000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks with 10 free and 10 available. Fr2 announces 1 << 20 = 1,048,576
        // bytes, which the space check refuses.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        begin(entity("Fr2", url, 1 << 20), 30000);
        TestEnv.device();
        // -1 is the value of ConnectivityManager.TYPE_NONE, so Fr3 is refused for lack of a
        // connection.
        TestEnv.network(-1);
        begin(entity("Fr3", url, BYTES.length), 30000);
        // On mobile data, type 30001 (Fr4) is refused, and so is a type-30000 entity that asks for
        // Wi-Fi (Fr5). Both carry the same code.
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        begin(entity("Fr4", url, BYTES.length), 30001);
        DownloadEntity wifiOnly = entity("Fr5", url, BYTES.length);
        wifiOnly.setmNetworkType(DownloadConst.NETWORK_PRIORITY_WIFI);
        begin(wifiOnly, 30000);
        // A URL that cannot be parsed fails with its own code.
        begin(entity("Fr6", "no url", BYTES.length), 30000);

        assertEquals("[Fr1 20001, Fr2 20000, Fr3 20003, Fr4 20004, Fr5 20004, Fr6 20002]", rec.fails().toString());
        // All six are refused before any start callback.
        assertTrue(rec.starts().isEmpty());
    }

    @Test
    public void aFileOfAnotherSizeThanAnnouncedFailsAndIsDropped() throws Exception {
        String url = backend.packages.put("files/Fs.lp", BYTES);
        // Announcing one byte more than the backend serves makes the downloaded file's size
        // disagree with the entity.
        begin(entity("Fs1", url, BYTES.length + 1), 30000);
        waitFor(() -> !rec.fails().isEmpty());

        assertEquals("[Fs1 20014]", rec.fails().toString());
        // After the failure, neither the partial .tmp file in the cache folder nor the running
        // task is left behind.
        assertFalse(new File(SystemStorage.getCachePath() + "Fs1.lp.tmp").exists());
        assertFalse(DownloadManager.getInstance().isTaskDownloading("Fs1", 70002));
    }

    @Test
    public void mobileNetworkWithoutTheUsersPermissionCancelsRunningDownloads() throws Exception {
        // Fm1 is held at its gate, so it is still running when the network changes.
        Semaphore gate = backend.friends.gate("files/Fm.lp", BYTES);
        try {
            begin("Fm1", 30000, 5);
            waitFor(() -> rec.starts().size() == 1);
            // The user's mobile-data permission is turned off before the switch, which makes the
            // connectivity broadcast cancel the download rather than keep it.
            AppConfig.getInstance().setEnableMobileNet(0);
            TestEnv.network(ConnectivityManager.TYPE_MOBILE);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> !rec.fails().isEmpty());

            // The cancel reports the same code as the mobile-network refusals in the refusals
            // test.
            assertEquals("[Fm1 20004]", rec.fails().toString());
            assertFalse(DownloadManager.getInstance().isTaskDownloading("Fm1", 70002));
        } finally {
            gate.release(10);
            // the row stays for a resume on a later network; not in this test run
            new DownloadTaskProviderOperation(app).delete("Fm1_70002");
        }
    }

    @Test
    public void aMountedCardSetsTheStoragePathsAgainAndAnUnmountWithStorageLeftGoesOn() throws Exception {
        // With the card removed, the resource root is built from a null external path, which gives
        // the literal "null/dalmeto/resource/".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SystemStorage.initStoragePath();
        assertEquals("null/dalmeto/resource/", SystemStorage.getResourceRootPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric registers a manifest receiver with the actions of its filter only (not the
        // file scheme), so the card broadcasts go without their file: data
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // Idling the main looper delivers the broadcast to the receiver before the path is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/dalmeto/resource/",
                SystemStorage.getResourceRootPath());

        // unmounted while the external storage stays mounted (a phone with flash memory): the app goes on
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/dalmeto/resource/",
                SystemStorage.getResourceRootPath());
    }

    private void begin(String contentId, int downloadType, int priority) {
        // Builds the URL from the first two letters of the id. Every Fq id therefore shares
        // files/Fq.lp and its gate, while Fm1 gets files/Fm.lp.
        DownloadEntity entity = entity(contentId, backend.url() + "files/Fq.lp".replace("Fq", contentId.substring(0, 2)), BYTES.length);
        entity.setmTaskPriority(priority);
        begin(entity, downloadType);
    }

    private void begin(DownloadEntity entity, int downloadType) {
        // The recorder is passed as the listener, so every callback lands in its lists.
        DownloadManager.getInstance().beginDownload(entity, rec, downloadType);
    }

    private static DownloadEntity entity(String contentId, String url, long size) {
        DownloadEntity entity = new DownloadEntity();
        entity.setmContentId(contentId);
        entity.setmDownloadUrl(url);
        entity.setmFileSize(size);
        // All entities are image thumbnails. Only id, URL and size vary here, plus priority and
        // network type set by the callers.
        entity.setEntityType(DownloadConst.ENTITY_TYPE_IMAGE_THUMBNAIL);
        return entity;
    }

    /** Keeps the listener calls: "id" on start and finish, "id code" on fail. */
    static class Recorder extends DowloadTaskListenerImpl {
        /**
         * Synchronized lists, because callbacks can arrive from download threads while the test
         * thread polls them.
         */
        private final List<String> starts = Collections.synchronizedList(new ArrayList<String>());
        private final List<String> finishes = Collections.synchronizedList(new ArrayList<String>());
        private final List<String> fails = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onDownloadStart(DownloadEntity entity) {
            starts.add(entity.getmContentId());
        }

        @Override
        public void onDownloadFinish(DownloadEntity entity) {
            finishes.add(entity.getmContentId());
        }

        @Override
        public void onDownloadFail(DownloadEntity entity, int code) {
            fails.add(entity.getmContentId() + " " + code);
        }

        List<String> starts() {
            // Copies the list under its lock, so the test reads and prints a snapshot that later
            // callbacks cannot change.
            return new ArrayList<String>(starts);
        }

        List<String> finishes() {
            return new ArrayList<String>(finishes);
        }

        List<String> fails() {
            return new ArrayList<String>(fails);
        }
    }
}
