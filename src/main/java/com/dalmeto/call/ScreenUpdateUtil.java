/*
 * Holds one shared ScreenUpdateReciever in static fields and registers or unregisters it with a
 * given Context for screen on and off broadcasts. Failures in either call are caught and logged,
 * not thrown.
 */
package com.dalmeto.call;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class ScreenUpdateUtil {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(ScreenUpdateUtil.class);

	private static ScreenUpdateUtil instance = null;
	private static ScreenUpdateReciever screenReciever = null;

	public static ScreenUpdateUtil getInstance() {
		// Both the instance and the receiver are recreated when either is null, so they are always
		// set together.
		if (instance == null || screenReciever == null) {
			instance = new ScreenUpdateUtil();
			screenReciever = new ScreenUpdateReciever();
		}
		return instance;
	}

	/**
	 * register screen receiver
	 */
	public void registerScreenReceiver(Context context) {
		try {
			// Only screen on and off are added, so this registration never delivers
			// ACTION_USER_PRESENT to the receiver.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			context.registerReceiver(screenReciever, filter);
		} catch (Exception e) {
			logger.e("registerScreenReceiver err =", e);
		}
	}

	/**
	 * unregister screen receiver
	 */
	public void unregisterScreenReceiver(Context context) {
		try {
			// Should be called with the same Context used for registration; unregistering a
			// receiver that Context never registered throws IllegalArgumentException, which is
			// logged here.
			if (screenReciever != null)
				context.unregisterReceiver(screenReciever);
		} catch (Exception e) {
			logger.e("unregisterScreenReceiver err =", e);
		}
	}
	
}
