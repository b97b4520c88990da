/*
 * Runs the push agent as a sticky Android service that owns the one push channel and funnels every
 * event into dispatch on the main thread. Other threads reach it only through the static broadcast
 * (post an intent) and send (queue a message on a single sender thread). dispatch handles a few
 * actions itself, such as replying with the stored token, storing state times in pushConfig, or
 * delivering a push to the app. It then always passes the intent, or its replacement, to
 * ConnectMgrProcessor. instance is set once the channel exists and is cleared first on destroy, so
 * later calls are dropped.
 */
package com.huawei.android.pushagent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.android.pushagent.datatype.pushmessage.PushDataReqMessage;
import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.model.channel.IPushChannel;
import com.huawei.android.pushagent.model.channel.SSLPushChannel;
import com.huawei.android.pushagent.model.connectmgr.ConnectMgrProcessor;
import com.huawei.android.pushagent.model.update.VersionUpdater;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.PushIntents;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push agent: holds the channel to the push server and hands every intent of the agent (from
 * PushEventReceiver, its alarms, the system and its own threads) to ConnectMgrProcessor on the
 * main thread. It answers the app's REGISTER with the device token and turns a push from the
 * server into the REGISTRATION and RECEIVE broadcasts of PushReceiver.
 */
public class PushService extends Service {
    private static final String TAG = "PushLogS2306";
    /**
     * Same file name as SystemConfigMgr.CONFIG_FILE, so the token and the connect, network and
     * screen timestamps written here share one prefs file with the config items.
     */
    private static final String CONFIG_FILE = "pushConfig";
    /**
     * Null before onCreate and from the start of onDestroy; broadcast and send read it once and
     * drop their work when it is null.
     */
    private static PushService instance = null;
    /**
     * Bound to the main looper, so every posted dispatch runs on the same thread as the system
     * callbacks and ConnectMgrProcessor sees intents one at a time.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so messages go out one at a time in the order send queued them; it is shut down
     * in onDestroy.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private IPushChannel mPushChannel;
    private ConnectMgrProcessor mConnectMgr;

    /**
     * Dynamically registered receivers are called on the main thread by default, so these system
     * intents are dispatched directly, without a post.
     */
    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dispatch(intent);
        }
    };

    public static PushService getInstance() {
        return instance;
    }

    public IPushChannel getPushChannel() {
        return this.mPushChannel;
    }

    /**
     * Hands an intent of the agent to the running service, on the main thread; dropped when the
     * service is not running.
     */
    public static void broadcast(final Intent intent) {
        // Read once into a local, so a concurrent onDestroy that nulls instance cannot break the
        // calls below.
        final PushService service = instance;
        if (service == null) {
            Log.i(TAG, "PushService not running, drop " + intent.getAction());
            return;
        }
        // Posted under the channel's lock, which send() holds until MSG_SENT is posted, so an
        // answer is never handed on before the sending of its request.
        synchronized (service.mPushChannel) {
            service.mHandler.post(new Runnable() {
                public void run() {
                    service.dispatch(intent);
                }
            });
        }
    }

    /**
     * Sends a message on the channel from a background thread; a failed send closes the channel.
     */
    public static void send(final PushMessage msg) {
        final PushService service = instance;
        if (service == null) {
            Log.e(TAG, "PushService not running, cannot send " + msg);
            return;
        }
        service.mSender.execute(new Runnable() {
            public void run() {
                try {
                    service.mPushChannel.send(msg);
                } catch (Exception e) {
                    Log.e(TAG, "send " + msg + " failed: " + e.toString(), e);
                    // A send failure is not handled here; it is turned into CHANNEL_REQ_CLOSED and
                    // goes through broadcast, so the connect manager reacts on the main thread.
                    broadcast(new Intent(PushIntents.ACTION_CHANNEL_REQ_CLOSED));
                }
            }
        });
    }

    public void onCreate() {
        super.onCreate();
        Log.init(this);
        // The channel is created before instance is published; broadcast synchronizes on
        // mPushChannel, which would throw on a null channel.
        this.mPushChannel = new SSLPushChannel(this);
        instance = this;
        this.mConnectMgr = new ConnectMgrProcessor(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.mSystemReceiver, filter);
        // Checks the installed version once at start; UPDATE_CYCLE_ARRIVED repeats the check
        // later.
        VersionUpdater.checkPushApkVersion(getApplicationContext(), false);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may pass a null intent; it is treated as an
        // internal start request.
        if (intent == null || intent.getAction() == null) {
            intent = new Intent(PushIntents.ACTION_INNER_START_SERVICE);
        }
        dispatch(intent);
        return START_STICKY;
    }

    public void onDestroy() {
        // Cleared first, so broadcast and send calls made during teardown are dropped, not posted
        // to a dying service.
        instance = null;
        unregisterReceiver(this.mSystemReceiver);
        try {
            this.mPushChannel.close();
        } catch (Exception e) {
            Log.e(TAG, "close channel failed: " + e.toString(), e);
        }
        this.mSender.shutdown();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The intent passed to mConnectMgr may be replaced: a REGISTER becomes INNER_START_SERVICE
     * once it has been answered.
     */
    private void dispatch(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "PushService dispatch " + action);
        // Opened on each call with MODE_MULTI_PROCESS, so values written by another process are
        // re-read.
        SharedPreferences config = getSharedPreferences(CONFIG_FILE, Context.MODE_MULTI_PROCESS);
        long now = System.currentTimeMillis();
        if (PushIntents.ACTION_CLIENT_REGISTER.equals(action)) {
            String token = config.getString(PushConst.SERVER.DEVICETOKEN, "");
            String pkgName = intent.getStringExtra(PushConst.KEY_TYPE.PKGNAME);
            // The token is answered only when one is stored and the request names this package or
            // none. An empty token, or pkgName "other.app", gets no reply, but the service start
            // still follows.
            if (token.length() > 0 && (pkgName == null || getPackageName().equals(pkgName))) {
                toApp(new Intent(PushIntents.ACTION_CLIENT_REGISTRATION).putExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN, token),
                        pkgName == null ? getPackageName() : pkgName);
            }
            intent = new Intent(PushIntents.ACTION_INNER_START_SERVICE);
        } else if (PushIntents.ACTION_MSG_RECEIVED.equals(action)) {
            PushMessage msg = (PushMessage) intent.getSerializableExtra(PushIntents.EXTRA_PUSH_MSG);
            if (msg instanceof PushDataReqMessage) {
                deliver(config, (PushDataReqMessage) msg);
            }
        } else if (PushIntents.ACTION_CONNECTED.equals(action) || PushIntents.ACTION_CHANNEL_CLOSED.equals(action)) {
            boolean connected = PushIntents.ACTION_CONNECTED.equals(action);
            // Connect and close both set the status flag and stamp their own key, for example
            // cloudpush_off at the close time, then tell the app the new state.
            config.edit().putBoolean("cloudpush_ConnectStatus", connected)
                    .putLong(connected ? "cloudpush_on" : "cloudpush_off", now).commit();
            toApp(new Intent(PushIntents.ACTION_PUSH_STATE).putExtra(PushConst.KEY_TYPE.PUSHSTATE, connected), getPackageName());
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // getAvailableNetwork returning -1 is taken as no network, so the time is stored under
            // cloudpush_net_off; any other value stamps cloudpush_net_on.
            config.edit().putLong(CommFun.getAvailableNetwork(this) == -1 ? "cloudpush_net_off" : "cloudpush_net_on", now).commit();
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            config.edit().putLong(Intent.ACTION_SCREEN_ON.equals(action) ? "cloudpush_screen_on" : "cloudpush_screen_off", now).commit();
        } else if (PushIntents.ACTION_UPDATE_CYCLE_ARRIVED.equals(action)) {
            VersionUpdater.checkPushApkVersion(getApplicationContext(), false);
        }
        this.mConnectMgr.onReceive(this, intent);
    }

    /**
     * A push names the device's token: a new token is stored and announced (REGISTRATION); data,
     * if any, goes to the app (RECEIVE).
     */
    private void deliver(SharedPreferences config, PushDataReqMessage msg) {
        // A token equal to the stored one sends no REGISTRATION, so the app hears about a token
        // only when it first arrives or changes. A push with zero data bytes produces no RECEIVE.
        String token = msg.getToken();
        if (!token.equals(config.getString(PushConst.SERVER.DEVICETOKEN, ""))) {
            config.edit().putString(PushConst.SERVER.DEVICETOKEN, token).commit();
            toApp(new Intent(PushIntents.ACTION_CLIENT_REGISTRATION).putExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN, token),
                    getPackageName());
        }
        if (msg.getMsgData().length > 0) {
            toApp(new Intent(PushConst.ACTION.ACTION_PUSH_MESSAGE).putExtra(PushConst.KEY_TYPE.PUSH_BROADCAST_MESSAGE, msg.getMsgData())
                    .putExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN, token), getPackageName());
        }
    }

    /**
     * setPackage limits the broadcast to one package, and setFlags replaces any flags the intent
     * already had.
     */
    private void toApp(Intent intent, String pkgName) {
        // 32 is FLAG_INCLUDE_STOPPED_PACKAGES.
        sendBroadcast(intent.setPackage(pkgName).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
    }
}
