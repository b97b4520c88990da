/*
 * Keeps a background CheckThread running for as long as the service is alive; the thread clears
 * out the listed packages' background processes and decides when the service should end. The
 * thread never stops the service itself. It posts message 1 to handler, whose handleMessage runs
 * on the main thread, stops the thread, drops pending messages, calls stopSelf and clears
 * AppContext's conflict flag. onDestroy also stops the thread, so either path ends the loop.
 */
package com.dalmeto.call;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

/**
 * While running, it checks every 500 ms and kills background processes of the three listed
 * packages. It stops itself and clears the conflict flag at once when DalmeTo is disabled, or one
 * minute after the call state is first seen idle.
 */
public class ConflictService extends Service {

	private static final String PKG_PINGKE = "com.huimao.bobo";
	private static final String PKG_CC_PHONE = "com.cc.phone";
	/**
	 * PKG_CC is a prefix of PKG_CC_PHONE, so a "com.cc.phone" process matches both checks below
	 * and both package names are passed to killBackgroundProcesses.
	 */
	private static final String PKG_CC = "com.cc";

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(ConflictService.class);

	private CheckThread checkThread = null;

	/**
	 * Any message, whatever its what value, ends the service; clearing the queue also discards
	 * repeated stop messages the thread may have sent.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			logger.d("ConflictService handler() handleMessage");
			super.handleMessage(msg);
			if (checkThread != null) {
				checkThread.stopThread();
			}
			handler.removeCallbacksAndMessages(null);
			stopSelf();
			AppContext.getInstance().setConflict(false);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		logger.d("ConflictService onCreate()");
		handler.removeCallbacksAndMessages(null);
		// The service itself serves as the thread's context for looking up system services.
		checkThread = new CheckThread(this);
		checkThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.d("ConflictService onDestroy()");
		if (checkThread != null) {
			checkThread.stopThread();
			checkThread = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class CheckThread extends Thread { // 程序管理线程

		Context ctx = null;

		/**
		 * volatile because stopThread is called on the main thread while run reads the flag on
		 * this thread.
		 */
		volatile boolean isRun = false;
		
		/**
		 * Only this thread reads and writes it; it ensures the one-minute stop is scheduled at
		 * most once.
		 */
		boolean isExit = false;

		public CheckThread(Context ctx) {
			this.ctx = ctx;
			isRun = true;
		}

		public void stopThread() {
			isRun = false;
		}

		public void run() {

			TelephonyManager teleMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			ActivityManager actMgr = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
			// The loop ends at the first check after stopThread, up to one 500 ms sleep plus one
			// scan later.
			while (isRun) {
				List<RunningAppProcessInfo> procList = actMgr.getRunningAppProcesses();
				for (RunningAppProcessInfo proc : procList) {
					// The system and phone processes are skipped before the prefix checks.
					if (proc.processName.equals("system")|| proc.processName.equals("com.android.phone")) {
						continue;
					}
					if (proc.processName.startsWith(PKG_PINGKE)) {
						actMgr.killBackgroundProcesses(PKG_PINGKE);
					}
					if (proc.processName.startsWith(PKG_CC_PHONE)) {
						actMgr.killBackgroundProcesses(PKG_CC_PHONE);
					}
					if (proc.processName.startsWith(PKG_CC)) {
						actMgr.killBackgroundProcesses(PKG_CC);
					}

				}

				// DDShow关闭时立即停止服务；电话空闲时一分钟后停止服务
				if(!AppConfig.getInstance().getEnableDalmeTo()){
					 handler.sendEmptyMessage(1);
				}else{
					// The first idle reading starts a 60000 ms countdown that is not cancelled if
					// the state later leaves idle, so the service ends one minute after the first
					// idle reading.
					if(teleMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE){
						if(!isExit){
							handler.sendEmptyMessageDelayed(1, 1 * 60 * 1000);
							isExit = true;
						}
					}
				}
				
				try {
					// An interrupt is only logged and the loop goes on, so only stopThread ends
					// it.
					Thread.currentThread().sleep(500);
				} catch (InterruptedException e) {
					logger.e("ConflictService run():InterruptedException", e);
				}
			}
		}

	}
}
