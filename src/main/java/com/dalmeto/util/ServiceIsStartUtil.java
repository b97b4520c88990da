package com.dalmeto.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

/**
 * 判断服务是否已经启动.
 */
public final class ServiceIsStartUtil {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ServiceIsStartUtil.class);

	/** Enough for every service of this app. */
	private static final int MAX_SERVICES = 200;

	private ServiceIsStartUtil() {
	}

	/**
	 * @param context any context of the app
	 * @param serviceClassName full class name of the service, e.g.
	 *            "com.dalmeto.logic.updatefriend.UpdateFriendService"
	 * @return true when no running service has that class (it has not been created yet, or has
	 *         stopped); false when it is running
	 */
	public static boolean isServiceNotCreate(Context context, String serviceClassName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || serviceClassName == null) {
			return true;
		}
		List<RunningServiceInfo> services = am.getRunningServices(MAX_SERVICES);
		if (services != null) {
			for (RunningServiceInfo info : services) {
				if (info.service != null && serviceClassName.equals(info.service.getClassName())) {
					LOGGER.d(serviceClassName + " is running");
					return false;
				}
			}
		}
		LOGGER.d(serviceClassName + " is not running");
		return true;
	}
}
