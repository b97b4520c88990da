/*
 * Shows the fields of one socket history entry, each in its own TextView. It gets one
 * '|'-separated string in the "value" extra, as built by the socket list screen, and writes each
 * field in turn into the matching view from init. While the activity lives, it installs its own
 * process-wide default exception handler. onDestroy restores the previous one.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

public class SocketInfoDetailActivity extends Activity {
    private static final String TAG = "PushLogS2306";

    public static final String ENTER_SEPARATOR = "\r\n";

    private Thread.UncaughtExceptionHandler mPreviousHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Saved before installing the crash handler so the handler can pass exceptions on and
            // onDestroy can put it back.
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            mHandler = new Thread.UncaughtExceptionHandler() {
                // Logs and reports the crash as event "119", closes this screen, then lets the
                // previous handler run.
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "UncaughtException in SocketInfoDetailActivity: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(SocketInfoDetailActivity.this, "119", Log.getStackTraceString(ex));
                    SocketInfoDetailActivity.this.finish();
                    if (mPreviousHandler != null) {
                        mPreviousHandler.uncaughtException(thread, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(mHandler);

            super.onCreate(savedInstanceState);
            setContentView(ResourceLoader.loadResourceId(this, "layout", "cloudpush_socket_info_detail"));
            TextView[] idArray = init();

            // A missing or empty extra leaves all fields at their layout defaults.
            String value = this.getIntent().getStringExtra("value");
            Log.d(TAG, "value=" + value);
            if (value == null || "".equals(value)) {
                return;
            }

            // 各字段以|分隔，依次填入对应的控件
            String[] splitArray = value.split("\\|");
            // Fields go to the views strictly by position. For example, "3|a|b" puts 3 in the
            // list-ID view, a in the create-time view and b in the connect-time view, and the
            // remaining views keep their defaults.
            for (int i = 0; i < splitArray.length; i++) {
                idArray[i].setText(splitArray[i]);
            }
        } catch (Exception e) {
            Log.e(TAG, "SocketInfoDetailActivity,exception,e=" + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Only restores the earlier handler if ours is still the default.
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        // Dropping both references lets the anonymous handler, which holds this activity, be
        // collected.
        mHandler = null;
        mPreviousHandler = null;
        super.onDestroy();
    }

    /**
     * The array order is the field order of the incoming string: the list row number first, the
     * preference key last. Reordering it would shift every value into the wrong view.
     */
    private TextView[] init() {
        TextView[] idArray =
            {(TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_socketListIdValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_createSocketTimeValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_socketConnectTimeValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_socketDisconnectTimeValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_connectionDurationValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_disconnectExceptionValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_exceptionTypeValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_currentNetworkStatusValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_nextConnectTimeValue")),
                (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_socketIdValue")),};
        return idArray;
    }
}
