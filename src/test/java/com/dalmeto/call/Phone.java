package com.dalmeto.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.telephony.ISms;
import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.call.ui.CallSurfaceView;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.UIHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.PackageRoutes;

/**
 * The phone of the call tests, through Robolectric's shadows: the call state and number the system
 * reports (the state on the telephony service, the PHONE_STATE and NEW_OUTGOING_CALL broadcasts),
 * the home screen as the running task, Wi-Fi as the connected network (by its type name too), an
 * SMS service for SmsManager, the overlays on the window manager, and friends and show packages
 * already on the phone. As on
 * Android, a call-state listener hears of the current state on its looper after it registers, not
 * from inside listen() as Robolectric's shadow would tell it.
 */
public final class Phone {

    private Phone() {
    }

    /** The device of TestEnv with this telephony service and network list; returns the application. */
    public static Application device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = new TelephonyManager(app) {
            @Override
            public void listen(PhoneStateListener listener, int events) {
                new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, events));
            }
        };
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.TELEPHONY_SERVICE, telephony);
        TestEnv.backend();
        TestEnv.device();
        // Android creates the app's providers when it starts the app; Robolectric on first use, from
        // whichever thread: they are created here, on the main thread.
        for (String authority : new String[] {"com.dalmeto.db.friendprovider", "com.dalmeto.db.downloadtaskprovider"}) {
            app.getContentResolver().acquireContentProviderClient(authority).close();
        }
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The phone's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
        return app;
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** A friend in the app's friends table: style 1 business (show = its picture or package), 0 cartoon. */
    public static Friend friend(String number, String name, int style, String show) throws Exception {
        Friend friend = new Friend();
        friend.setPhoneNumber(number);
        friend.setName(name);
        friend.setIsNetFriend(1);
        friend.setBusinessStyle(style);
        if (style == 1) {
            friend.setmPhoneShowURL(show);
        } else {
            friend.setContentCode(show);
        }
        new FriendProviderOperation(RuntimeEnvironment.getApplication()).insert(friend);
        return friend;
    }

    /**
     * A show package of stubs/packages already unpacked on the SD card (a "_tel" call show under its
     * code). Robolectric gives each test its own SD card folder, while UIHelper.RESOURCE_PATH keeps
     * the folder of the first test that loaded it, so the package goes under both.
     */
    public static void installShow(String folder) throws Exception {
        File from = new File(PackageRoutes.SOURCES, folder);
        for (String root : new String[] {SystemStorage.getResourceRootPath(), UIHelper.RESOURCE_PATH}) {
            File to = new File(root + folder.replace("_tel", ""));
            for (File file : Files.walk(from.toPath()).map(Path::toFile).toArray(File[]::new)) {
                File target = new File(to, from.toPath().relativize(file.toPath()).toString());
                if (file.isDirectory()) {
                    target.mkdirs();
                } else {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** An incoming call rings. */
    public static void ring(String number) {
        state(TelephonyManager.CALL_STATE_RINGING, number);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** The user dials a number: the phone announces it, then goes off hook. */
    public static void dial(String number) {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        offHook();
    }

    /** The call is answered (or placed). */
    public static void offHook() {
        state(TelephonyManager.CALL_STATE_OFFHOOK, null);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
    }

    /** The call ends. */
    public static void hangUp() {
        state(TelephonyManager.CALL_STATE_IDLE, null);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }

    /** The overlays on the window manager. */
    public static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A tap on a control of an overlay; what it posts runs. */
    public static void tap(View overlay, int id) {
        overlay.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The call show surface goes away, as when its window is removed on the phone (Robolectric
     * tells a surface view nothing): the show stops playing.
     */
    public static void stopShows() {
        new CallSurfaceView(RuntimeEnvironment.getApplication(), null).stopAnimation();
    }

    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void state(int state, String number) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
