/*
 * Shows an incoming or outgoing call as an overlay view added through a WindowManager. The overlay
 * draws the caller's name, signature and a call show, which is one of three things: frame
 * animation read from storage, a still bitmap, or default drawables. The base class drives it
 * through dealRinging, dealOffhook and dealIdle, which switch between the ringing panel, the
 * in-call panel with a per-second timer, and an end-of-call panel with contact, call-back, SMS and
 * share actions. Handlers move work onto the thread that built the object: a self-repeating timer,
 * a delayed close after idle, and animation fallbacks keyed by content code. closeWindow tears the
 * overlay down at most once, guarded by closeFlag.
 */
package com.dalmeto.call.ui;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.call.CallThread;
import com.dalmeto.call.CallThreadListener;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.CallService;
import com.dalmeto.mode.info.Info;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.SendSMSUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements both click handling and the CallThread callback, so the instance is registered as
 * listener for its own buttons in initView and is passed to CallThread in countTime.
 */
public class CartoonCallLayout extends AbstractCallBaseActivity implements View.OnClickListener, CallThreadListener { 
	private final static DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(CartoonCallLayout.class);
	private Context mContext;
	private WindowManager mWindowManager = null;
	private RelativeLayout mRelativeLayout;
	private RelativeLayout mBackground;
	private TextView mAddress;
	private TextView mPhoneName;
	private RelativeLayout mRelativeLayoutOffhook;
	private RelativeLayout mRelativeLayoutRing;
	private RelativeLayout mCallAnimImg;
	/**
	 * Starts empty and is set only in the constructor, when a non-empty caller number is known;
	 * the end-of-call actions and the invite SMS use it as the target number.
	 */
	private String mCallNumber = "";
	private LinearLayout mCallHide;
	private RelativeLayout mCallAnswer;
	private RelativeLayout mCallcancel;
	private RelativeLayout mCallCancelOffhook;
	private RelativeLayout mInviteBtn;
	private LinearLayout mSpeaker;
	private LinearLayout mFunction;
	private TextView mCallTime;
	/**
	 * Speaker state as last set by the speaker button; each click flips it and picks the matching
	 * button background.
	 */
	private boolean mSpeakerflag = false;
	private CallSurfaceView mSurfaceView;
	/**
	 * Set by the invite button; endCallHandler reads and clears it, so the invite SMS goes out
	 * once, after the call closes.
	 */
	private boolean isInvateFlag = false;
	/**
	 * Running clock for the call timer: the constructor resets it to midnight and getRecordTime
	 * adds seconds to it, so its time of day equals the elapsed call time.
	 */
	private Date mDate = new Date();
	/**
	 * Seconds added to mDate on each timer tick; it is 1, matching the 1000 ms repeat of
	 * mCountTimeHandler.
	 */
	private int mRecLen = 1;
	private boolean mIsOutgoing;
	private LinearLayout mSpeakerKeyMore;
	private TextView mMarqueeText;
	/**
	 * Panel shown only after the call ends; it holds the new-contact, add-to-existing, call, SMS
	 * and share buttons.
	 */
	private LinearLayout callend_layout;
	private LinearLayout callend_2col;
	private LinearLayout callend_newContact;
	private LinearLayout callend_addToExist;
	private LinearLayout callend_tel;
	private LinearLayout callend_sms;
	private LinearLayout callend_share;
	
	public static final String CONTENTCODE = "contentcode";

	/**
	 * 根据消息决定是否播放卡通动画
	 */
	Handler cartoonHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Messages without obj are ignored. obj is read as the content code: what 0 means the
			// animation can play, what 1 means it cannot, and any other what does nothing.
			if (msg.obj != null) {
				if (msg.what == 0) {
					logger.d("==cartoonHandler==canAnimatePlay true");
					canAnimatePlay(msg.obj.toString(), true);
				} else if (msg.what == 1) {
					logger.d("==cartoonHandler==canAnimatePlay false");
					canAnimatePlay(msg.obj.toString(), false);
				}
			}
		};
	};

	public CartoonCallLayout(Context context, Map<String, Object> telephoneInfo,
			WindowManager windowManager, boolean isOutgoing,Friend friend) {
		// The inherited mInflate and mIncomingNumber are read below, so they are used only after
		// super has run.
		super(context, telephoneInfo, windowManager, isOutgoing);
		mWindowManager = windowManager;
		mContext = context;
		mIsOutgoing = isOutgoing;
		/*计时从0时0分0秒开始，便于格式化显示*/
		mDate.setHours(0);
		mDate.setMinutes(0);
		mDate.setSeconds(0);
		// initView must come before the surface view lookup and before dealCall, because both read
		// views from the inflated mRelativeLayout.
		initView();
		mSurfaceView = (CallSurfaceView) mRelativeLayout
				.findViewById(R.id.surfaceview);
		// The number comes from the "callerNumber" entry of telephoneInfo, falling back to
		// mIncomingNumber. If both are missing or the value is empty, dealCall is skipped, the
		// passed friend is not stored and mCallNumber stays empty.
		String callerNumber = (String) telephoneInfo.get("callerNumber");
		if (callerNumber == null) {
			callerNumber = mIncomingNumber;
		}
		if (callerNumber != null && !"".equals(callerNumber)) {
			this.mFriend = friend;
			dealCall(callerNumber);
			mCallNumber = callerNumber;
		}
		// The signature line is always made visible: it shows a non-blank friend signature,
		// otherwise the default string resource, both in light grey 240,240,240.
		if (mFriend != null && mFriend.getSignature() != null
				&& mFriend.getSignature().trim().length() > 0) {
			mMarqueeText.setVisibility(View.VISIBLE);
			mMarqueeText.setText(mFriend.getSignature());
			mMarqueeText.setTextColor(Color.rgb(240, 240, 240));
		}else {
			mMarqueeText.setVisibility(View.VISIBLE);
			mMarqueeText.setText(mContext.getResources().getString(R.string.call_you_show_me));
			mMarqueeText.setTextColor(Color.rgb(240, 240, 240));
		}
		mRecLen =1;
	}

	/**
	 * Uses the passed Friend unless it has no phone number, in which case the caller is looked up
	 * by number. showType 0 plays frames from <sd>/dalmeto/resource/<contentCode> at 200 ms each.
	 * showType 1 shows a still image and hides the surface view. If that bitmap is null,
	 * contentCode is still null, so the default drawable and background are used, the same as
	 * showType 2.
	 */
	private void dealCall(String mCallingNumber) {
		boolean bmpflag = false;
		logger.d("==dealCall==mCallingNumber==" + mCallingNumber);
		// 获取来电者基本信息
		if (mFriend == null || mFriend.getPhoneNumber() == null
				|| mFriend.getPhoneNumber().equals("")) {
			// A passed Friend that has a phone number is kept as given; only one without a number
			// is replaced by a lookup, which may itself be null.
			mFriend = CallService.getCallerBaseInfo(mCallingNumber);
		}

		callHeadShowLogic(mPhoneName, null, mAddress, mCallingNumber);
		if (mFriend != null) {
			// 已是网络好友时隐藏邀请按钮
			if (mFriend.getIsNetFriend() == 1) {
				mInviteBtn.setVisibility(View.GONE);
			}
		}

		String contentCode = null;

		// 获取来电秀信息
		CallService.ShowInfo showInfo = CallService.getCallerShow(0, mCallingNumber,mFriend);
		if (showInfo.showType == 0) {
			// 记录动画资源编码，后面按编码加载动画
			contentCode = showInfo.contentCode;
		} else if (showInfo.showType == 1) {
			// 图片直接显示
			Log.e("hahaha", "dealCall() SHOW_INFO_TYPE_BITMAP");
			ImageView image2 = (ImageView) mRelativeLayout.findViewById(R.id.bg_cartoon);
			Bitmap bitmap = showInfo.bitmap;
			if (bitmap != null) {
				Log.e("hahaha", "bitmap != null");
				logger.d("drawCallShow: bitmap is not null");
				image2.setImageBitmap(bitmap);
				bmpflag = true;
			}
			// The surface view is hidden for showType 1 whether or not the bitmap loaded.
			mSurfaceView.setVisibility(View.GONE);
		} else if (showInfo.showType == 2) {
			// 默认
		}

		if (!bmpflag) {
			if (contentCode != null) {
				ArrayList<Info> mPathInfoList = new ArrayList<Info>();
				Info info = new Info();
				String path = SystemStorage.getSdPath()+ "/dalmeto/resource/" + contentCode;
				info.setPath(path);
				info.setIntervalTime(200);// 动画帧间隔
				mPathInfoList.add(info);
				mSurfaceView.init(mPathInfoList);
				mSurfaceView.startAnimation();
				logger.d("after start path=" + path);
			} else {
				logger.d("contentcode===============no");
				Log.e("hahaha", "========= 1111 =========");
				// Reached for every showType other than 0 unless a still bitmap was set, including
				// types other than 1 and 2.
				mCallAnimImg
						.setBackgroundResource(R.drawable.default_anim_0001);
				mBackground.setBackgroundResource(R.drawable.mycallshow_bg);
				mSurfaceView.setVisibility(View.GONE);
			}
		}
	}

	// 不能播放动画时显示首帧和背景图，缺图时显示默认图
	private void canAnimatePlay(String contentCode, boolean canAnimate) {
		logger.d("==canAnimatePlay==");
		if (!canAnimate) {
			logger.d("canAnimatePlay 2");
			// The content code is kept in the inherited mNeedDownloadRes whenever the animation
			// cannot play.
			mNeedDownloadRes = contentCode;
			Bitmap bitmap = CartoonResUtil.getFirstPicTel(contentCode);
			Bitmap bgBitmap = CartoonResUtil.getBgPicTel(contentCode);
			// Custom images are used only if both the first frame and the background load. If
			// either is null, both fall back to defaults, so custom and default images are never
			// mixed.
			if(bitmap != null&&bgBitmap!=null){
				logger.d("canAnimatePlay 3");
				mCallAnimImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
				mBackground.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
				mSurfaceView.setVisibility(View.GONE);
			}else{
				logger.d("canAnimatePlay 4");
				mCallAnimImg.setBackgroundResource(R.drawable.default_anim_0001);
				mBackground.setBackgroundResource(R.drawable.mycallshow_bg);
				mSurfaceView.setVisibility(View.GONE);
			}
		} else {
			logger.d("canAnimatePlay 5");
			// When the animation can play, only the background drawable is cleared; the surface
			// view's visibility is left unchanged.
			mBackground.setBackgroundDrawable(null);
		}
	}

	/**
	 * Inflates the cartoon layout and caches every view used later, registering this object as
	 * click listener. Later methods assume these lookups succeeded, and mRelativeLayout is the
	 * root that getView returns and closeWindow removes.
	 */
	private void initView() {
		mRelativeLayout = (RelativeLayout) mInflate
				.inflate(R.layout.cartoon, null);
		mBackground = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.bgbitmap);
		mCallAnimImg = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.call_animImg);
		mAddress = (TextView) mRelativeLayout.findViewById(R.id.address);
		mPhoneName = (TextView) mRelativeLayout.findViewById(R.id.phone_name);
		mRelativeLayoutOffhook = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.relativeLayout3);
		mRelativeLayoutRing = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.relativeLayout2);
		mSpeakerKeyMore = (LinearLayout) mRelativeLayout
				.findViewById(R.id.spreaker_key_more_cartoon_id);
		mCallHide = (LinearLayout) mRelativeLayout
				.findViewById(R.id.call_hide_cartoon);
		mCallAnswer = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.call_answer_cartoon);
		mCallcancel = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.call_cancel_cartoon);
		mCallCancelOffhook = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.call_cancel_offhook);
		mInviteBtn = (RelativeLayout) mRelativeLayout
				.findViewById(R.id.btn_add_user_cartoon_id);
		mSpeaker = (LinearLayout) mRelativeLayout.findViewById(R.id.speaker);
		mFunction = (LinearLayout) mRelativeLayout
				.findViewById(R.id.morefuction);
		mCallTime = (TextView) mRelativeLayout.findViewById(R.id.call_time);
		mMarqueeText = (TextView) mRelativeLayout.findViewById(R.id.cartoon_layout_metto);
		mInviteBtn.setOnClickListener(this);
		mCallHide.setOnClickListener(this);
		mCallAnswer.setOnClickListener(this);
		mCallcancel.setOnClickListener(this);
		mSpeaker.setOnClickListener(this);
		mFunction.setOnClickListener(this);
		mCallCancelOffhook.setOnClickListener(this);
		callend_layout=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_layout);
		callend_2col=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_2col);
		callend_newContact=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_newContact);
		callend_addToExist=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_addToExist);
		callend_tel=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_tel);
		callend_sms=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_sms);
		callend_share=(LinearLayout)mRelativeLayout.findViewById(R.id.callend_share);
		callend_newContact.setOnClickListener(this);
		callend_addToExist.setOnClickListener(this);
		callend_tel.setOnClickListener(this);
		callend_sms.setOnClickListener(this);
		callend_share.setOnClickListener(this);
	}

	@Override
	public RelativeLayout getView() {
		return mRelativeLayout;
	}

	/**
	 * Advances mDate by secondCount seconds and formats it, so each call changes state and must
	 * happen once per tick. Below one hour it shows minutes and seconds: 65 ticks give 00:01:05
	 * and "01:05". From 3600 ticks the hour is 1 and "01:00:00" is shown.
	 */
	private String getRecordTime(int secondCount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		cal.add(cal.SECOND, secondCount);
		mDate = cal.getTime();
		String returnString = null;
	    logger.i("getRecordTime========================="+secondCount);
		if (cal.get(cal.HOUR_OF_DAY) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			returnString = sdf.format(mDate);
		} else {
			returnString = new SimpleDateFormat("mm:ss").format(mDate);
		}
		return returnString;
	}

	/**
	 * Each message updates the timer text and schedules the next one 1000 ms later, so once
	 * started it keeps ticking until commonCloseWindow removes its messages. A failed setText is
	 * only logged and the loop continues.
	 */
	Handler mCountTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				mCallTime.setText(getRecordTime(mRecLen));
			}catch(Exception e){
				logger.e("mCountTimeHandler mCallTime.setText() err");
			}
			this.sendEmptyMessageDelayed(1, 1000);
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_add_user_cartoon_id:
			// 标记在通话结束后发送邀请短信
			logger.d("==onClick==send");
			// Nothing is sent yet; the flag is read when the call ends, and the button is made
			// unclickable after the first press.
			isInvateFlag = true;
			mInviteBtn.setClickable(false);
			break;
		case R.id.speaker:
			logger.d("==onClick==speaker");
			mSpeakerflag = !mSpeakerflag;
			turnOnSpeaker(mSpeakerflag);
			if (mSpeakerflag) {
				mSpeaker
						.setBackgroundResource(R.drawable.btn_handfree_cartoon_on);
			} else {
				mSpeaker
						.setBackgroundResource(R.drawable.btn_handfree_cartoon);
			}
			break;

		// There is no break here, so the ringing cancel button falls through to the in-call
		// hang-up code.
		case R.id.call_cancel_cartoon:
			logger.d("==onClick==call_cancel");
		case R.id.call_cancel_offhook:
			logger.d("==onClick==offhook mIsCallEnd = "+mIsCallEnd);
			// endCall is tried only while the call is not marked ended. If it throws, mIsCallEnd
			// stays false so a later tap tries again.
			if (mIsCallEnd==false) {
				try {
					mTelecom.endCall();
					mIsCallEnd = true;
				} catch (Exception e1) {
					logger.e("cartoon 3 = "+e1.getMessage());
					break;
				}
			}
			break;
		// Each end-of-call action starts its screen from the application context, which needs
		// FLAG_ACTIVITY_NEW_TASK. It then shows the end panel and replaces any pending delayed
		// close with an immediate message 1, which closes without waiting for the system phone
		// screen to leave.
		case R.id.callend_newContact:
			logger.d("onClick callend_newContact number = "+mCallNumber);
			if (mCallNumber != null)
			{
				Intent intent = null;
				intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The "phone" extra is the key the contacts insert screen reads to prefill the
				// number.
				intent.putExtra("phone", mCallNumber);
				AppContext.getInstance().getApplication().startActivity(intent);
				commonCloseWindow();
			    endCallHandler.removeCallbacksAndMessages(null);
			    endCallHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.callend_addToExist:
			logger.d("onClick callend_addToExist number = "+mCallNumber);
			if(mCallNumber != null)
			{
				Intent intent = null;
				intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("phone", mCallNumber);
				AppContext.getInstance().getApplication().startActivity(intent);
				commonCloseWindow();
			    endCallHandler.removeCallbacksAndMessages(null);
			    endCallHandler.sendEmptyMessage(1);
			}
    		break;
		case R.id.callend_tel:
			logger.d("onClick callend_tel number = "+mCallNumber);
			if(mCallNumber != null)
			{
				Intent intent = null;
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mCallNumber));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getInstance().getApplication().startActivity(intent);
				commonCloseWindow();
			    endCallHandler.removeCallbacksAndMessages(null);
			    endCallHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.callend_sms:
			logger.d("onClick callend_sms number = "+mCallNumber);
			if(mCallNumber != null)
			{
				Intent intent = null;
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mCallNumber));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// An empty sms_body opens the composer with no text filled in.
				intent.putExtra("sms_body", "");
				AppContext.getInstance().getApplication().startActivity(intent);
				commonCloseWindow();
			    endCallHandler.removeCallbacksAndMessages(null);
			    endCallHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.callend_share:
			logger.d("onClick callend_share");
			//跳转到分享界面
			Intent intent = new Intent(AppContext.getInstance().getApplication(), CallEndShareActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getInstance().getApplication().startActivity(intent);
			commonCloseWindow();
			endCallHandler.removeCallbacksAndMessages(null);
		    endCallHandler.sendEmptyMessage(1);
			break;
		case R.id.call_answer_cartoon:
			// 接听
			logger.d("==onClick==call_answer");
			try {
				// The in-call panel is shown before answering, and the timer is started here
				// directly. If any step throws, the overlay is closed at once.
				callChangeLayoutVisible();
				answerRingingCall();
				mIsCallEnd = false;
				mCountTimeHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				this.closeWindow(true);
				logger.e("==onClick==Exception=="+e);
			}
			break;
		case R.id.call_hide_cartoon:
			// 隐藏
			logger.d("==onClick==call_hide");
			try {
				// Brings the system in-call screen forward, then removes this overlay without
				// waiting. A RuntimeException from either step is only printed.
				mTelecom.showInCallScreen(true);
				this.closeWindow(true);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			break;
		default:
			logger.e("==onClick==default");
			break;
		}
	}
	
	/**
	 * Switches the overlay to its end-of-call state: stops the timer, hides the ringing, in-call,
	 * extra-keys and signature views, shows the end panel and turns the speaker off. Each view
	 * change is wrapped separately so one failure does not skip the rest. The window itself stays;
	 * removal is scheduled through endCallHandler by the callers.
	 */
	private void commonCloseWindow()
	{
		mCountTimeHandler.removeCallbacksAndMessages(null);
		try {
			mRelativeLayoutOffhook.setVisibility(View.GONE);
		} catch (Exception e) {
		}

		try {
			mRelativeLayoutRing.setVisibility(View.GONE);
		} catch (Exception e) {
		}

		try {
			mSpeakerKeyMore.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		
		try
		{
			mMarqueeText.setVisibility(View.GONE);
		}
		catch(Exception e){}
		
		try{
			callend_layout.setVisibility(View.VISIBLE);
		}
		catch(Exception e){}
		try {
			if (mCallNumber != null) {
				// When AppContext reports the number as a contact, the add-contact row is hidden
				// and the panel gets a different background.
				if (AppContext.getInstance().getisContact()) {
					//是联系人
					logger.d("isFriend true");
					callend_2col.setVisibility(View.GONE);
					callend_layout.setBackgroundResource(R.drawable.endcall_bg2);
				}else
				{
					//不是联系人
					logger.d("isFriend false");
				}
			}
		} catch (Exception e) {
		}
		
		try {
			mCallTime.setText("已结束通话");
		} catch (Exception e) {
			logger.e("dealIdle mCallTime.setText() err");
		}
		turnOnSpeaker(false);		
	}

	@Override
	protected void dealIdle() {
		commonCloseWindow();
		endCallHandler.removeCallbacksAndMessages(null);
		endCallHandler.sendEmptyMessageDelayed(2, 2000);
	}
	
	/**
	 * Closes the overlay after a call. Message 2 first checks the top task and, while the system
	 * phone package is in front, reschedules itself every 500 ms; message 1 skips that check. Then
	 * the friend's resources are fetched, the window is closed fast, the invite SMS is sent if
	 * flagged, and the call is marked ended.
	 */
	Handler endCallHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==2)
			{
				// 系统通话界面仍在前台时稍后再试
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
				RunningTaskInfo rt = runningTasks.get(0);
				String topActivityName = rt.topActivity.getPackageName();
				if("com.android.phone".equals(topActivityName))
				{
					endCallHandler.removeCallbacksAndMessages(null);
					endCallHandler.sendEmptyMessageDelayed(msg.what, 500);
					return;
				}
			}	
			if (mCallNumber != null) {
				downLoadFriendResource(mCallNumber);
			}
			try {
				closeWindow(true);
			} catch (Exception e1) {
				logger.d("endCallHandler err");
			}
			if (isInvateFlag) {
				// The SMS text is a string resource followed by a fixed link. The flag is cleared
				// after sending so a repeated message does not send a second invite.
				SendSMSUtil.sendSMSText(mContext, mCallNumber, mContext
						.getString(R.string.invite_dalmeto)+"http://invite.example/app");
				logger.d("send invite  ok================");
				isInvateFlag = false;
			}
			mIsCallEnd = true;
		};
	};
	
	/**
	 * Relays onAnswer to the timer. Its no-argument Handler is bound to the looper of the thread
	 * that built this object, so mCountTimeHandler is started from there and not from the thread
	 * that called onAnswer.
	 */
	Handler updateCallHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			/*
			 * 通话开始后，开启一个定时器，每过1秒刷新一次计时器
			 */
			try {
				mCountTimeHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				logger.e("mTimer.schedule");
			}
		}
	};
	
	@Override
	protected void dealOffhook() {
		logger.d("==enter dealOffhook==");
		if (mIsOutgoing) {
			try{
				mCallTime.setText("正在呼叫");
			}catch(Exception e){
				logger.e("dealOffhook mCallTime.setText() err");
			}
		}
		mIsCallEnd = false;
		callChangeLayoutVisible();
		countTime();
	}
	private void callChangeLayoutVisible(){
		mRelativeLayoutOffhook.setVisibility(View.VISIBLE);
		mRelativeLayoutRing.setVisibility(View.GONE);
	}
	/**
	 * Starts CallThread with the inherited mReleMgr and this object as listener. It does so only
	 * when a caller number is known, and at most once while the inherited mCountTimeIndex stays 1.
	 */
	private void countTime() {
		if (mCallNumber != null && !"".equals(mCallNumber)
				&& mCountTimeIndex == 0) {
			Thread th = new Thread(new CallThread(mReleMgr, this));
			th.start();
			mCountTimeIndex = 1;
		}
	}
	@Override
	public void onAnswer() {
		logger.i("onAnswer==============invoke===========");
		updateCallHandler.sendEmptyMessage(1);
	}

	@Override
	protected void dealRinging() {
		//显示来电文字
		try {
			mCallTime.setText("来电");
		} catch (Exception e) {
			logger.e("dealRinging mCallTime.setText() err");
		}
		mIsCallEnd = false;
		mRelativeLayoutOffhook.setVisibility(View.GONE);
		mRelativeLayoutRing.setVisibility(View.VISIBLE);
	}

	/**
	 * Set once closeWindow has run its body, whether the view removal succeeded or failed, so
	 * later calls from handlers, buttons or the base class do nothing.
	 */
	private boolean closeFlag = false;

	@Override
	public void closeWindow(boolean fastClose) {
		logger.d("==enter closeWindow==");
		if (!closeFlag) {
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			RunningTaskInfo rt = runningTasks.get(0);
			String topActivityName = rt.topActivity.getPackageName();
			
			// 非快速关闭时等待系统通话界面离开前台
			while("com.android.phone".equals(topActivityName)&&!fastClose){
				runningTasks = am.getRunningTasks(1);
				rt = runningTasks.get(0);
				topActivityName = rt.topActivity.getPackageName();
				SystemClock.sleep(150);
			}

			try {
				mWindowManager.removeViewImmediate(mRelativeLayout);
			} catch (Exception e) {
				logger.e("cartoon err2 = "+e.getMessage());
				AppContext.getInstance().setInCallNum(0);
				e.printStackTrace();
				closeFlag = true;
				System.gc();
				return;
			}
			super.closeWindow(fastClose);
			closeFlag = true;
			System.gc();
		}
	}
}
