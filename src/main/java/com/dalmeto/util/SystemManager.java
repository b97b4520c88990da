/*
 * Static device checks for root access: running a command through su, matching build fields
 * against fixed device values, and looking up a fixed package name. hasRoot combines them,
 * returning true on a device match before trying the package lookup.
 */
package com.dalmeto.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.DataOutputStream;

public class SystemManager extends Activity{
	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(SystemManager.class);

	/**
	 * Runs the command in an su shell, then exit. Returns true only when nothing throws and the
	 * exit status is zero; a failed exec leaves process null and the finally block swallows that.
	 */
	public static boolean rootCommand(String command){
		Process process = null;
		DataOutputStream os = null;
		
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// The command and an exit line go to the shell's input, so waitFor returns once the
			// shell exits.
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			// A non-zero exit status counts as failure; the finally block still closes the stream
			// and destroys the process.
			if (process.waitFor() != 0) {
				return false;
			}
		} catch (Exception e) {
			logger.e("ROOT REE" +e.getMessage());
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
		}
		logger.d("Root SUC");
		return true;
	}
	
	/**
	 * 判断是否是小米手机
	 * @return
	 */
	public static boolean isMIONE(){
		printLog();
		// Each test asks whether the constant starts with the build field, so it is true when the
		// field equals the constant or is a leading part of it: a model of MI matches, MI-ONE-X
		// does not.
		if("MI-ONE".startsWith(Build.MODEL) || "MIONE".startsWith(Build.BOARD)
				|| "Xiaomi".startsWith(Build.BRAND)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 判断是否是HTC
	 * @return
	 */
	public static boolean isHTCG21(){
		printLog();
		// Exact matches on model or board, unlike the prefix tests in the other checks.
		if("HTC X315e".equals(Build.MODEL) || "runnymede".equals(Build.BOARD)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * 判断是否是荣耀4
	 * @return
	 */
	public static boolean isHoner4(){
		printLog();
		boolean suc = false;
		//SDK版本大于等于15时成立
		if("U8860".startsWith(Build.MODEL) 
				|| "U8860".startsWith(Build.BOARD)
				|| "Huawei".startsWith(Build.BRAND)){
			// Build.VERSION.SDK is a string, so it is trimmed and parsed; the prefix tests above
			// work as in isMIONE.
			if(Integer.parseInt(Build.VERSION.SDK.trim()) >= 15){
				suc = true;
			}
		}
		return suc;
	}
	
	/**
	 * Logs the four fields the device checks compare.
	 */
	private static void printLog(){
		logger.d("Build.MODEL = "+Build.MODEL);
		logger.d("Build.BOARD = "+Build.BOARD);
		logger.d("Build.BRAND = "+Build.BRAND);
		logger.d("Build.VERSION.SDK = "+Build.VERSION.SDK);
	}
	/**
	 * Logs a wider set of build fields under a fixed tag through android.util.Log instead of the
	 * class logger; hasRoot calls it first.
	 */
	private static void fn(){
		Log.d("hahaha", "Build.BOARD = "+Build.BOARD);
		Log.d("hahaha", "Build.BOOTLOADER = "+Build.BOOTLOADER);
		Log.d("hahaha", "Build.BRAND = "+Build.BRAND);
		Log.d("hahaha", "Build.CPU_ABI = "+Build.CPU_ABI);
		Log.d("hahaha", "Build.CPU_ABI2 = "+Build.CPU_ABI2);
		Log.d("hahaha", "Build.DEVICE = "+Build.DEVICE);
		Log.d("hahaha", "Build.DISPLAY = "+Build.DISPLAY);
		Log.d("hahaha", "Build.FINGERPRINT = "+Build.FINGERPRINT);
		Log.d("hahaha", "Build.HARDWARE = "+Build.HARDWARE);
		Log.d("hahaha", "Build.HOST = "+Build.HOST);
		Log.d("hahaha", "Build.ID = "+Build.ID);
		Log.d("hahaha", "Build.MANUFACTURER = "+Build.MANUFACTURER);
		Log.d("hahaha", "Build.MODEL = "+Build.MODEL);
		Log.d("hahaha", "Build.PRODUCT = "+Build.PRODUCT);
		Log.d("hahaha", "Build.RADIO = "+Build.RADIO);
		Log.d("hahaha", "Build.TAGS = "+Build.TAGS);
		Log.d("hahaha", "Build.TYPE = "+Build.TYPE);
		Log.d("hahaha", "Build.UNKNOWN = unknown");
		Log.d("hahaha", "Build.USER = "+Build.USER);
		Log.d("hahaha", "Build.TIME = "+Build.TIME);
	}
	
	public static boolean hasRoot(){
		fn();
		// A device match returns true without querying the package manager.
		if(isMIONE()){
			return true;
		}else{
			final String PKG_SUPER_USER = "com.noshufou.android.su";
			
			// The package manager comes from the application held by AppContext, not from this
			// Activity.
			PackageManager packageManager = AppContext.getInstance()
					.getApplication().getPackageManager();
			PackageInfo packageInfo;
			
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which maps to false.
				packageInfo = packageManager.getPackageInfo(PKG_SUPER_USER, 0);
			} catch (PackageManager.NameNotFoundException e) {
				logger.e("fail NameNotFoundException");
				return false;
			}
			
			if(packageInfo != null){
				logger.e("okok NameNotFoundException");
				return true;
			}else{
				logger.e("fail without NameNotFoundException");
				return false;
			}
			
		}
	}
}
