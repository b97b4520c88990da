/*
 * Runs MonitorControlor threads against the backend's monitor route and checks what they upload
 * and what they keep in the store and preferences. Each run starts a controller with a type and
 * joins it, so uploads and stored state are final before asserting. Type 2 stores a login and
 * sends the activation info; type 3 sends the login with its events and then the logout. The
 * second test makes the server fail uploads to check that activation is retried at the next login
 * and then not sent again.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.huawei.android.dsm.notepad.util.NPMonitor.data.MonitorDataOpenHelper;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.MonitorEventInfo;
import com.dalmeto.TestEnv;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.NPMonitorConstant;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MonitorRoutes;

/** G2: reports go to the upload stand-in that the setting npmonitor.url names. */
@RunWith(RobolectricTestRunner.class)
public class MonitorControlorTest {

    private MonitorRoutes server;
    private List<JSONObject> uploads;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Mounted storage and a connected Wi-Fi network must exist before any run; deleting the
        // store file and resetting the static activation time and flag keep state from leaking
        // between tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        server = TestEnv.backend().monitor;
        uploads = server.reports;
        uploads.clear();
        new File(NPMonitorConstant.MONITOR_XML_STORE_ADDRESS).delete();
        NPMonitorConstant.ACTIVE_TIME = "";
        MonitorControlor.SWITC_FLAG = true;
    }

    @After
    public void tearDown() {
        MonitorControlor.SWITC_FLAG = false;
        // These static fields outlive the test, so the flag and the shared server's failure count
        // are put back.
        server.answersBeforeFailure = Integer.MAX_VALUE;
    }

    private void run(int type) throws InterruptedException {
        // join waits for the thread to finish, so everything it uploaded and stored is visible to
        // the asserts.
        MonitorControlor monitor = new MonitorControlor(app, type);
        monitor.start();
        monitor.join();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0);
    }

    @Test
    public void loginEventLogoutAreStoredAndUploaded() throws Exception {
        run(2);
        JSONObject stored = MonitorDataOpenHelper.getMonitorJsonObject(0);
        String loginTs = stored.getString("local_login_ts");
        assertEquals("dalmeto", stored.getString("package_id"));
        // The event is added after the login run, so it travels with the login report sent by the
        // logout run.
        MonitorEventInfo.getInstance().addEventInfo(2, 0, "note saved");
        run(3);

        assertEquals(3, uploads.size());
        JSONObject active = uploads.get(0).getJSONObject("DEVICE_ACTIVE_INFO");
        assertEquals("dalmeto", active.getString("package_id"));
        assertEquals(loginTs, active.getString("local_active_time"));
        assertEquals(4, active.getInt("connect_type"));
        JSONObject login = uploads.get(1);
        assertEquals(loginTs, login.getJSONObject("USR_LOGIN_INFO").getString("local_login_ts"));
        JSONObject event = login.getJSONArray("SELFDEF_EVENT_INFO").getJSONObject(0);
        assertEquals(100110030001L, event.getLong("event_id"));
        assertEquals("note saved", event.getString("event_value"));
        JSONObject logout = uploads.get(2).getJSONObject("USR_LOGOUT_INFO");
        assertEquals(loginTs, logout.getString("local_login_ts"));
        assertEquals(14, logout.getString("local_logout_ts").length());
        assertTrue(logout.getLong("duration") >= 0);

        // after all answers the store keeps only the activation info, and the device is active
        assertTrue(prefs().getBoolean(NPMonitorConstant.MONITOR_ACTIVE, false));
        // Once all three uploads are answered, the store holds only the activation fields and the
        // event list is empty.
        stored = MonitorDataOpenHelper.getMonitorJsonObject(0);
        assertEquals("dalmeto", stored.getString("package_id"));
        assertFalse(stored.has("local_login_ts"));
        assertEquals(0, MonitorEventInfo.getInstance().getEventInfo().length());
    }

    @Test
    public void failedActivationUploadIsRetriedAtNextLoginThenNotSentAgain() throws Exception {
        // With 0 answers before failure the server fails every upload, yet reports still records
        // each one.
        server.answersBeforeFailure = 0;
        run(2);
        run(3);
        assertEquals(3, uploads.size());
        assertFalse(prefs().getBoolean(NPMonitorConstant.MONITOR_ACTIVE, false));
        // The failed activation leaves the device inactive and records when the failure started.
        assertNotEquals(0L, prefs().getLong(NPMonitorConstant.ACTIVE_UPLOAD_FAILURE_START_TIME, 0));

        server.answersBeforeFailure = Integer.MAX_VALUE;
        uploads.clear();
        // The next login run resends the activation, which now succeeds.
        run(2);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).has("DEVICE_ACTIVE_INFO"));
        assertTrue(prefs().getBoolean(NPMonitorConstant.MONITOR_ACTIVE, false));

        uploads.clear();
        // Activation is not repeated: only the login and the logout are sent.
        run(3);
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(0).has("USR_LOGIN_INFO"));
        assertTrue(uploads.get(1).has("USR_LOGOUT_INFO"));
    }
}
