/*
 * Supplies the system values named in Constant.SYS_INFO. The Build and Locale values need nothing.
 * The display, network, operator and app-version values read the context given to setContext and
 * return null until it is set.
 */
package insight.android.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * System information appended to hits. The String methods are called by name from Constant.SYS_INFO;
 * they return null (sent as "unknown") rather than throw.
 */
public class TrackingUtil {

	/**
	 * A single static shared by all callers, so setContext must run before the context-based
	 * methods give real values.
	 */
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static String osVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String model() {
		return Build.MODEL;
	}

	public static String manufacturer() {
		return Build.MANUFACTURER;
	}

	public static String resolution() {
		if (context == null) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width comes first, in the current orientation, for example "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String language() {
		return Locale.getDefault().toString();
	}

	public static String network() {
		if (context == null) {
			return null;
		}
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Null when there is no active network; otherwise the type name, such as "WIFI" or
		// "MOBILE".
		return info == null ? null : info.getTypeName();
	}

	public static String operator() {
		if (context == null) {
			return null;
		}
		return ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getNetworkOperatorName();
	}

	public static String appVersion() {
		// There is no null check here: a missing context makes this line throw, and the catch
		// turns that into null.
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

}
