/*
 * Base for the call window shown over other apps. Subclasses supply the layout through getView and
 * handle call states in dealIdle, dealRinging and dealOffhook, which the inner MyPhoneCallListener
 * dispatches to. The constructor saves the audio mode, registers that listener, obtains ITelephony
 * by reflection and TelecomManager, takes a dim-screen wake lock and registers ScreenUpdateUtil's
 * screen receiver. closeWindow later releases the lock, unregisters the receiver and removes the
 * overlay view. The remaining helpers drive the speaker, microphone and call answering through
 * AudioManager and broadcasts, and start a resource download for a caller.
 */
package com.dalmeto.call.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.dalmeto.call.DownloadCallResourceService;
import com.dalmeto.call.ScreenUpdateUtil;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.CallService;
import com.dalmeto.mode.anim.TeleShowAnim;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.PhoneNumAreaOffLine;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 来电窗口的基类
 */
public abstract class AbstractCallBaseActivity extends Activity {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(AbstractCallBaseActivity.class);

	/**
	 * Overlay view handed in through setTouchView. closeWindow removes it from the WindowManager
	 * and clears it, so a second close skips the removal.
	 */
	protected View mTouchView;

	private Context mContext;
	// 通话状态监听
	protected MyPhoneCallListener mPhoneCallListener;

	protected ITelephony mITelephony;
	// The platform's call controls: ITelephony no longer has endCall and showCallScreenWithDialpad.
	protected android.telecom.TelecomManager mTelecom;
	protected boolean mIsCallEnd = true;

	protected TelephonyManager mReleMgr = null;
	/**
	 * Overwritten by every call-state callback with the number the listener reports.
	 */
	protected String mIncomingNumber;

	protected int mCountTimeIndex = 0;

	private int mCurrVolume;

	protected LayoutInflater mInflate;
	protected AudioManager mAudioManager = null;
	public static final String PHONENUMBER = "phonenumber";
	protected String mNeedDownloadRes = null;
	/** 主叫被叫指示 */
	private static final String FROM = "FROM";
	private static final String TO = "TO";
	protected Friend mFriend = null;
	/**
	 * Set to FROM on ringing and TO on off-hook, and empty until the first of those states
	 * arrives.
	 */
	private String mFileNameFlag = "";

	/** 号码归属地离线查询 */
	private PhoneNumAreaOffLine mPhoneNumAreaOffLine;

	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock, which clears it after releasing.
	 */
	private PowerManager.WakeLock wakeLock = null;// 锁屏
	/**
	 * Audio mode captured before anything here changes it; closeSpeaker restores it.
	 */
	private int mOldAudioMode;// 旧模式

	/**
	 * Order matters: the mode is read before setMicrophoneMute can switch to MODE_IN_CALL.
	 * mContext must be set before initialItelephony, which uses it to reach TelephonyManager.
	 */
	protected AbstractCallBaseActivity(Context context,
			Map<String, Object> telephoneInfo, WindowManager mWindowManager,
			boolean mIsOutgoing) {
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mOldAudioMode = mAudioManager.getMode();// 旧模式
		// 获取一个LayoutInflater对象
		mInflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialItelephony();
		mTelecom = (android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		acquireWakeLock(context); // 输入context 获取锁屏服务
		ScreenUpdateUtil.getInstance().registerScreenReceiver(AppContext.getInstance().getApplication());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void acquireWakeLock(Context context) {
		// A second call does not create or acquire another lock while one is stored.
		if (wakeLock == null) {
			PowerManager pManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// 保持屏幕不熄灭（暗屏）
			wakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		// The isHeld check avoids releasing a lock no longer held. Clearing the field lets a later
		// acquireWakeLock create a fresh one.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

	}

	/**
	 *
	 * @Title: initialItelephony
	 * @Description: 通过反射调用初始化ITelephony接口
	 */
	protected void initialItelephony() {
		logger.d("==enter initialItelephony==");
		// 反射获取ITelephony接口，从而进行呼叫的控制
		if (this.mPhoneCallListener == null) {
			this.mPhoneCallListener = new MyPhoneCallListener();
		}
		if (this.mReleMgr == null) {
			this.mReleMgr = (TelephonyManager) AbstractCallBaseActivity.this.mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			this.mReleMgr.listen(this.mPhoneCallListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// getITelephony is a hidden TelephonyManager method, so it is reached by reflection. If
		// lookup or invoke fails, the exception is logged and mITelephony stays null.
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;

		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony", null);
			getITelephonyMethod.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (getITelephonyMethod != null)
				this.mITelephony = (ITelephony) getITelephonyMethod.invoke(this.mReleMgr, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("==initialItelephony==Exception==",e);
		}
	}

	// 关闭窗口，并移除WindowManager里面的窗口
	protected void closeWindow() {
			closeWindow(false);
	}
	
	public void closeWindow(boolean fastClose) {
		// Wake lock, screen receiver and TeleShowAnim's pause flag are reset on every call; the
		// overlay is removed only when mTouchView is set.
		releaseWakeLock(); // 释放锁屏
		ScreenUpdateUtil.getInstance().unregisterScreenReceiver(AppContext.getInstance().getApplication());
		TeleShowAnim.needPause = false;
		if (null != mTouchView) {
			logger.d("==closeWindow==");
			WindowManager wm = (WindowManager) mContext
					.getSystemService(WINDOW_SERVICE);
			wm.removeView(mTouchView);
			mTouchView = null;
		}
	}

	public void setTouchView(View mTouchView) {
		this.mTouchView = mTouchView;
	}

	public abstract RelativeLayout getView();

	/**
	 *
	 * @Title: turnOnSpeaker
	 * @Description: 控制扬声器的方法
	 * @param flag
	 */
	public void turnOnSpeaker(boolean flag) {
		if (flag) {
			openSpeaker(mAudioManager);
		} else {
			closeSpeaker(mAudioManager);
		}
	}

	/**
	 *
	 * @Title: getStringDate
	 * @Description: get String date
	 * @return date String
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		// 取得时间格式对象
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 返回字符串
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Switches to MODE_IN_CALL before muting, then sends a headset-hook key-up as an ordered
	 * broadcast to receivers holding CALL_PRIVILEGED.
	 */
	protected void setMicrophoneMute(boolean flag) {
		// 通话模式
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		mAudioManager.setMicrophoneMute(flag);
		Intent buttonUp = new Intent("android.intent.action.MEDIA_BUTTON");
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_HEADSETHOOK);
		buttonUp.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
		mContext.sendOrderedBroadcast(buttonUp,
				"android.permission.CALL_PRIVILEGED");
	}

	/**
	 * Audio service exceptions are logged and swallowed, so callers get no failure signal.
	 */
	protected void openSpeaker(AudioManager audioManager2) {
		try {
			audioManager2.setSpeakerphoneOn(true);
			logger.d("==openSpeaker==speaker=="
					+ audioManager2.isSpeakerphoneOn());
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("==openSpeaker==Exception=" + e);
		}
	}

	/**
	 * Besides turning the speaker off, restores the mode saved in the constructor, undoing
	 * MODE_IN_CALL from setMicrophoneMute.
	 */
	protected void closeSpeaker(AudioManager audioManager2) {
		try {
			if (audioManager2 != null) {
				audioManager2.setSpeakerphoneOn(false);
				audioManager2.setMode(mOldAudioMode);
				logger.d("==closeSpeaker====audioManager=="+mOldAudioMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.e("==closeSpeaker==Exception=" + e);
		}
	}

	public class MyPhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The number is stored for every state, idle included, before dispatching.
			mIncomingNumber = incomingNumber;
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				logger.d("AbstractCallBaseActivity      ===idle==");
				// AppContext's in-call count is reset to 0 before dealIdle runs.
				AppContext.getInstance().setInCallNum(0); // 空闲没有通话
				dealIdle();
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				logger.d("AbstractCallBaseActivity      ===ring==");
				// The FROM/TO flag is set after the hook returns, so dealRinging and dealOffhook
				// still see the previous value.
				dealRinging();
				mFileNameFlag = FROM;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				logger.d("AbstractCallBaseActivity      ===offhook==");
				dealOffhook();
				mFileNameFlag = TO;
				break;
			default:
				logger.e("AbstractCallBaseActivity      ===default== state = "
						+ state);
			}
		}
	}

	// 处理电话摘机状态
	protected abstract void dealOffhook();

	// 处理空闲状态的状态
	protected abstract void dealIdle();

	// 处理来电状态
	protected abstract void dealRinging();

	@Override
	public void finish() {
		logger.d("==finish()==");
		moveTaskToBack(true);
	}

	/*
	 * 接听电话
	 */
	protected synchronized void answerRingingCall() {
		try {
			// Answers by imitating a headset's hook button. Whether a wired headset is already
			// plugged in decides whether a fake plug/unplug pair surrounds the key presses;
			// synchronized keeps two answers from interleaving.
			boolean bHeadset = mAudioManager.isWiredHeadsetOn();
			logger.d("==answerRingingCall==bHeadset = " + bHeadset);
			// Without a real headset, a plug event (state 1, with microphone) goes first, limited
			// to registered receivers, so the hook press that follows looks like it comes from a
			// headset.
			if (!bHeadset) {
				try {
					Intent plugIntent = new Intent(
							"android.intent.action.HEADSET_PLUG");
					plugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					plugIntent.putExtra("state", 1);
					plugIntent.putExtra("microphone", 1);
					plugIntent.putExtra("name", "Headset");
					mContext.sendOrderedBroadcast(plugIntent,
							"android.permission.CALL_PRIVILEGED");
				} catch (Exception e) {
					logger.e("can not send Intent.ACTION_HEADSET_PLUG 1", e);
				}
			}
			// Key down, then key up, each a separate ordered media-button broadcast, forms one
			// hook press.
			Intent hookDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent hookDown = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_HEADSETHOOK);
			hookDownIntent.putExtra("android.intent.extra.KEY_EVENT",
					hookDown);
			mContext.sendOrderedBroadcast(hookDownIntent,
					"android.permission.CALL_PRIVILEGED");
			Intent hookUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent hookUp = new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_HEADSETHOOK);
			hookUpIntent.putExtra("android.intent.extra.KEY_EVENT",
					hookUp);
			mContext.sendOrderedBroadcast(hookUpIntent,
					"android.permission.CALL_PRIVILEGED");
			// Only when the plug was faked, a matching unplug (state 0) follows. A failure here or
			// in the plug is logged without stopping the key presses.
			if (!bHeadset) {
				try {
					Intent unplugIntent = new Intent(
							"android.intent.action.HEADSET_PLUG");
					unplugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					unplugIntent.putExtra("state", 0);
					unplugIntent.putExtra("microphone", 1);
					unplugIntent.putExtra("name", "Headset");
					mContext.sendOrderedBroadcast(unplugIntent,
							"android.permission.CALL_PRIVILEGED");
				} catch (Exception e) {
					logger.e("can not send Intent.ACTION_HEADSET_PLUG 4", e);
				}
			}
		} catch (Exception e) {
			logger.e("==answerRingingCall===Exception==" + e);
		}
	}

	protected void downLoadFriendResource(String phonenum) {
		// Call-state callbacks stop first, even when the number has no friend record and the
		// method returns early.
		unregisterPhoneStateListener();
		logger.d("downLoadFriendResource = " + phonenum);
		Friend friend = CallService.getCallerBaseInfo(phonenum);

		if (friend == null) {
			logger.e("==downLoadFriendResource(number) = " + phonenum);
			return;
		}

		// The download service gets the number under the PHONENUMBER extra.
		Intent intent = new Intent(mContext,
				DownloadCallResourceService.class);
		intent.putExtra(PHONENUMBER, phonenum);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startService(intent);
	}

	public void unregisterPhoneStateListener() {
		// Relies on mReleMgr, which initialItelephony sets from the constructor.
		mReleMgr.listen(mPhoneCallListener,PhoneStateListener.LISTEN_NONE);
	}

	protected String getCartoonId(Friend friend) {
		String code = null;
		if(friend!=null){
			logger.d("=====getCartoonId====frinend==="+friend.toString());
			// Returns the friend's content code, or null when friend is null.
			code = friend.getContentCode();
			logger.d("getCartoonId===================="+code);
			return code;
		}
		return code;

	}

	protected void callHeadShowLogic(TextView tvFunction,
			TextView tvHome, TextView tvAddress, String phoneNum) {
		logger.d("=callHeadShowLogic=phoneNum = "+phoneNum);
		// A non-null name is shown with the friend's area. Otherwise the raw number is shown, with
		// the area only if a friend object exists.
		if (mFriend != null && mFriend.getName() != null) {
			logger.d("callHeadShowLogic:mFriend != null");
			// 呼入电话显示的名称
			if (mFriend.getName() != null) {
				tvFunction.setText(mFriend.getName());
			} else {
				if (mFriend.getNickName() != null
						&& mFriend.getRemark() != null) {
					tvFunction.setText(mFriend.getNickName() + "("
							+ mFriend.getRemark() + ")");
				}
			}
			tvAddress.setText(mFriend.getmPhoneArea());
		} else {
			logger.d("callHeadShowLogic:mFriend == null");
			tvFunction.setText(phoneNum);
			if (mFriend != null) {
				tvAddress.setText(mFriend.getmPhoneArea());
			}
		}
	}

}
