package com.dalmeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalmeto.storage.fs.SystemStorage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.Backend;
import stubs.XmppServer;

/**
 * The device and servers the app runs against in the tests and the start: the backend stand-in on
 * the port of the setting dalmeto.server (one per test JVM), a mounted SD card with free space (one
 * directory per test JVM, emptied for each test),
 * a connected Wi-Fi network and a ready SIM, all set through Robolectric's shadows.
 */
public final class TestEnv {

    private static Backend backend;
    private static XmppServer xmpp;

    /** The SD card: one directory for the JVM, since the app keeps paths under it in static fields. */
    private static File sdCard;

    private static Application sdCardUser;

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
        ShadowEnvironment.setExternalStorageDirectory(sdCard(app).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        SystemStorage.initStoragePath();
        wifi(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        return app;
    }

    /** The JVM's SD card directory, emptied when a new test (a new Application) first asks for it. */
    private static synchronized File sdCard(Application app) {
        try {
            if (sdCard == null) {
                sdCard = Files.createTempDirectory("sdcard").toFile();
            } else if (sdCardUser != app) {
                try (Stream<Path> files = Files.walk(sdCard.toPath())) {
                    files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(sdCard.toPath())).forEach(f -> f.toFile().delete());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sdCardUser = app;
        return sdCard;
    }

    public static void wifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The device's networks as Android lists them: Wi-Fi ("WIFI") and mobile ("MOBILE"), each
     * named (code that compares getTypeName() needs the name); the one of the given type is
     * connected and active, the other disconnected; -1 connects none.
     */
    public static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo active = null;
        for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            boolean on = t == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, on ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", t == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(t, info);
            active = on ? info : active;
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /**
     * Runs the main looper, its clock moving on 50 ms a step, until the condition holds, while
     * background work runs on real threads; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
