package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.model.ui.TabPageActivity;
import com.huawei.android.pushagent.utils.PushIntents;

/**
 * The agent's entry in the manifest: the secret dial code opens the diagnostics screens; every
 * other broadcast of the agent (REGISTER from PushReceiver.getToken, REFRESH_PUSH_CHANNEL,
 * SWITCH) starts PushService with it.
 */
public class PushEventReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (PushIntents.ACTION_SECRET_CODE.equals(intent.getAction())) {
            context.startActivity(new Intent(context, TabPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            context.startService(new Intent(intent).setClass(context, PushService.class));
        }
    }
}
