/*
 * Runs the periodic check for a newer push package, offers it in a system-alert dialog, and shows
 * download progress in a notification. getInstance builds one shared instance, schedules the cycle
 * alarm and starts a background thread that prepares a Looper and creates mUpdateHandler.
 * checkPushApkVersion leads to checkNewVersion, which waits for that handler and passes it to
 * UpdateManager.checkApk. Messages arriving on the handler then show the dialog, update or finish
 * the progress notification, or end the cycle. isUpdating blocks overlapping checks until a
 * terminal path clears it. The "update_remind" preferences hold last_update_time and the version
 * names the user chose to stop hearing about, and destory cancels the alarm, quits the looper and
 * drops the instance.
 */
package com.huawei.android.pushagent.model.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.tools.AlarmTools;
import com.huawei.android.pushagent.utils.tools.PushPreferences;
import com.huawei.android.pushagent.utils.tools.PushServiceTools;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

import java.io.File;

public class VersionUpdater {
    private static final String TAG = "PushLogS2306";
    /**
     * Set by getInstance and cleared by destory, so after destory the next getInstance builds a
     * fresh instance with a new handler thread.
     */
    static VersionUpdater updater;
    private AlertDialog mAlertDialog;
    private Context mContext;
    private NotificationManager mNotifyManager;
    private Notification mProgressNotify;
    private UpdateManager mUpdateManager;
    /**
     * Stays null until the background thread has run; checkNewVersion polls for it through
     * waitThreadStarted before using it.
     */
    private Handler mUpdateHandler = null;
    /**
     * Runs on the dedicated "mInitUpdateHandlerThread", so handleMessage executes on that thread
     * rather than the main thread, and the thread stays inside Looper.loop until destory quits the
     * looper.
     */
    private Runnable mInitUpdateHandlerRunnable = new Runnable() {
        public void run() {
            initUpdateHandler();
        }

        private void initUpdateHandler() {
            if (VersionUpdater.this.mUpdateHandler == null) {
                Log.d("PushLogS2306", "init updateHandler");
                // Must come before the no-argument Handler constructor, which binds to the current
                // thread's Looper and fails if the thread has none.
                Looper.prepare();
                VersionUpdater.this.mUpdateHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case PushConst.Update.CHECK_NEW_VERSION:
                                // Only the first entry is read: the bundle carries a count under
                                // "fileCount" and names under indexed keys, of which only
                                // "versionName0" is used.
                                Bundle bundle = msg.getData();
                                int versionCount = 0;
                                String versionName = "";
                                if (bundle != null) {
                                    Log.d("PushLogS2306", "bundle=" + bundle);
                                    if (bundle.containsKey("fileCount")) {
                                        versionCount = bundle.getInt("fileCount");
                                        Log.d("PushLogS2306", "versionCount=" + versionCount);
                                    }
                                    // For example, fileCount 2 with versionName0 present gives
                                    // that name, while fileCount 0 leaves versionName at its
                                    // initial value.
                                    if (versionCount > 0 && bundle.containsKey("versionName0")) {
                                        versionName = bundle.getString("versionName0");
                                        Log.d("PushLogS2306", "versionName=" + versionName);
                                    }
                                    Log.d("PushLogS2306", "new version is available:" + versionName);
                                    PushPreferences pushPrefs = new PushPreferences(VersionUpdater.this.mContext, "update_remind");
                                    // A key for this version exists only if the user ticked the
                                    // checkbox in an earlier dialog for the same version, see
                                    // handleNolongerUpdateRemind.
                                    boolean isUpdateRemind = pushPrefs.containsKey(versionName) ? false : true;
                                    if (isUpdateRemind) {
                                        // The constructor reads last_update_time back, so the
                                        // three-day gap survives a restart of the process.
                                        pushPrefs.saveLong("last_update_time", System.currentTimeMillis());
                                        // remind again after three days
                                        AlarmTools.setDelayAlarm(VersionUpdater.this.mContext,
                                                new Intent("com.huawei.android.push.intent.UPDATE_CYCLE_ARRVIED"), 259200000);
                                        // Keeps the in-memory gate in step with the alarm so
                                        // non-forced checks are skipped until then.
                                        VersionUpdater.this.nextNotifyTime = System.currentTimeMillis() + 259200000;
                                        // isUpdating stays true here; it is cleared later by a
                                        // dialog button, a dialog cancel, or the end of a
                                        // download.
                                        VersionUpdater.this.initUpdateTipDialog(versionName);
                                        break;
                                    }
                                    Log.d("PushLogS2306", new StringBuilder(String.valueOf(versionName)).append(" exsits in update_remind.xml,no need to update remind.").toString());
                                    // The version is suppressed, so the cycle ends here and later
                                    // checks are not blocked.
                                    VersionUpdater.this.isUpdating = false;
                                    return;
                                }
                                VersionUpdater.this.isUpdating = false;
                                return;
                            case PushConst.Update.DOWNLOADING:
                            case PushConst.Update.DOWNLOAD_DONE:
                                // mProgressNotify exists only after the user pressed the
                                // update-now button, so progress messages arriving before then are
                                // dropped.
                                if (VersionUpdater.this.mProgressNotify != null) {
                                    Log.d("PushLogS2306", "mProgressNotify is not null.");
                                    Bundle downloadInfo = msg.getData();
                                    int progress = 0;
                                    if (downloadInfo != null && downloadInfo.containsKey("progress")) {
                                        progress = downloadInfo.getInt("progress");
                                    }
                                    // For example, progress 100 with "apkFilePath" present takes
                                    // the install branch, while progress 42 only refreshes the bar
                                    // below.
                                    if (progress >= 100 && downloadInfo.containsKey("apkFilePath")) {
                                        Log.d("PushLogS2306", "download completely , begin to install new apk");
                                        VersionUpdater.this.isUpdating = false;
                                        String apkFilePath = downloadInfo.getString("apkFilePath");
                                        File apkfile = new File(apkFilePath);
                                        // When the downloaded file is gone, the progress
                                        // notification is removed and the bar is not refreshed.
                                        if (!apkfile.exists()) {
                                            VersionUpdater.this.mNotifyManager.cancel(0);
                                            break;
                                        }
                                        Intent installIntent = new Intent("android.intent.action.VIEW");
                                        // A VIEW intent with the package-archive MIME type and a
                                        // file URI, so tapping the notification hands the
                                        // downloaded file to whatever handles that type.
                                        installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
                                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // FLAG_UPDATE_CURRENT makes a matching existing
                                        // PendingIntent take this intent's extras instead of
                                        // creating a second one.
                                        PendingIntent contentIntent = PendingIntent.getActivity(VersionUpdater.this.mContext, ResourceLoader.loadResourceId(VersionUpdater.this.mContext, "string", "cloudpush_app_name"), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        VersionUpdater.this.mProgressNotify.contentIntent = contentIntent;
                                        VersionUpdater.this.mProgressNotify.icon = android.R.drawable.stat_sys_download_done;
                                    } else {
                                        Log.d("PushLogS2306", "current download progress is " + progress);
                                    }
                                    // The bar's maximum is 100, so progress is treated as a
                                    // percentage and the text shows the same number with a percent
                                    // sign.
                                    VersionUpdater.this.mProgressNotify.contentView.setTextViewText(ResourceLoader.loadResourceId(VersionUpdater.this.mContext, "id", "cloudpush_content_view_text"), new StringBuilder(String.valueOf(progress)).append("%").toString());
                                    VersionUpdater.this.mProgressNotify.contentView.setProgressBar(ResourceLoader.loadResourceId(VersionUpdater.this.mContext, "id", "cloudpush_content_view_progress"), 100, progress, false);
                                    // Posting with id 0 again replaces the same notification
                                    // instead of adding a new one.
                                    VersionUpdater.this.mNotifyManager.notify(0, VersionUpdater.this.mProgressNotify);
                                    break;
                                }
                                break;
                            case PushConst.Update.DOWNLOAD_ERROR:
                                // A failed download ends the cycle and removes the progress
                                // notification.
                                VersionUpdater.this.isUpdating = false;
                                VersionUpdater.this.cancelNotification();
                                break;
                            default:
                                // Any other message code also ends the cycle, so isUpdating cannot
                                // stay set for an unknown message.
                                VersionUpdater.this.isUpdating = false;
                                break;
                        }
                        super.handleMessage(msg);
                    }
                };
                Looper.loop();
            }
        }
    };
    /**
     * Holds the same value, 0, that every notify and cancel call here passes as the notification
     * id.
     */
    private final int PROGRESSNOTIFYCATION = 0;
    /**
     * Set when a check starts; checkNewVersion refuses to start another while it is true. It is
     * written from the handler thread, dialog callbacks and checkNewVersion.
     */
    public boolean isUpdating = false;
    /**
     * Time in milliseconds before which checks that are not forced are skipped.
     */
    private long nextNotifyTime = 0;
    /**
     * Starts from the default config item; the constructor replaces it with the value
     * SystemConfigMgr.getValue returns for this context.
     */
    private boolean isSupportUpdate = ((Boolean) SystemConfigMgr.CFG_DEFAULT_ITEM.get("cloudpush_isSupportUpdate").itemValue).booleanValue();

    /**
     * Bound to the dialog checkbox for one version name, so ticking it suppresses reminders for
     * that version only.
     */
    private class OnVersionCodeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private String versionName;

        private OnVersionCodeCheckedChangeListener(String versionName) {
            this.versionName = "";
            this.versionName = versionName;
        }

        public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
            Log.d("PushLogS2306", "chechbox status change :" + isChecked);
            handleNolongerUpdateRemind(isChecked);
        }

        /**
         * Ticking stores the version name as a key with an empty value and unticking removes it;
         * the handler tests only whether the key exists, never its value.
         */
        private void handleNolongerUpdateRemind(boolean isChecked) {
            PushPreferences pushPrefs = new PushPreferences(VersionUpdater.this.mContext, "update_remind");
            if (isChecked) {
                if (!pushPrefs.containsKey(this.versionName)) {
                    pushPrefs.saveString(this.versionName, "");
                    Log.d("PushLogS2306", "save the key :" + this.versionName);
                }
            } else if (pushPrefs.containsKey(this.versionName)) {
                pushPrefs.removeKey(this.versionName);
                Log.d("PushLogS2306", "remove the key :" + this.versionName);
            }
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private VersionUpdater(Context context) {
        this.mContext = null;
        this.mContext = context;
        if (this.mUpdateHandler != null) {
            Log.e("PushLogS2306", "mUpdateHandler is not null, maybe aready start updateThread");
            return;
        }
        this.isSupportUpdate = ((Boolean) SystemConfigMgr.getValue(this.mContext, "cloudpush_isSupportUpdate")).booleanValue();
        // With last_update_time saved at T, nextNotifyTime is T plus three days; with nothing
        // saved the default is now minus three days plus 10000 ms, so the first check falls about
        // ten seconds after creation.
        this.nextNotifyTime = this.mContext.getSharedPreferences("update_remind", Context.MODE_PRIVATE).getLong("last_update_time", (System.currentTimeMillis() - 259200000) + 10000) + 259200000;
        AlarmTools.setDelayAlarm(this.mContext, new Intent("com.huawei.android.push.intent.UPDATE_CYCLE_ARRVIED"), this.nextNotifyTime - System.currentTimeMillis());
        // The handler is created asynchronously on this thread, which is why checkNewVersion must
        // wait for mUpdateHandler before using it.
        new Thread(this.mInitUpdateHandlerRunnable, "mInitUpdateHandlerThread").start();
    }

    /**
     * Synchronized on the class so concurrent first calls create one instance; the context of the
     * first caller is kept for the instance's lifetime.
     */
    public static synchronized VersionUpdater getInstance(Context context) {
        if (updater == null) {
            updater = new VersionUpdater(context);
        }
        return updater;
    }

    private void initUpdateTipDialog(String versionName) {
        Log.d("PushLogS2306", "enter initUpdateTipDialog.");
        // Layout, view ids and strings are looked up by name through ResourceLoader rather than by
        // generated constants.
        View dialogView = View.inflate(this.mContext, ResourceLoader.loadResourceId(this.mContext, "layout", "cloudpush_update_dialog_view"), null);
        TextView newVersionTipView = (TextView) dialogView.findViewById(ResourceLoader.loadResourceId(this.mContext, "id", "cloudpush_newVersionTip"));
        newVersionTipView.setText(this.mContext.getResources().getString(ResourceLoader.loadResourceId(this.mContext, "string", "cloudpush_update_available"), versionName));
        ((CheckBox) dialogView.findViewById(ResourceLoader.loadResourceId(this.mContext, "id", "cloudpush_updateInfoShowTip"))).setOnCheckedChangeListener(new OnVersionCodeCheckedChangeListener(versionName));
        // A dialog that is already showing is kept and shown again, so the view just inflated is
        // used only when a new dialog is built.
        if (this.mAlertDialog == null || !this.mAlertDialog.isShowing()) {
            this.mAlertDialog = new AlertDialog.Builder(this.mContext).setTitle(ResourceLoader.loadResourceId(this.mContext, "string", "cloudpush_update_dialog_title")).setView(dialogView).setNegativeButton(ResourceLoader.loadResourceId(this.mContext, "string", "cloudpush_not_update_now"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining ends the cycle; the next non-forced check still waits for
                    // nextNotifyTime.
                    VersionUpdater.this.isUpdating = false;
                }
            }).setPositiveButton(ResourceLoader.loadResourceId(this.mContext, "string", "cloudpush_update_now"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("PushLogS2306", "clicked update_now button");
                    // The UpdateManager is given the background handler, which is where the
                    // download progress and completion messages are handled.
                    if (VersionUpdater.this.mUpdateManager == null) {
                        VersionUpdater.this.mUpdateManager = UpdateManager.getUpdateManagerInstance(VersionUpdater.this.mContext, VersionUpdater.this.mUpdateHandler);
                    }
                    // The download starts before mProgressNotify is assigned, and the handler
                    // drops progress messages while that field is still null.
                    VersionUpdater.this.mUpdateManager.downloadApk();
                    VersionUpdater.this.mNotifyManager = (NotificationManager) VersionUpdater.this.mContext.getSystemService("notification");
                    VersionUpdater.this.mProgressNotify = new Notification(17301633, "", System.currentTimeMillis());
                    Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(VersionUpdater.this.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    VersionUpdater.this.mProgressNotify.flags = 16;
                    VersionUpdater.this.mProgressNotify.contentIntent = pendingIntent;
                    VersionUpdater.this.mProgressNotify.contentView = new RemoteViews(VersionUpdater.this.mContext.getPackageName(), ResourceLoader.loadResourceId(VersionUpdater.this.mContext, "layout", "cloudpush_progress_bar_layout"));
                    VersionUpdater.this.mProgressNotify.contentView.setTextViewText(ResourceLoader.loadResourceId(VersionUpdater.this.mContext, "id", "cloudpush_content_view_text"), "0%");
                    // Id 0 is the same id the handler updates and cancelNotification removes.
                    VersionUpdater.this.mNotifyManager.notify(0, VersionUpdater.this.mProgressNotify);
                }
            }).create();
        }
        // Outside touches cannot dismiss the dialog; a cancel still reaches the listener below,
        // which clears isUpdating.
        this.mAlertDialog.setCanceledOnTouchOutside(false);
        this.mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Log.d("PushLogS2306", "dialog cancel.");
                VersionUpdater.this.isUpdating = false;
            }
        });
        // system alert window type, so the dialog can show outside an activity
        this.mAlertDialog.getWindow().setType(2003);
        // The window type must be set before show for the dialog to appear outside an activity.
        this.mAlertDialog.show();
    }

    private void cancelNotification() {
        // Both fields are set only once a download has started, so before that there is nothing to
        // cancel.
        if (this.mNotifyManager != null && this.mProgressNotify != null) {
            this.mNotifyManager.cancel(0);
        }
    }

    /**
     * Makes sure the shared instance exists, then delegates; isForceCheck bypasses both the
     * isSupportUpdate setting and the nextNotifyTime gate.
     */
    public static void checkPushApkVersion(Context context, boolean isForceCheck) {
        getInstance(context);
        if (updater == null) {
            Log.e("PushLogS2306", "System not init, may be some err in checkPushApkVersion()");
        } else {
            updater.checkNewVersion(isForceCheck);
        }
    }

    private synchronized void checkNewVersion(boolean isForceCheck) {
        // For example, with isForceCheck false, isSupportUpdate true and the current time still
        // before nextNotifyTime, the method returns without doing anything.
        if (isForceCheck || (this.isSupportUpdate && System.currentTimeMillis() >= this.nextNotifyTime)) {
            if (this.isUpdating) {
                Log.d("PushLogS2306", "Downloading apk , can not check new version");
            } else {
                if (!PushServiceTools.isPkgInstall(this.mContext, "com.huawei.android.pushagent")) {
                    Log.e("PushLogS2306", "push apk is not installed , not to check new version.");
                }
                // A result of -1 from getAvailableNetwork is treated as having no network.
                if (-1 == CommFun.getAvailableNetwork(this.mContext)) {
                    Log.d("PushLogS2306", "no network,can not check new version.");
                } else {
                    // Set before the handler wait and checkApk so overlapping calls see a check in
                    // progress and back out.
                    this.isUpdating = true;
                    Log.d("PushLogS2306", "begin to check PushService new version, mUpdateHandler:" + this.mUpdateHandler);
                    // May block the caller for about 1.1 seconds while the handler thread starts.
                    waitThreadStarted();
                    if (this.mUpdateHandler != null) {
                        this.mUpdateManager = UpdateManager.getUpdateManagerInstance(this.mContext, this.mUpdateHandler);
                        this.mUpdateManager.checkApk();
                        Log.d("PushLogS2306", "checkNewVersion,checkApk.");
                    } else {
                        Log.e("PushLogS2306", "begin to check version but handler is null, may be system in init!");
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the class like getInstance. The alarm is cancelled even when no instance
     * exists, and quitting the looper lets Looper.loop return so the handler thread ends.
     */
    public static synchronized void destory(Context context) {
        AlarmTools.cancelAlarm(context, new Intent("com.huawei.android.push.intent.UPDATE_CYCLE_ARRVIED"));
        if (updater != null) {
            // Disables non-forced checks on an instance that other code may still hold a reference
            // to.
            updater.isSupportUpdate = false;
            updater.cancelNotification();
            if (updater.mUpdateHandler != null) {
                updater.mUpdateHandler.getLooper().quit();
            }
            updater = null;
        }
    }

    /**
     * Polls every 100 ms and returns once the handler is set or after the eleventh sleep, when
     * sleepCount exceeds 10, so it waits about 1.1 seconds at most. An interrupt is only logged,
     * and the loop keeps waiting.
     */
    private void waitThreadStarted() {
        int sleepCount = 0;
        while (this.mUpdateHandler == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.i("PushLogS2306", "sleep exception");
                e.printStackTrace();
            }
            sleepCount++;
            Log.i("PushLogS2306", "waitThreadStarted,Thread,sleep,sleepCount=" + sleepCount);
            if (10 < sleepCount) {
                return;
            }
        }
    }
}
