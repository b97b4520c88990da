package com.dalmeto.market;

import static com.dalmeto.TestEnv.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalmeto.TestEnv;
import com.dalmeto.system.context.AppContext;

import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

/** Helpers of the market and magic tests: the device on Wi-Fi, waiting for background work, signing a user in. */
public final class MarketRun {

    private MarketRun() {
    }

    /** TestEnv's device on Wi-Fi, with the backend. */
    public static Backend onWifi() throws Exception {
        Backend backend = TestEnv.backend();
        TestEnv.device();
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        return backend;
    }

    /** Lets background work run for a while with the main looper turning. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Signs a user in as the login stores it (user id under token_userID), an account the backend
     * knows; "" signs out.
     */
    public static void signIn(String userId) throws Exception {
        if (!userId.isEmpty()) {
            TestEnv.backend().phones.put(userId, "138" + String.format("%08d", Math.abs(userId.hashCode()) % 100000000));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(AppContext.TOKEN_VALUE, Context.MODE_PRIVATE)
                .edit().putString("userID", userId).commit();
        AppContext.getInstance().setLoginUserId(userId);
    }

    /** How many requests of a path reached the backend so far. */
    public static long count(Backend backend, String path) {
        return backend.requests().stream().filter(r -> r.endsWith(" " + path)).count();
    }
}
