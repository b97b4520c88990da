/*
 * Shows editable push settings from the "cloudpush_push_config" layout and writes each change back
 * through SystemConfigMgr. On every onResume it walks the default config item names and binds the
 * view whose resource id equals each name: Boolean items to a CheckBox, and String items to a
 * TextView that opens an edit dialog. Either listener updates its CFG_TYPE and calls
 * onConfigChange, which stores the value and broadcasts it inside this package. onDestroy restores
 * the earlier default uncaught-exception handler only if the one set in onCreate is still current.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.android.pushagent.datatype.CFG_TYPE;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

public class PushConfigActivity extends Activity {
    protected static final String TAG = "PushLogS2306";

    private Thread.UncaughtExceptionHandler mPrevHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // This replaces the process-wide default handler until onDestroy, so uncaught exceptions
            // from any thread report event "119", finish this activity and reach the previous handler.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            mPrevHandler = prev;
            // Kept in a field so onDestroy can tell by identity whether it is still the default
            // handler.
            mHandler = new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("PushLogS2306", "UncaughtException in PushConfigActivity: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(PushConfigActivity.this, "119", Log.getStackTraceString(ex));
                    PushConfigActivity.this.finish();
                    if (prev != null) {
                        prev.uncaughtException(thread, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(mHandler);
            super.onCreate(savedInstanceState);

            setContentView(ResourceLoader.loadResourceId(this, "layout", "cloudpush_push_config"));
        } catch (Exception e) {
            Log.e("PushLogS2306", e.toString(), e);
        }
    }

    protected void onDestroy() {
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevHandler);
        }
        super.onDestroy();
    }

    /**
     * Bound to one config item; each toggle stores the new boolean in itemValue and saves and
     * broadcasts it through onConfigChange.
     */
    class OnCheckBoxChangeLister implements CompoundButton.OnCheckedChangeListener {
        private CFG_TYPE config;

        public OnCheckBoxChangeLister(CFG_TYPE config) {
            this.config = config;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                this.config.itemValue = isChecked;
                Log.i("PushLogS2306", "enter onCheckedChanged  onCheckedChanged the config:" + this.config);

                PushConfigActivity.this.onConfigChange(this.config);
            } catch (Exception pe) {
                Log.i("PushLogS2306", "get isRecordLog  preference encounter Exception" + pe.toString());
            }
        }
    }

    /**
     * Opens an OK/Cancel dialog with an EditText prefilled from the tapped TextView. On OK the
     * typed text goes into the config through setItemValue, is shown back in the view, and is
     * saved and broadcast; Cancel changes nothing.
     */
    class OnEditViewCheckLister implements View.OnClickListener {
        private CFG_TYPE config;

        public OnEditViewCheckLister(CFG_TYPE config) {
            this.config = config;
        }

        public void onClick(View v) {
            final EditText inputServer = new EditText(PushConfigActivity.this);
            TextView clickView = (TextView)v;
            inputServer.setText(clickView.getText());
            AlertDialog.Builder builder = new AlertDialog.Builder(PushConfigActivity.this);
            builder.setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).setNegativeButton(android.R.string.cancel, null);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PushConfigActivity.OnEditViewCheckLister.this.config.setItemValue(inputServer.getText().toString());
                    TextView clickView = (TextView)v;
                    // Shows itemValue rather than the raw input, so the view matches what
                    // setItemValue stored.
                    clickView.setText((String)PushConfigActivity.OnEditViewCheckLister.this.config.itemValue);
                    PushConfigActivity.this.onConfigChange(PushConfigActivity.OnEditViewCheckLister.this.config);
                }
            });
            builder.show();
        }
    }

    protected void onResume() {
        try {
            super.onResume();
            // Items are bound only when the manager instance is available; an exception in any
            // initView is caught here and stops the remaining items.
            if (SystemConfigMgr.getInstance(this) != null) {
                for (String itemName : SystemConfigMgr.CFG_DEFAULT_ITEM.keySet()) {
                    initView(itemName);
                }
            }
        } catch (Exception e) {
            Log.e("PushLogS2306", e.toString(), e);
        }
    }

    /**
     * Unknown item names are logged and skipped, and items of any class other than Boolean or
     * String get no view.
     */
    public void initView(String itemName) {
        Log.d("PushLogS2306", "enter initView(cfg:" + itemName + ")");

        CFG_TYPE curCfg = SystemConfigMgr.getConfig(this, itemName);
        if (curCfg == null) {
            Log.e("PushLogS2306", "no this config, itemName:" + itemName);
            return;
        }

        Class itemClass = curCfg.itemClass;
        if (Boolean.class == itemClass) {
            CheckBox cb = (CheckBox)findViewById(ResourceLoader.loadResourceId(this, "id", curCfg.itemName));

            // The listener is attached after setChecked, so loading the stored state does not fire
            // onConfigChange; running again on each resume replaces the earlier listener.
            cb.setChecked((Boolean)SystemConfigMgr.getValue(this, curCfg.itemName));
            cb.setOnCheckedChangeListener(new OnCheckBoxChangeLister(curCfg));
        } else if (String.class == curCfg.itemClass) {
            TextView tv = (TextView)findViewById(ResourceLoader.loadResourceId(this, "id", curCfg.itemName));

            tv.setText((String)curCfg.itemValue);
            // The default value from CFG_DEFAULT_ITEM shows as a hint while the text is empty.
            tv.setHint((String)SystemConfigMgr.CFG_DEFAULT_ITEM.get(itemName).itemValue);
            tv.setOnClickListener(new OnEditViewCheckLister(curCfg));
        }
    }

    /**
     * Persists the value, then broadcasts com.huawei.android.push.SWITCH limited to this package,
     * carrying the item name and the value as a string, e.g. "true" or "false" for a checkbox.
     */
    private void onConfigChange(CFG_TYPE config) {
        Log.d("PushLogS2306", "enter onConfigChange(config:" + config + ")");

        SystemConfigMgr.setValue(this, config);

        Intent intent = new Intent("com.huawei.android.push.SWITCH");
        intent.setPackage(getPackageName());
        intent.putExtra("config_name", config.itemName);
        intent.putExtra("config_value", String.valueOf(config.itemValue));
        sendBroadcast(intent);
    }
}
