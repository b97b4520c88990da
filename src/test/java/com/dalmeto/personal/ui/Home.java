package com.dalmeto.personal.ui;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dalmeto.TestEnv;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import stubs.Backend;
import stubs.PackageRoutes;
import stubs.ProfileRoutes;

/** Shared steps of the home, profile and history tests: a signed-in user on the device and the backend. */
public final class Home {

    public static final String UID = "u5001";
    public static final String PHONE = "13800005001";

    private static Backend backend;

    /** How many requests the backend had seen when the test signed in. */
    private static int mark;

    private Home() {
    }

    /**
     * The device of TestEnv with UID signed in (as sign-in leaves it) and known to the backend. Each
     * test gets a new Application; the app's singletons that keep the previous one's preferences are
     * dropped so they open this one's.
     */
    public static Backend signedIn() throws Exception {
        backend = TestEnv.backend();
        mark = backend.requests().size();
        Application app = TestEnv.device();
        // the shadow's networks have no type names; the app finds Wi-Fi by the name "WIFI"
        for (NetworkInfo info : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        app.getSharedPreferences(AppContext.TOKEN_VALUE, Context.MODE_PRIVATE).edit()
                .putString("userID", UID).putString("phoneNumber", PHONE).commit();
        AppContext.getInstance().setLoginUserId(UID);
        AppContext.getInstance().setPhoneNumber(PHONE);
        backend.phones.put(UID, PHONE);
        set(ProfileService.class, null, "mProfileService", null);
        set(CartoonResUtil.class, null, "cartoonRes", null);
        return backend;
    }

    /** The signed-in user's profile on the backend, its history just these shows (the last is the current one). */
    public static ProfileRoutes.Profile history(ProfileRoutes.Show... shows) {
        ProfileRoutes.Profile profile = backend.profiles.profile(UID);
        profile.history.clear();
        Collections.addAll(profile.history, shows);
        return profile;
    }

    /** "METHOD path" of the backend requests of this test, in order. */
    public static List<String> requests() {
        List<String> all = backend.requests();
        return all.subList(mark, all.size());
    }

    public static Application app() {
        return (Application) AppContext.getInstance().getApplication();
    }

    /** user.xml as the app keeps it. */
    public static android.content.SharedPreferences user() {
        return AppContext.getInstance().getApplication().getSharedPreferences("user.xml", Context.MODE_PRIVATE);
    }

    /** Copies a package from stubs/packages onto the SD card, as if it was downloaded before. */
    public static void installed(String code) throws Exception {
        copy(new File(PackageRoutes.SOURCES, code), new File(SystemStorage.getResourceRootPath(), code));
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, Object owner, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The device's media store as the picture tests make it: JPEG images, read only; each says how it finds a file. */
    public abstract static class Images extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
