/*
 * Preference screen built from the "cloudpush_settings" XML resource, with an action-bar Up button
 * that acts as Back. onCreate installs a default uncaught-exception handler that logs, reports
 * event "119", finishes the screen and passes the exception on to the earlier handler. onDestroy
 * restores the earlier handler and clears both references.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

@SuppressWarnings("deprecation")
public class PushSettings extends PreferenceActivity {
    protected static final String TAG = "PushLogS2306";

    Intent intent;

    private Thread.UncaughtExceptionHandler previousHandler;

    private Thread.UncaughtExceptionHandler ownHandler;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("PushLogS2306", "UncaughtException in PushSettings: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(PushSettings.this, "119", Log.getStackTraceString(ex));
                    PushSettings.this.finish();
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
            // Read back so onDestroy can compare by identity before restoring previousHandler.
            ownHandler = Thread.getDefaultUncaughtExceptionHandler();
            Log.init(this);

            // ActionBar exists from API level 11, so older releases get no Up button; a null
            // action bar is skipped.
            if (Build.VERSION.SDK_INT >= 11) {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(ResourceLoader.loadResourceId(this, "xml", "cloudpush_settings"));
        } catch (Exception e) {
            Log.e("PushLogS2306", e.toString(), e);
        }
    }

    protected void onDestroy() {
        // Restores the earlier handler only while this one is still installed, so a later screen's
        // handler stays. The fields are then cleared, which drops the handler that refers to this
        // activity.
        if (ownHandler != null && Thread.getDefaultUncaughtExceptionHandler() == ownHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        ownHandler = null;
        previousHandler = null;
        super.onDestroy();
    }

    /**
     * The Up button (android.R.id.home) behaves like Back and is reported as handled; all other
     * items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
