/*
 * Handles storage media broadcasts for the download module: a mount makes SystemStorage set up its
 * storage path again, an unmount hands off to SystemStorage.dealSdcardUmount, and checking,
 * removed and shared events are only logged. The synchronized block keeps two broadcasts handled
 * by the same receiver object from running at the same time.
 */
package com.dalmeto.logic.mgr.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * SDCARD状态监听广播
 */
public class DownloadTaskMediaReceiver extends BroadcastReceiver {

	private static final DalmeToLogger LOGGER = 
			DalmeToLoggerFactory.getDalmeToLogger(DownloadTaskMediaReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized(this){
			String action = intent.getAction(); 
			LOGGER.i("download task receiver SD change action:  " + action);
			if(action.equals(Intent.ACTION_MEDIA_CHECKING)){
				
	        	LOGGER.i( "Intent.ACTION_MEDIA_CHECKING: " +  action);
	        	
	        }else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){  
	        	
	        	LOGGER.i( "Intent.ACTION_MEDIA_MOUNTED: " +  action);
	        	//初始化sdcard
	        	SystemStorage.initStoragePath();
	        
	        }else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){  
	        	
	        	LOGGER.w( "Intent.ACTION_MEDIA_UNMOUNTED: " +  action);
	        	//sdcard 被拔掉
	        	SystemStorage.dealSdcardUmount();
	        
	        }else if(action.equals(Intent.ACTION_MEDIA_REMOVED)){  
	        	
	        	LOGGER.w( "Intent.ACTION_MEDIA_REMOVED: " +  action);
	        	
	        }else if(action.equals(Intent.ACTION_MEDIA_SHARED)){  
	        	
	        	LOGGER.i( "Intent.ACTION_MEDIA_SHARED: " +  action);
	        	
	        }
		}
	}

}
