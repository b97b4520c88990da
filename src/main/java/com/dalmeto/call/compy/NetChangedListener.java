/*
 * Turns connectivity-change broadcasts into resource update checks, with a throttle. onReceive
 * swaps the stored last-change time for the current time. It calls CompyResUtil's update check
 * only when more than one second has passed and AppContext reports the network open.
 */
package com.dalmeto.call.compy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.dalmeto.system.context.AppContext;

/**
* @ClassName: NetChangedListener 
* @Description: 网络变化的监听器。网络连接打开时检查资源更新
* 
 */
public class NetChangedListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			//当网络变化时记录时间， 剔除前后2次小于1秒的情况， 同时判断当前网络是否连接
			long lastTime = getLastTime();
			long curTime = System.currentTimeMillis();
			// The time is saved before the gap test, so skipped broadcasts also reset the window.
			// Events at 0, 800 and 1600 ms each see an 800 ms gap, and none triggers a check.
			setLastTime(curTime);
			if ((curTime - lastTime > 1000) && AppContext.getInstance().netIsOpen()) {
				CompyResUtil.getInstance().checkCompyResUpd();
			}
		}
	}
	
	/**
	* @Title: setLastTime 
	* @Description: 设置最后一次网络变化时间
	* @param lastTime    
	 */
	private void setLastTime(long lastTime) {
		SharedPreferences spf = AppContext.getInstance().getApplication().getSharedPreferences("netChange", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = spf.edit();
		spe.putLong("lastTime", lastTime);
		spe.commit();
	}
	
	/**
	* @Title: getLastTime 
	* @Description: 获取最后一次网络变化时间
	* @return    
	 */
	private long getLastTime() {
		SharedPreferences spf = AppContext.getInstance().getApplication().getSharedPreferences("netChange", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored, so the first broadcast passes the one-second test.
		return spf.getLong("lastTime", 0);
	}

}
