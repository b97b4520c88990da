package com.dalmeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dalmeto.storage.fs.SystemStorage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.Backend;
import stubs.XmppServer;

/**
 * The device and servers the app runs against in the tests and the start: the backend stand-in on
 * the port of the setting dalmeto.server (one per test JVM), a mounted SD card with free space,
 * a connected Wi-Fi network and a ready SIM, all set through Robolectric's shadows.
 */
public final class TestEnv {

    private static Backend backend;
    private static XmppServer xmpp;

    private TestEnv() {
    }

    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start();
        }
        return backend;
    }

    /** The XMPP stand-in on the port of the setting dalmeto.im.port (one per test JVM), relaying the backend's show changes. */
    public static synchronized XmppServer xmpp() throws Exception {
        if (xmpp == null) {
            xmpp = XmppServer.start(backend());
        }
        return xmpp;
    }

    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        SystemStorage.initStoragePath();
        wifi(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        return app;
    }

    public static void wifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
