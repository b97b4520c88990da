/*
 * Static helpers that report device and app details, run an external command, and close HTTP
 * objects without throwing. The constructor ignores its argument and mContext starts null, so
 * setContext must be called before getDeviceIMSI, getAppVersionName, getPackageVersionName or
 * getPackageVersionCode. The package version lookups fall back to fixed defaults when the package
 * is missing. exec returns the command's standard error and standard output combined into one
 * string.
 */
package com.huawei.android.pushagent.model.update.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.huawei.android.pushagent.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class Util
{

	public Util(Context context)
	{

	}

	private static String TAG = "PushLogS2306";
	private static Context mContext = null;

	private static final String DEFAULT_PACKAGE_VERSION_CODE = "1100";
	private static final String DEFAULT_PACKAGE_VERSION_NAME = "1.1.0";

	/**
	 * 设置上下文，以便后面使用
	 * 
	 * @param context
	 */
	public static void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * 得到设备型号
	 */
	public static String getDeviceMode()
	{
		return Build.MODEL;
	}

	/**
	 * 得到设备imsi
	 */
	public static String getDeviceIMSI()
	{
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId can return null, for example with no SIM present, and that null is
		// passed through to the caller.
		return tm.getSubscriberId();
	}

	/**
	 * 获得App版本号
	 * 
	 * @return 版本号字符串
	 */
	public static String getAppVersionName()
	{
		String versionName = "";
		try
		{
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

			versionName = pi.versionName;
			// A null or empty versionName yields an empty string. A failed lookup is logged and
			// also returns the initial empty value.
			if (versionName == null || versionName.length() <= 0)
			{
				return "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		return versionName;
	}

	/**
	 * 获取当前语言
	 */
	public static String getTelephoneLanguage()
	{
		String lanCh = Locale.getDefault().getLanguage();
		String lanCountry = Locale.getDefault().getCountry();

		// Only the exact zh/CN pair maps to cn. zh with TW, or any other language, falls through
		// to en.
		if (lanCh.equals("zh") && lanCountry.equals("CN"))
		{
			return "cn";
		}

		if (lanCh.equals("en"))
		{
			return "en";
		}

		// 默认返回英文
		return "en";
	}

	/**
	 * 得到设备SDK 版本号
	 */
	public static String getDeviceSDKVersion()
	{
		String deviceSDK = Build.VERSION.SDK;
		Log.d(TAG, "DeviceSDKVersion=" + deviceSDK);
		return deviceSDK;
	}

    public static String getFirmWare()
    {
        String osVersion = Build.DISPLAY;
        
        return osVersion;
    }

	public static String getPackageName()
	{
		return "com.huawei.android.pushagent";
	}

	/**
	 * 得到应用版本号
	 */
	public static String getPackageVersionName()
	{
		String versionName = DEFAULT_PACKAGE_VERSION_NAME;

		try
		{
			// NameNotFoundException keeps the default 1.1.0. Any other exception, such as a
			// NullPointerException when setContext was never called, propagates to the caller.
			versionName = mContext.getPackageManager().getPackageInfo("com.huawei.android.pushagent", 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return versionName;
	}

	/**
	 * 得到应用版本号
	 */
	public static String getPackageVersionCode()
	{
		String versionCode = DEFAULT_PACKAGE_VERSION_CODE;

		try
		{
			// versionCode is an int turned into text, so 1100 becomes "1100", the same form as the
			// default.
			versionCode = String.valueOf(mContext.getPackageManager().getPackageInfo("com.huawei.android.pushagent", 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return versionCode;
	}

	/**
	 * exec指定的命令
	 */
	public static String exec(String[] cmds)
	{
		String resultRet = "";
		InputStream inIs = null;
		InputStream errIs = null;
		Process process = null;

		ProcessBuilder pb = new ProcessBuilder(cmds);

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = pb.start();
			errIs = process.getErrorStream();
			inIs = process.getInputStream();
			final InputStream outIs = inIs;
			final ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
			// Standard output is drained on a second thread so that a full pipe can't block the
			// child while standard error is being read.
			Thread outReader = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						int b = -1;
						while ((b = outIs.read()) != -1)
						{
							outBaos.write(b);
						}
					}
					catch (IOException e)
					{
						Log.e(TAG, "exec(): " + e.getMessage(), e);
					}
				}
			};
			outReader.start();
			int read = -1;

			// Standard output is read on a separate thread while standard error is read here.
			while ((read = errIs.read()) != -1)
			{
				baos.write(read);
			}
			// Waits for stdout to reach end of stream, so outBaos is complete before it is copied.
			outReader.join();

			// The result is stderr, then a newline, then stdout. A command that writes only "ok"
			// to stdout returns "\nok".
			baos.write('\n');
			outBaos.writeTo(baos);

			byte[] data = baos.toByteArray();
			// Decoded with the platform default charset. On any exception the result stays the
			// empty string.
			resultRet = new String(data);
		}
		catch (IOException e)
		{
			Log.e(TAG, "exec(): " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "exec(): " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (errIs != null)
				{
					errIs.close();
				}
				if (inIs != null)
				{
					inIs.close();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "exec()" + e.getMessage(), e);
			}
			if (process != null)
			{
				try
				{
					process.destroy();
				}
				catch (Exception ex)
				{
				}
			}
		}
		return resultRet;
	}

	/**
	 * 关闭
	 * 
	 * @param httpRequestBase
	 */
	public static void closeQuietly(HttpRequestBase httpRequestBase)
	{
		if (null != httpRequestBase)
		{
			try
			{
				// abort cancels the request and releases its connection, even after the response
				// has been fully read.
				httpRequestBase.abort();
			}
			catch (Exception ioe)
			{
				Log.e(TAG, "close input stream failed." + ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * 关闭
	 * 
	 * @param httpClient
	 */
	public static void closeQuietly(HttpClient httpClient)
	{
		if (null != httpClient)
		{
			try
			{
				httpClient.getConnectionManager().shutdown();
			}
			catch (Exception ioe)
			{
				Log.e(TAG, "close input stream failed." + ioe.getMessage(), ioe);
			}
		}
	}

}
