package com.huawei.android.pushagent.model;

import android.content.Context;
import android.content.Intent;

/**
 * A receiver inside the push service: PushService hands it the agent's intents in-process, on the
 * main thread, instead of registering it with the system.
 */
public abstract class PushVirtualReceiver {
    public abstract void onReceive(Context context, Intent intent);
}
