package com.huawei.android.pushagent.model.recorder.service;

import android.content.Context;

import com.huawei.android.pushagent.utils.Log;

/**
 * Records an agent event (for example "119", a crash in a diagnostics screen) in the log.
 */
public class ReportLog {
    public static void onEvent(Context context, String eventId, String detail) {
        Log.e("PushLogS2306", "event " + eventId + ": " + detail);
    }
}
