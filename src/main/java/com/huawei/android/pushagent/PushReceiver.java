package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.PushIntents;

/**
 * Base of an application's push receiver. The push agent answers the application through three
 * broadcasts, which the subclass is registered for in the manifest:
 * REGISTRATION (String extra device_token) → onToken, RECEIVE (byte[] extra msg_data, String
 * extra device_token) → onPushMsg, PUSH_STATE (boolean extra push_state) → onPushState.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    /**
     * The agent's token arrived.
     */
    public abstract void onToken(Context context, String token);

    /**
     * A pass-through message arrived; msg is the payload as the server sent it.
     */
    public abstract void onPushMsg(Context context, byte[] msg, String token);

    /**
     * The agent's connection to the push server came up (true) or went down (false).
     */
    public abstract void onPushState(Context context, boolean pushState);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(PushConst.TAG, "PushReceiver onReceive action=" + action);
        if (PushIntents.ACTION_CLIENT_REGISTRATION.equals(action)) {
            String token = intent.getStringExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN);
            // A registration without a token is not passed on.
            if (token != null && token.length() > 0) {
                onToken(context, token);
            }
        } else if (PushConst.ACTION.ACTION_PUSH_MESSAGE.equals(action)) {
            byte[] msg = intent.getByteArrayExtra(PushConst.KEY_TYPE.PUSH_BROADCAST_MESSAGE);
            // A message without a payload is not passed on.
            if (msg != null) {
                onPushMsg(context, msg, intent.getStringExtra(PushConst.KEY_TYPE.PUSH_KEY_DEVICE_TOKEN));
            }
        } else if (PushIntents.ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra(PushConst.KEY_TYPE.PUSHSTATE, false));
        }
    }

    /**
     * Asks the push agent bundled in this application for a token. The answer comes back as the
     * REGISTRATION broadcast, i.e. onToken. pkg_name tells the agent to whom to answer.
     */
    public static void getToken(Context context) {
        Intent intent = new Intent(PushIntents.ACTION_CLIENT_REGISTER);
        intent.putExtra(PushConst.KEY_TYPE.PKGNAME, context.getPackageName());
        // Explicit to this package, where the agent runs; 32 is FLAG_INCLUDE_STOPPED_PACKAGES, as
        // the agent's own broadcasts use.
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        Log.d(PushConst.TAG, "PushReceiver getToken sent for " + context.getPackageName());
    }
}
