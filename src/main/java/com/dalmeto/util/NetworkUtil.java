/*
 * Reports device connectivity and decides whether downloads may use the network. The decision
 * combines an app-level network switch, Wi-Fi state and a mobile-data preference stored in
 * AppConfig. checkNetwork returns NETWORK_FIRST while that preference is still unset;
 * showFirstNetWorkDialog then asks the user and stores the answer, which later checkNetwork calls
 * read. The dialog flag and dialog instance are static, so every caller in the process shares
 * them.
 */
package com.dalmeto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalmeto.R;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class NetworkUtil
{
	private static final String TAG = "NetworkUtil";
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(NetworkUtil.class);
	
	// 网络可用
	public static final int NETWORK_AVALIBLE = 0;
	// 网络不可用
	public static final int NETWORK_NOT_AVALIBLE = 1;
	//第一次提示
	public static final int NETWORK_FIRST = -1;
	
	public static final int NETWORKTPYE=9;
	
	
	/**
	 * Set when the dialog is first shown and never cleared in this class, so the dialog appears at
	 * most once while the class stays loaded.
	 */
	private static boolean isCustomDialogShow = false;
	
	private static CustomDialog mDialog = null;
	
	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED, whatever its type.
	 * A missing manager is logged and gives false.
	 */
	public static boolean isnetWorkAvilable(Context ctx)
	{
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
		{
			LogXUtils.logX(TAG, "couldn't get connectivity manager", "e");
		}
		else
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				int count = info.length;
				for (int i = 0; i < count; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isWiFiActive(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					// Matches on the type name string, so only a network named exactly "WIFI"
					// counts. isMobileActive does the same with "MOBILE".
					if (info[i].getTypeName().equals("WIFI") && info[i].isConnected())
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isMobileActive(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getTypeName().equals("MOBILE") && info[i].isConnected())
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查当前网络是否可用于下载
	 * @return int NETWORK_AVALIBLE、NETWORK_NOT_AVALIBLE 或 NETWORK_FIRST
	 */
	public static int checkNetwork()
	{
		// Starts as "not available", so any stored preference other than NETWORK_FIRST or
		// NETWORK_NOT_AVALIBLE is returned as NETWORK_NOT_AVALIBLE.
		int netType = NETWORK_NOT_AVALIBLE;
		if (!AppContext.getInstance().netIsOpen())
		{
			LOGGER.d("checkNetStateForDown ==net closed return ");
			return netType;
		}
		boolean wifiIsOk = NetworkUtil.isWiFiActive(AppContext.getInstance().getApplication());
		if (wifiIsOk)
		{
			LOGGER.d("checkNetStateForDown ==wifi is ok ");
			netType = NETWORK_AVALIBLE;
		}
		else
		{
			// This branch does not check whether mobile data is connected; the result depends only
			// on the stored preference. A preference of -1 gives NETWORK_FIRST, 1 gives
			// NETWORK_AVALIBLE, and 0 leaves NETWORK_NOT_AVALIBLE.
			LOGGER.d("checkNetStateForDown ==MobileNet is ok");
			if (AppConfig.getInstance().getEnableMobileNet() == NETWORK_FIRST)
			{
				netType = NETWORK_FIRST;
			}
			else if (AppConfig.getInstance().getEnableMobileNet() == NETWORK_NOT_AVALIBLE)
			{
				netType = NETWORK_AVALIBLE;
			}
		}
		return netType;
	}
	
	/**
	 * 首次使用移动网络时弹出是否允许联网的对话框
	 */
	public static void showFirstNetWorkDialog(final Context c, final Handler mHandler, final String mUserId, final String mImgId, final String mShowType)
	{
		if (!isCustomDialogShow)
		{
			isCustomDialogShow = true;
			mDialog = new CustomDialog(c, R.string.is_allow_net, NETWORK_FIRST, new CustomDialog.AlertDialogOnClick()
			{
				@Override
				public void myOnClick(int mPosition, int mType)
				{
					// Position 2 stores NETWORK_NOT_AVALIBLE, which checkNetwork later turns into
					// NETWORK_AVALIBLE when off Wi-Fi. The three caller strings go back to the
					// handler in the message Bundle under the keys uid, mImgId and mShowType.
					if (mPosition == 2)
					{
						AppConfig.getInstance().setEnableMobileNet(NETWORK_NOT_AVALIBLE);
						Message msg = new Message();
						msg.what = CustomDialog.CANCEL_CLICK;
						msg.arg1 = NETWORK_NOT_AVALIBLE;
						Bundle bundle = new Bundle();
						bundle.putString("uid", mUserId);
						bundle.putString("mImgId", mImgId);
						bundle.putString("mShowType", mShowType);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
					// Position 1 stores NETWORK_AVALIBLE, which checkNetwork later returns as
					// NETWORK_NOT_AVALIBLE when off Wi-Fi. It then sends an empty message whose
					// what is NETWORK_NOT_AVALIBLE.
					if (mPosition == 1)
					{
						AppConfig.getInstance().setEnableMobileNet(NETWORK_AVALIBLE);
						mHandler.sendEmptyMessage(NETWORK_NOT_AVALIBLE);
					}
				}
			});
			mDialog.showMyAlertDialog();
		}
	}
}
