/*
 * Shows the push agent's status page, built from a preference XML resource, with the app version
 * and the last push connection, screen and network times. The times come from the multi-process
 * "pushConfig" shared preferences. onCreate loads the layout, wires two clickable entries and
 * starts PushService. It then fills the three status summaries, and onResume fills them again
 * whenever the page comes back to the front. While the activity lives, a process-wide default
 * exception handler of its own is installed. onDestroy puts the previous handler back.
 */
package com.huawei.android.pushagent.model.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

// 链接信息展示窗口
public class PushSettingsPrompt extends PreferenceActivity {
    protected static final String TAG = "PushLogS2306";

    /**
     * Default handler that was in place before onCreate; the crash handler passes each exception
     * on to it, and onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler mPrevHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The previous handler must be read before the new one is installed, or the chain back
            // to it would be lost.
            mPrevHandler = Thread.getDefaultUncaughtExceptionHandler();
            mHandler = new Thread.UncaughtExceptionHandler() {
                // Logs the stack trace, reports it as event "119", closes this screen, then hands
                // the same exception to the earlier handler so the process's normal crash handling
                // still runs.
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(PushSettingsPrompt.TAG, "UncaughtException in PushSettingsPrompt: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(PushSettingsPrompt.this, "119", Log.getStackTraceString(ex));
                    PushSettingsPrompt.this.finish();
                    if (PushSettingsPrompt.this.mPrevHandler != null) {
                        PushSettingsPrompt.this.mPrevHandler.uncaughtException(thread, ex);
                    }
                }
            };
            // The default handler is process-wide, so it also catches uncaught exceptions from
            // other threads while this screen exists.
            Thread.setDefaultUncaughtExceptionHandler(mHandler);
            Log.init(this);
            super.onCreate(savedInstanceState);
            // Resource IDs are looked up by type and name at run time, so the XML and string
            // resources must exist under exactly these names.
            addPreferencesFromResource(ResourceLoader.loadResourceId(this, "xml", "cloudpush_settings_prompt"));

            // 通过资源文件获取版本信息
            this.setPerenceName();
            // 刷新推送通道
            PreferenceScreen prefscreen = (PreferenceScreen) this.findPreference("refresh");
            // Returning false leaves the click to the normal preference handling after the
            // broadcast is sent.
            prefscreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Log.v(PushSettingsPrompt.TAG, "I have press the refresh preference");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped
                    // state get the refresh broadcast too.
                    Intent intent = new Intent("com.huawei.android.push.intent.REFRESH_PUSH_CHANNEL").setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PushSettingsPrompt.this.sendBroadcast(intent);
                    return false;
                }
            });

            // Opens the socket history list; returning true marks the click as handled.
            PreferenceScreen socketInfoPrefscreen = (PreferenceScreen) this.findPreference("socketInfo");
            socketInfoPrefscreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(PushSettingsPrompt.this, SocketInfoListActivity.class);
                    PushSettingsPrompt.this.startActivity(intent);
                    return true;
                }
            });
            // 打开设置界面时启动PushService
            Intent startIntentPushStartService =
                new Intent(PushSettingsPrompt.this, PushService.class);
            // Starts PushService whenever the settings page is created.
            PushSettingsPrompt.this.startService(startIntentPushStartService);
            Log.i(PushSettingsPrompt.TAG, "need to start service after show setting.");
            // MODE_MULTI_PROCESS makes the preferences be re-read, so values written by the push
            // service in another process show up here.
            SharedPreferences mSharedpreference =
                this.getSharedPreferences("pushConfig", Context.MODE_PRIVATE
                    | Context.MODE_MULTI_PROCESS);
            // The three summaries are also filled in onResume, so on first display they are
            // computed twice.
            this.setPerenceConnectInfo(mSharedpreference);
            this.setPerenceScreenInfo(mSharedpreference);
            this.setPerenceNetInfo(mSharedpreference);
        } catch (Exception e) {
            // Everything in onCreate shares this one catch. For example, a missing "refresh"
            // preference throws before the service is started and before any summary is filled.
            Log.i(TAG, "get preference encounter Exception" + e.toString());
        }
    }

    /**
     * Re-reads the stored times on each return to the screen, so the elapsed-seconds figures are
     * current.
     */
    protected void onResume() {
        Log.d(TAG, "enter PushSettings:onResume");
        super.onResume();
        try {
            SharedPreferences mSharedpreference =
                this.getSharedPreferences("pushConfig", Context.MODE_PRIVATE
                    | Context.MODE_MULTI_PROCESS);
            this.setPerenceConnectInfo(mSharedpreference);
            this.setPerenceScreenInfo(mSharedpreference);
            this.setPerenceNetInfo(mSharedpreference);
        } catch (Exception e) {
            Log.i(TAG, "get preference encounter Exception" + e.toString());
        }
    }

    protected void onDestroy() {
        // Restores the earlier handler only if ours is still the default, so a handler that
        // something else installed later is not overwritten.
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevHandler);
        }
        super.onDestroy();
    }

    /**
     * The preference key is itself read from the string resource cloudpush_versionInfo, and its
     * summary becomes the version that CommFun.getVersion returns.
     */
    private void setPerenceName() {
        PreferenceManager pm = this.getPreferenceManager();
        Preference preference = pm.findPreference(this.getResources().getString(ResourceLoader.loadResourceId(this, "string", "cloudpush_versionInfo")));// 获取这个ID的对象
        String pushVerion = CommFun.getVersion(this);
        preference.setSummary(pushVerion);
    }

    // 获取连接信息
    private void setPerenceConnectInfo(SharedPreferences mSharedpreference) {
        // A missing preference store leaves the summary unchanged.
        if (null == mSharedpreference) {
            Log.i(TAG, "ConnectInfo the preference is null");
            return;
        }
        // The stored status flag decides which time the elapsed duration is counted from.
        Boolean lastConnectStatus = mSharedpreference.getBoolean("cloudpush_ConnectStatus", false);
        long lastConnectTime = mSharedpreference.getLong("cloudpush_on", 0);
        long lastDisConnectTime = mSharedpreference.getLong("cloudpush_off", 0);

        PreferenceManager pm = this.getPreferenceManager();
        Preference preference = pm.findPreference("connectInfo");// 获取这个ID的对象
        Log.d("onevent", "ChannelRecorder   lastConnectTime:  " + lastConnectTime + "    lastDisConnectTime  :"
            + lastDisConnectTime);
        String info = "";
        // When connected, the duration is seconds since the last connect, by integer division. For
        // example, a connect 90,500 ms ago shows "90S"; when disconnected, it counts from the last
        // disconnect instead.
        if (lastConnectStatus) {
            info = getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_on")) + ":"
                + (getTime(lastConnectTime) + "\r\n" + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_off")))
                + ":" + getTime(lastDisConnectTime) + "\r\n"
                + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_settings_on_continuetime")) + ":"
                + (System.currentTimeMillis() - lastConnectTime) / 1000 + "S";
        } else {
            info = getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_on")) + ":"
                + (getTime(lastConnectTime) + "\r\n" + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_off")))
                + ":" + getTime(lastDisConnectTime) + "\r\n"
                + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_settings_off_continuetime")) + ":"
                + (System.currentTimeMillis() - lastDisConnectTime) / 1000 + "S";
        }
        // If neither time was ever stored, the summary is cleared instead of showing empty times
        // and a duration counted from zero.
        if (lastConnectTime == 0 && lastDisConnectTime == 0) {
            info = "";
        }
        preference.setSummary(info);
    }

    private void setPerenceScreenInfo(SharedPreferences mSharedpreference) {
        if (null == mSharedpreference) {
            Log.i(TAG, "ScreenInfo the preference is null");
            return;
        }
        // Screen on and off times are only listed, with no duration; a time of 0 prints as an
        // empty string through getTime.
        long lastScreenOn = mSharedpreference.getLong("cloudpush_screen_on", 0);
        long lastScreenOff = mSharedpreference.getLong("cloudpush_screen_off", 0);
        PreferenceManager pm = this.getPreferenceManager();
        Preference preference =
            pm.findPreference(this.getResources().getString(
                ResourceLoader.loadResourceId(this, "string", "cloudpush_screenInfo")));
        Log.d(TAG, " lastScreenOn: " + lastScreenOn + "  lastScreenOff : " + lastScreenOff);

        String info =
            getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_screen_on")) + ":" + getTime(lastScreenOn)
                + "\r\n"
                + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_screen_off")) + ":"
                + getTime(lastScreenOff);

        // Both times at zero means nothing is recorded yet, so the summary is blank.
        if (lastScreenOn == 0 && lastScreenOff == 0) {
            info = "";
        }

        preference.setSummary(info);
    }

    /**
     * 0 means "never recorded" and gives an empty string; any other value is formatted with
     * millisecond precision.
     */
    public String getTime(long time) {
        String reTime = "";
        if (time == 0) {
            reTime = "";
        } else {
            reTime = CommFun.getTimeString(time, "yyyy-MM-dd HH:mm:ss SSS");
        }
        return reTime;
    }

    private void setPerenceNetInfo(SharedPreferences mSharedpreference) {
        if (null == mSharedpreference) {
            Log.i(TAG, "NetInfo the preference is null");
            return;
        }

        // Unlike the connection info, the state here is inferred from which timestamp is newer,
        // not from a stored flag.
        long lastNetConnect = mSharedpreference.getLong("cloudpush_net_on", 0);
        long lastNetDisConnect = mSharedpreference.getLong("cloudpush_net_off", 0);

        PreferenceManager pm = this.getPreferenceManager();
        Preference preference =
            pm.findPreference(this.getResources().getString(ResourceLoader.loadResourceId(this, "string", "cloudpush_netInfo")));
        Log.d(TAG, " lastNetConnect: " + lastNetConnect + "  lastNetDisConnect : " + lastNetDisConnect);

        String info = "";
        // A later connect time counts the duration from the connect. A later disconnect counts
        // from the disconnect. Equal times, including both zero, leave info empty, which blanks
        // the summary.
        if (lastNetConnect > lastNetDisConnect) {
            info = getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_net_on")) + ":"
                + (getTime(lastNetConnect) + "\r\n" + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_net_off")))
                + ":" + getTime(lastNetDisConnect) + "\r\n"
                + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_settings_on_continuetime")) + ":"
                + (System.currentTimeMillis() - lastNetConnect) / 1000 + "S";
        } else if (lastNetConnect < lastNetDisConnect) {
            info = getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_net_on")) + ":"
                + (getTime(lastNetConnect) + "\r\n" + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_net_off")))
                + ":" + getTime(lastNetDisConnect) + "\r\n"
                + getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_settings_off_continuetime")) + ":"
                + (System.currentTimeMillis() - lastNetDisConnect) / 1000 + "S";
        }

        preference.setSummary(info);
    }
}
