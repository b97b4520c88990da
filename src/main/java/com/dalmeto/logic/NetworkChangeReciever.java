/*
 * Receives connectivity broadcasts and reads the "noConnectivity" extra. When the network is not
 * reported as lost, it starts the friend update service inside this app's package and asks
 * SyncManager to send contacts.
 */
package com.dalmeto.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.device.contacts.SyncManager;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Restarts the friend update service and sends the contacts when the network
 * is connected again.
 */
public class NetworkChangeReciever extends BroadcastReceiver {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(NetworkChangeReciever.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false, so a broadcast without it is treated as connected.
		boolean isBreak = intent.getBooleanExtra(
				"noConnectivity", false);
		logger.d("NetworkChangeReciever Net state break" + isBreak);

		if (!isBreak) {// Net is ok
			Intent mIntent = new Intent("com.dalmeto.logic.updatefriend.UpdateFriendService");
			// Setting the package makes the service intent explicit; Android 5.0 and later reject
			// implicit intents passed to startService.
			mIntent.setPackage(context.getPackageName());
			AppContext.getInstance().getApplication().startService(mIntent);
			SyncManager.sendContactsDependNet();
		}

	}
}
