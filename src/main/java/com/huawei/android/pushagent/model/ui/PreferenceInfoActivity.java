/*
 * Shows one text value passed in the launching intent's "preferenceInfo" extra in a TextView from
 * the "cloudpush_preferenceinfo" layout, and shows a toast and closes when that extra is null or
 * empty. While open it takes over the process-wide default uncaught-exception handler: onCreate
 * installs one that logs, reports event "119", finishes the activity and passes the exception on
 * to the earlier handler, and onDestroy puts the earlier one back.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

public class PreferenceInfoActivity extends Activity {
    private static final String TAG = "PushLogS2306";

    TextView preferenceInfo;

    String info = null;

    private Thread.UncaughtExceptionHandler mPrevHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            mPrevHandler = previousHandler;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("PushLogS2306", "UncaughtException in PushSettings: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(PreferenceInfoActivity.this, "119", Log.getStackTraceString(ex));
                    PreferenceInfoActivity.this.finish();
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
            // Read back so onDestroy can check by identity that the default is still this
            // activity's handler.
            mHandler = Thread.getDefaultUncaughtExceptionHandler();
            super.onCreate(savedInstanceState);

            setContentView(ResourceLoader.loadResourceId(this, "layout", "cloudpush_preferenceinfo"));

            preferenceInfo = ((TextView)findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_info")));
            Intent intent = getIntent();
            info = intent.getStringExtra("preferenceInfo");

            // finish() only schedules closing, so the method still goes on to setText with the
            // same value.
            if ((info == null) || ("".equals(info))) {
                Toast.makeText(this, "this file do not have any details in it ", 1000).show();
                finish();
            }

            preferenceInfo.setText(info);
        } catch (Exception e) {
            Log.e("PushLogS2306", e.toString(), e);
        }
    }

    protected void onDestroy() {
        // Restores the earlier handler only while this one is still installed, so a handler set
        // later by another screen is not overwritten.
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevHandler);
        }
        super.onDestroy();
    }
}
