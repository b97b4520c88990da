package com.huawei.android.pushagent.utils.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.huawei.android.pushagent.PushService;

/**
 * The agent's timers. Each fires its Intent at PushService, which hands it on like any other
 * intent of the agent; an alarm is known by its action, so setting it again replaces it.
 */
public class AlarmTools {
    public static void setAlarmLoops(Context context, Intent intent, long intervalMs) {
        getAlarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMs, intervalMs, toService(context, intent));
    }

    public static void setDelayAlarm(Context context, Intent intent, long delayMs) {
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                toService(context, intent));
    }

    public static void cancelAlarm(Context context, String action) {
        cancelAlarm(context, new Intent(action));
    }

    public static void cancelAlarm(Context context, Intent intent) {
        getAlarmManager(context).cancel(toService(context, intent));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent toService(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent).setClass(context, PushService.class);
        return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
