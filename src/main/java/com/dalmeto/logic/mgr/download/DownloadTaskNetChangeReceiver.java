/*
 * Reacts to connectivity broadcasts by updating the network type and WiFi BSSID stored in
 * DownloadManager and choosing what happens to downloads. A lost connection resets retry counts
 * and cancels waiting tasks; a new WiFi router or a switch from no network to allowed mobile data
 * wakes tasks blocked on DownloadManager.THREADLOCK and resumes tasks from the database; mobile
 * data that the user setting forbids cancels every task. Media intents are only logged here.
 */
package com.dalmeto.logic.mgr.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * 网络监听广播
 */
public class DownloadTaskNetChangeReceiver extends BroadcastReceiver{

	private static final DalmeToLogger logger = 
			DalmeToLoggerFactory.getDalmeToLogger(DownloadTaskNetChangeReceiver.class);
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			
			logger.d("Network change receive : "+ action);
			
			//刚才的网络状态
			int oldNetType = DownloadManager.getInstance().getmOldNetType();
			// The extra is read with default false, so a broadcast without it is treated as not
			// disconnected.
			boolean isNetBreak = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			//网络中断
			if(isNetBreak){
				logger.d("the network has been broken !");
				DownloadManager.getInstance().initRetryCount();
				DownloadManager.getInstance().setmWiFiBSSID("");
				// 60001 is the type stored for the broken state and is tested later when mobile
				// data returns.
				DownloadManager.getInstance().setmOldNetType(60001);
				DownloadManager.getInstance().cancelWaitingTask();
			}else if(NetworkUtil.isnetWorkAvilable(AppContext.getInstance().getApplication())){
				
				//WiFi
				boolean isWiFiActive = NetworkUtil.isWiFiActive(AppContext.getInstance().getApplication());
				if( isWiFiActive) {
					
					logger.d("WiFi is active");
					//得到当前设备连接的路由器MAC地址
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// Read before the new BSSID is stored so the change check compares old and new
					// routers.
					String oldBSSID = DownloadManager.getInstance().getmWiFiBSSID();
					//设置新的mac地址
					String newBSSID = wifiManager.getConnectionInfo().getBSSID();
					DownloadManager.getInstance().setmWiFiBSSID(newBSSID);
					DownloadManager.getInstance().setmOldNetType(60002);
					//路由器变化时，唤醒阻塞的下载线程并恢复下载
					if(!oldBSSID.equals(newBSSID)){
						synchronized(DownloadManager.THREADLOCK){
							logger.d("notify all blocked thread!");
							DownloadManager.THREADLOCK.notifyAll();
						}
						DownloadManager.getInstance().resumeDownloadTaskFromDB(10001);
					}else{
						logger.d("oldBSSID == newBSSID");
					}
				} else{
					//下面是接手机网络
					logger.d("mobile is active");
					DownloadManager.getInstance().setmWiFiBSSID("");
					DownloadManager.getInstance().setmOldNetType(60003);
					//从其他网络状态切换到手机网络
					if(60003 != oldNetType){
						if(60001 == oldNetType && isMobileNetCanDownload()){
							synchronized(DownloadManager.THREADLOCK){
								logger.d("notify all blocked thread!");
								DownloadManager.THREADLOCK.notifyAll();
							}
							DownloadManager.getInstance().resumeDownloadTaskFromDB(10001);
						} else if(!isMobileNetCanDownload()){//设置不能使用手机网络下载
							logger.d("mobile  active, user set can not download,so cancel all download task.");
							DownloadManager.getInstance().cancelAllTask(20004);
						}
					}
				}
			}
		}else if(action.equals(Intent.ACTION_MEDIA_CHECKING)){
			
			logger.d( "Intent.ACTION_MEDIA_CHECKING: " +  action);
			
		}else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){  
			
			logger.d( "Intent.ACTION_MEDIA_MOUNTED: " +  action);
			
		}else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){  
			
			logger.d( "Intent.ACTION_MEDIA_REMOVED: " +  action);
			
		}
	}
	
	/**
	 * <p>描述: 判断手机网络下载开关</p>
	 * <p>isEnableMobielNet 为 1 时允许使用手机网络下载</p>
	 * @return 是否允许使用手机网络下载
	 */
	private boolean isMobileNetCanDownload(){
		// Only the exact value 1 allows downloading over mobile data; any other value forbids it.
		int isEnableMobielNet = AppConfig.getInstance().getEnableMobileNet();
		return 1 == isEnableMobielNet;
	}
}
