package com.dalmeto.mode.info;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 摇一摇监听器 (accelerometer).
 * <p>
 * A shake is an acceleration above SHAKE_THRESHOLD times gravity. When a shake starts the
 * listeners get onShake(0) and mDownFlag becomes 1. When no shake has been seen for RELEASE_TIME
 * ms the shake is over: the listeners get onShake(1), and may play the down animation once while
 * mDownFlag is 1 (they set it to 2), and then mDownFlag goes back to 0.
 * </p>
 */
public class PhoneShakeListener {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(PhoneShakeListener.class);

	/** acceleration, in units of gravity, that counts as shaking */
	private static final float SHAKE_THRESHOLD = 2.0f;

	/** quiet time after the last shaking sample that ends a shake */
	private static final long RELEASE_TIME = 600;

	/** 0 idle; 1 a shake happened, the down animation may play; 2 it has played */
	public int mDownFlag = 0;

	private SensorManager mSensorManager = null;

	private final List<OnShakeListener> mListeners = new ArrayList<OnShakeListener>();

	private boolean mIsShaking = false;

	private boolean mIsStarted = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** the shake is over */
	private final Runnable mReleaseRunnable = new Runnable() {
		@Override
		public void run() {
			mIsShaking = false;
			LOGGER.d("shake released");
			notifyShake(1);
			// one down animation per shake: ready for the next shake
			mDownFlag = 0;
		}
	};

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (null == event || null == event.values || event.values.length < 3) {
				return;
			}
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			if (gForce > SHAKE_THRESHOLD) {
				onShaking();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public PhoneShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Starts listening to the accelerometer; again after stop().
	 */
	public void start() {
		if (mIsStarted) {
			return;
		}
		if (null == mSensorManager) {
			LOGGER.w("no sensor service");
			return;
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (null == sensor) {
			LOGGER.w("no accelerometer");
			return;
		}
		mIsStarted = mSensorManager.registerListener(mSensorListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
		LOGGER.d("start shake listener: " + mIsStarted);
	}

	public void stop() {
		if (null != mSensorManager) {
			mSensorManager.unregisterListener(mSensorListener);
		}
		mIsStarted = false;
		mHandler.removeCallbacks(mReleaseRunnable);
		mIsShaking = false;
		mDownFlag = 0;
		LOGGER.d("stop shake listener");
	}

	/**
	 * A listener is kept once, however often it is registered.
	 */
	public void registerOnShakeListener(OnShakeListener listener) {
		synchronized (mListeners) {
			if (null != listener && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private void onShaking() {
		mHandler.removeCallbacks(mReleaseRunnable);
		if (!mIsShaking) {
			mIsShaking = true;
			mDownFlag = 1;
			LOGGER.d("shake start");
			notifyShake(0);
		}
		mHandler.postDelayed(mReleaseRunnable, RELEASE_TIME);
	}

	private void notifyShake(int flag) {
		List<OnShakeListener> listeners;
		synchronized (mListeners) {
			listeners = new ArrayList<OnShakeListener>(mListeners);
		}
		for (OnShakeListener listener : listeners) {
			listener.onShake(flag);
		}
	}

	/**
	 * 摇一摇回调
	 */
	public interface OnShakeListener {

		/**
		 * @param flag 0 the phone is being shaken; 1 the shake is over
		 */
		public void onShake(int flag);
	}
}
