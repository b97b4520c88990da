/*
 * Pauses the call-show animation when the screen turns off and resumes it when the screen turns
 * on; a user-present broadcast is only logged. Works through static calls on TeleShowAnim, so the
 * receiver keeps no state of its own.
 */
package com.dalmeto.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.mode.anim.TeleShowAnim;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class ScreenUpdateReciever extends BroadcastReceiver {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(ScreenUpdateReciever.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

			logger.d("ACTION_SCREEN_OFF");
			TeleShowAnim.pausePlayAnim();

		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

			logger.d("ACTION_SCREEN_ON");
			TeleShowAnim.continuePlayAnim();

		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			logger.d("ACTION_USER_PRESENT");
		}
	}

}
