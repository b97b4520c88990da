/*
 * Base activity that tracks which activity is on top, closes the IM connection after the app has
 * stayed in the background for five minutes, works out screen scale factors once, and maps the
 * volume keys to the music stream. The handler is static, so every subclass shares one message
 * queue: the leaving activity's onPause schedules a disconnect and the next activity's onResume
 * cancels it. Switching between screens therefore never disconnects, and only a long stay in the
 * background does.
 */
package com.dalmeto.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.dalmeto.friend.UIHelper;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.XMPPService;
import com.dalmeto.util.threadpool.ThreadPoolManager;

public class BaseActivity extends Activity {
	
	static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(BaseActivity.class);

	private static final int DISCONNECT = -1;
	/**
	 * Delay in milliseconds before the background disconnect fires: 300000 ms is five minutes.
	 */
	private static final int DISCON_TIME = 300000;
	
	// Disconnects IM on a pool thread once the app has stayed in the background long enough
	private static Handler baseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT:
				// The disconnect runs on a pool thread, not the main thread, and only if IM is
				// still connected.
				ThreadPoolManager.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						LOGGER.d("BaseActivity close IM ing");
						if(XMPPService.getInstance().isConnectedIM()){
							XMPPService.getInstance().dissConnection();
						}
					}
				});
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}



    @Override
    protected void onStart() {
        super.onStart();
        // Only the first activity to start computes the scales, and the results are kept in
        // UIHelper statics for later screens.
        if(UIHelper.getmScreenScaleWidth() == 0 || UIHelper.getmScreenScaleHeight() == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example: widthPixels 720 at density 2 gives 1440, so scaleWidth is 1440/480 = 3 and
            // the stored scale is 3/2 = 1.5. The density cancels out, so the stored scale is
            // widthPixels divided by 480.
            UIHelper.setmScreenWidth(Math.round(dm.widthPixels * dm.density));
            UIHelper.setmScreenHeight(Math.round(dm.heightPixels * dm.density));
            float scaleWidth = UIHelper.getmScreenWidth() / 480f;
            float scaleHeight = UIHelper.getmScreenHeight() / 800f;
            UIHelper.setmScreenScaleWidth(scaleWidth * 1f / dm.density);
            UIHelper.setmScreenScaleHeight(scaleHeight * 1f / dm.density);
            // The same two scales are also written to the "setting" preferences, and commit writes
            // them synchronously.
            SharedPreferences settings = getSharedPreferences("setting", 0);
            settings.edit()
                    .putFloat("scareWidth", scaleWidth * 1f / dm.density)
                    .putFloat("scareHeight", scaleHeight * 1f / dm.density).commit();
        }
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.getInstance().setTopActivity(this);
		// This clears any pending disconnect, including one queued by another activity's onPause.
		baseHandler.removeCallbacksAndMessages(null);
		LOGGER.d("BaseActivity removeAllMessages");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppContext.getInstance().setTopActivity(null);
		// Each pause queues another delayed disconnect, and the next onResume removes all of them.
		baseHandler.sendEmptyMessageDelayed(DISCONNECT, DISCON_TIME);
		LOGGER.d("BaseActivity starting thread disconn_thread-----IM");
	}
	
	/**
	 * 退出程序
	 *
	 */
	protected void exitApp() {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.restartPackage(getPackageName());
		// The process ends right after the package restart request, so nothing after this call
		// runs.
		android.os.Process.killProcess(pid);
	};
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs on every activity's destroy, not only when the app closes.
		CartoonResUtil.release();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isDealed = true;
		
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// Both volume keys are consumed here and always change the music stream, showing the
		// volume UI with a sound; every other key goes to the default handling.
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else {
			isDealed = super.onKeyDown(keyCode, event);
		}

		return isDealed;
	}

}
