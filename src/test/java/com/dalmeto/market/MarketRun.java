package com.dalmeto.market;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.Backend;

/** Helpers of the market and magic tests: waiting for background work, signing a user in. */
public final class MarketRun {

    private MarketRun() {
    }

    /**
     * Wi-Fi or mobile connected, the other one not, with the type names ("WIFI", "MOBILE") a device
     * reports and NetworkUtil matches.
     */
    public static void network(int connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(info(connected, true));
        int other = connected == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(other, info(other, false));
    }

    private static NetworkInfo info(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    /**
     * Android creates the providers of the manifest when the process starts, before any app code
     * runs; Robolectric creates them on first use. Using them once does what the start does, so a
     * provider the app makes by hand later finds the database helper set up with the application.
     */
    public static void startProviders() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String uri : new String[] {"content://com.dalmeto.db.friendprovider/friends",
                "content://com.dalmeto.db.downloadtaskprovider/download_task"}) {
            Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Removes what earlier runs left on the SD card for these codes: packages, big images, magic. */
    public static void forget(String... codes) {
        for (String code : codes) {
            for (String path : new String[] {SystemStorage.getResourceRootPath() + code,
                    SystemStorage.getResourceRootPath() + code + ".zip", SystemStorage.getResourceRootPath() + code + "_tel.zip",
                    SystemStorage.getBigImagePath() + code + ".lp", SystemStorage.getCachePath() + code + ".lp",
                    SystemStorage.getMagicPath() + code, SystemStorage.getMagicPath() + code + ".zip"}) {
                delete(new File(path));
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run for a while with the main looper turning. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Signs a user in as the login stores it (user id under token_userID), or signs out with "". */
    public static void signIn(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppContext.TOKEN_VALUE, Context.MODE_PRIVATE)
                .edit().putString("userID", userId).commit();
        AppContext.getInstance().setLoginUserId(userId);
    }

    /** How many requests of a path reached the backend so far. */
    public static long count(Backend backend, String path) {
        return backend.requests().stream().filter(r -> r.endsWith(" " + path)).count();
    }
}
