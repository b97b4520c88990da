/*
 * Watches external storage while a client is bound, checking every two seconds and reporting
 * problems to a Handler set by the client. A client binds, gets the instance through LocalBinder,
 * then calls setTargetHandler. The timer restarts itself at each finish, so polling keeps going
 * until unbind, or until low space is found.
 */
package com.dalmeto.call;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;

public final class StorageVolumeService extends Service {
	
	public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, which only works for clients in the same process.
         */
        public StorageVolumeService getLocalService(){
            return StorageVolumeService.this;
        }
    }
	
	private Handler mHandler = null;
	
	private LocalBinder mLocalBinder = null;
	
	/**
	 * 2 MiB, i.e. 2,097,152 bytes; free space must be strictly greater than this.
	 */
	private static final long MIN_VOLUME = 2 * 1024 * 1024;
	
	private static final int CHECKING_INTERVAL = 2000;
	
	/**
	 * One timer cycle is 62,000 ms, about 31 ticks before onFinish.
	 */
	private static final int CHECKING_TOTAL = CHECKING_INTERVAL * 31;
	
	private static final int STATE_SPACE_NOT_ENOUGH = 2;
	
	private static final int STATE_STORAGE_UNMOUNTED = 4;
	
	private CountDownTimer mCheckTimer = new CountDownTimer(CHECKING_TOTAL, CHECKING_INTERVAL)
	{
		@Override
		public void onTick(long millisUntilFinished) {
			checkStorage();
		}

		@Override
		public void onFinish() {
			// Restarting the same timer makes the check repeat without end until cancel is called.
			start();
		}
	}; 
	
	@Override
	public void onCreate(){
		super.onCreate();
		mLocalBinder = new LocalBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Polling begins on bind.
		startCheckVolume();
		return mLocalBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the binder and stops polling.
		mLocalBinder = null;
		mCheckTimer.cancel();
		return super.onUnbind(intent);
	}

	/**
	 * Ticks that fire before this is called are skipped, because checkStorage has no handler to
	 * send to.
	 */
	public void setTargetHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	public void checkStorage()
	{
		if (mHandler == null) {
			return;
		}
		String extorageState = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED counts as not mounted, including read-only; this is
		// reported on every tick.
		if (!Environment.MEDIA_MOUNTED.equals(extorageState)) {
			// SD卡未挂载
			Message message = Message.obtain(mHandler, STATE_STORAGE_UNMOUNTED);
			mHandler.sendMessage(message);
		} else {
			// SD卡已装载
			StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			long availableBlocks = statfs.getAvailableBlocks();
			long blockSizes = statfs.getBlockSize();
			// Both factors are long, so large volumes don't overflow; 500 free blocks of 4096
			// bytes give 2,048,000 bytes, below the limit.
			long availableSpace = blockSizes * availableBlocks;
			
			boolean isVolumeEnough = availableSpace > MIN_VOLUME;
			if (!isVolumeEnough) {
				Message message = Message.obtain(mHandler, STATE_SPACE_NOT_ENOUGH);
				mHandler.sendMessage(message);
				// The timer stops after the first low-space message, so it is sent once per bind.
				mCheckTimer.cancel();
			}
		}
	}
	
	private void startCheckVolume()
	{
		mCheckTimer.start();
	}

}
