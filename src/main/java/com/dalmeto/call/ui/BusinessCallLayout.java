/*
 * Shows a full-screen overlay for a phone call in business mode, draws the caller's show picture
 * or animation, counts call time and offers follow-up actions after the call ends. The base class
 * reports call states through dealRinging, dealOffhook and dealIdle, and these switch which button
 * groups are visible. Time counting runs on mCountTimeHandler, which reposts itself each second
 * until commonCloseWindow clears it. Ending goes through endCallHandler, which waits while the
 * com.android.phone package is in front, then closes the window once, guarded by closeFlag, and
 * sends a pending invite SMS.
 */
package com.dalmeto.call.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.dalmeto.util.SendSMSUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BusinessCallLayout extends AbstractCallBaseActivity implements View.OnClickListener,
        CallThreadListener {
    public static final String CALL_NUMBER = "callnumber";
    public static final String CONTENTURI = "contenturi";
	/**
	 * Buttons and panels are looked up once in initView; the constructor and the call-state
	 * methods rely on them being non-null.
	 */
	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(BusinessCallLayout.class);
    private RelativeLayout mCallcalcelOffhook, mInviteBtn, mSpeaker, mCallHide, mCallAnswer,
            mCallcancel, mCallCancelOffhook;
    private RelativeLayout mOutgoingLayout, mRelativeLayout;
    private TextView mCallTime, mMarqueeText;
    private TextView mPhoneName, mAddress;
    private WindowManager mWindowManager = null;
    private String mCallNumber = "";
    /**
     * Current speaker state, flipped on each tap of the speaker button and pushed to
     * turnOnSpeaker.
     */
    private Boolean mSpeakerflag = false;
    private Context mContext;
    /**
     * Seconds added to mDate on each tick; it stays 1, so every tick advances the shown time by
     * one second.
     */
    private int mRecLen = 1;
    /**
     * Set by the invite button and read once in endCallHandler, which sends the SMS and resets it.
     */
    private boolean isInvateFlag = false;
    private boolean mIsOutgoing;
    
    private CallSurfaceView mSurfaceView;
    private LinearLayout callend_layout;
    private LinearLayout callend_2col;
    private LinearLayout callend_newContact;
    private LinearLayout callend_addToExist;
    private LinearLayout callend_tel;
    private LinearLayout callend_sms;
    private LinearLayout callend_share;
    
    /**
     * Holds the elapsed call time as a time of day; the constructor zeroes hours, minutes and
     * seconds so counting starts at 00:00:00.
     */
    private Date mDate = new Date();

    // Updates the call time once a second
    Handler mCountTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                mCallTime.setText(getRecordTime(mRecLen));
            } catch (Exception e) {
                logger.e("mCountTimeHandler mCallTime.setText() err");
            }
            // Reposting itself makes this a one-second loop that runs until commonCloseWindow
            // removes its messages.
            mCountTimeHandler.sendEmptyMessageDelayed(1, 1000);
        }
    };

    /**
     * Used by onAnswer so the timer start is posted through a handler instead of running directly
     * on the listener's calling thread.
     */
    Handler updateCallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                mCountTimeHandler.sendEmptyMessage(1);
            } catch (Exception e) {
                logger.e("mTimer.schedule");
            }
        }
    };

    Handler endCallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // while the system phone screen is still in front, check again later
            if (msg.what == 2) {
                ActivityManager am = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.RunningTaskInfo rt = (ActivityManager.RunningTaskInfo) am.getRunningTasks(1).get(0);
                String packageName = rt.topActivity.getPackageName();
                if ("com.android.phone".equals(packageName)) {
                    // Clearing first keeps only one pending recheck, so repeated polling does not
                    // stack up messages.
                    endCallHandler.removeCallbacksAndMessages(null);
                    endCallHandler.sendEmptyMessageDelayed(msg.what, 500);
                    return;
                }
            }
            if (mCallNumber != null) {
                downLoadFriendResource(mCallNumber);
            }
            try {
                // Passing true makes closeWindow skip its own wait loop, since the wait already
                // happened here or was not wanted.
                closeWindow(true);
            } catch (Exception e) {
                logger.d("endCallHandler err");
            }
            if (isInvateFlag) {
                SendSMSUtil.sendSMSText(mContext, mCallNumber,
                        mContext.getString(R.string.invite_dalmeto) + "http://short.example/invite");
                logger.d("send invite  ok================");
                isInvateFlag = false;
            }
            // Stops phoneCallCancle from trying to end the call again once the overlay has
            // finished.
            mIsCallEnd = true;
            Log.e("hahaha", "endCallHandler end");
        }
    };

    public BusinessCallLayout(final Context context, Map<String, Object> telephoneInfo,
            WindowManager mWindowmanager, boolean isOutgoing,Friend friend) {
        super(context, telephoneInfo, mWindowmanager,isOutgoing);
        mContext = context;
        mWindowManager = mWindowmanager;
        mIsOutgoing = isOutgoing;

        mDate.setHours(0);
        mDate.setMinutes(0);
        mDate.setSeconds(0);
        
        initView();
        // Needs initView to have inflated mRelativeLayout first; the touch UI forwards hang-up and
        // answer gestures to this class.
        InCallTouchUi mInCallTouchUi = (InCallTouchUi)mRelativeLayout.findViewById(R.id.inCallTouchUi);

        mInCallTouchUi.setCallListener(new InCallTouchUi.CallListener() {
			
			public void callCancle() {
				logger.d("==BusinessCallLayout callCancle==");
				phoneCallCancle();
			}

			public void answerRingCall() {//点击接听
				logger.d("==BusinessCallLayout answerRingCall==");
				answerRingingCall();

				// Answering swaps the ringing buttons for the in-call buttons and starts the
				// one-second timer at once.
				callChangeLayoutVisible();
				mCountTimeHandler.sendEmptyMessage(1);
			}
		});
        mSurfaceView = (CallSurfaceView) mRelativeLayout.findViewById(R.id.surfaceview);

        // The number comes from the "callerNumber" entry of the map; when it is absent no caller
        // show is drawn and mFriend stays unset here.
        String callerNumber = (String)telephoneInfo.get("callerNumber");
        if (callerNumber != null) {
        	if(mIsOutgoing){
        		mCallAnswer.setVisibility(View.GONE);
        	}else{
        		mCallAnswer.setVisibility(View.VISIBLE);
        	}
        	mCallcancel.setVisibility(View.VISIBLE);
        	// Must be set before doCalling, because doCalling and drawCallShow read mFriend to
        	// choose the invite button state and the show.
        	mFriend=friend;
        	doCalling(callerNumber);
            callHeadShowLogic(this.mPhoneName, null, this.mAddress, callerNumber);
        }
        
        // A non-blank friend signature is shown in the marquee; otherwise a fixed prompt string is
        // used, both in the same light grey.
        if(mFriend != null && mFriend.getSignature()!=null
                && mFriend.getSignature().trim().length()>0 ){
        	this.mMarqueeText.setVisibility(View.VISIBLE);
            this.mMarqueeText.setText(mFriend.getSignature());
            this.mMarqueeText.setTextColor(Color.rgb(240, 240, 240));
        }else{
        	this.mMarqueeText.setVisibility(View.VISIBLE);
            this.mMarqueeText.setText(mContext.getResources().getString(
                            R.string.call_you_show_me));
            this.mMarqueeText.setTextColor(Color.rgb(240, 240, 240));
        }
        mRecLen = 1;
    }

    /**
     * Records the number used later by the end-call actions and the invite SMS, hides the invite
     * button for friends whose getIsNetFriend is 1, then draws the show.
     */
    private void doCalling(String mCallingNumber) {
    	logger.d("==doCalling==mCallingNumber="+mCallingNumber);
        mCallNumber = mCallingNumber;
        if (mFriend != null) {
            if (mFriend != null) {
                if (mFriend.getIsNetFriend() == 1) {
                    mInviteBtn.setVisibility(View.GONE);
                }
            }
        }
        drawCallShow(mCallingNumber);
    }

    private void drawCallShow(String mCallingNumber) {
    	
    	logger.d("drawCallShow(): mCallingNumber = " + mCallingNumber);
    	// showType 1 means a single bitmap; any other value means an animation read from a
    	// resource directory named by contentCode.
    	CallService.ShowInfo showInfo = CallService.getCallerShow(1, mCallingNumber,mFriend);
    	
    	ImageView image1 = (ImageView) mRelativeLayout
                .findViewById(R.id.bg_business1);
		
    	if(showInfo.showType == 1){//show, bitmap
    		ImageView image2 = (ImageView) mRelativeLayout
                    .findViewById(R.id.bg_business2);
    		Bitmap bitmap = showInfo.bitmap;
    		if(bitmap!=null){
    			logger.d("drawCallShow: bitmap is not null");
    			image2.setImageBitmap(bitmap);
    		} else{
    			logger.d("drawCallShow: bitmap is null");
    			// A missing bitmap falls back to a bundled drawable so the background is never
    			// left empty.
    			image2.setBackgroundResource(R.drawable.default_anim_0001);
    		}
    	}else{//show, dir
    		logger.d("business businesscalllayout");
    		// The static first background is hidden so the surface view animation is visible.
    		image1.setVisibility(View.GONE);
    		String contentCode = showInfo.contentCode;
    		ArrayList<Info> mPathInfoList = new ArrayList<Info>();
			Info info= new Info();
			info.setLastTime(0);
			// For contentCode "ABC" this gives "<sdPath>/dalmeto/resource/ABC".
			String path = new StringBuilder(String.valueOf(SystemStorage.getSdPath()))
        	.append("/dalmeto/resource/").append(contentCode).toString();
			info.setPath(path);
			// One Info entry with last time 0 and a 350 interval is the whole animation list given
			// to the surface view.
			info.setIntervalTime(350); 
			mPathInfoList.add(info);
			mSurfaceView.init(mPathInfoList);
			mSurfaceView.startAnimation();
			logger.d("################## path="+path);
    	}
	}

	/**
	 * Adds mRecLen seconds to the stored time and formats it: after 65 ticks mDate reads 00:01:05
	 * and the result is "01:05"; once the hour is above zero, as after 3600 ticks, the format
	 * switches to "01:00:00".
	 */
	private String getRecordTime(int mRecLen) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);
        cal.add(Calendar.SECOND, mRecLen);
        // Storing the result back is what makes the time accumulate from tick to tick.
        mDate = cal.getTime();
        String defalutTime = "";
        if (cal.get(Calendar.HOUR_OF_DAY) > 0) {
        	defalutTime = new SimpleDateFormat("HH:mm:ss").format(mDate);
        } else {
        	defalutTime = new SimpleDateFormat("mm:ss").format(mDate);
        }
        return defalutTime;
    }

    @Override
    public void onAnswer() {//接听之后开始通话计时
        logger.i("onAnswer==============invoke===========");
        updateCallHandler.sendEmptyMessage(1);
    }

    private void initView() {
        // Inflated with no parent; the window manager attaches this view elsewhere and closeWindow
        // removes it.
        mRelativeLayout = (RelativeLayout) mInflate.inflate(
                R.layout.business, null);

		mInviteBtn = (RelativeLayout) mRelativeLayout
                .findViewById(R.id.btn_add_user_business_id);
        mPhoneName = (TextView)mRelativeLayout.findViewById(R.id.phone_name);
        mAddress = (TextView) mRelativeLayout.findViewById(R.id.address_business);
        mCallTime = (TextView) mRelativeLayout.findViewById(R.id.call_time);
        mMarqueeText = (TextView) mRelativeLayout.findViewById(R.id.bisness_layout_metto);
        mSpeaker = (RelativeLayout) mRelativeLayout.findViewById(R.id.speaker);
        mCallHide = (RelativeLayout) mRelativeLayout.findViewById(R.id.call_hide_business); // 呼出最小化按钮
        mOutgoingLayout = (RelativeLayout) mRelativeLayout.findViewById(R.id.relativeLayout2);  // 未接挂断之前布局
        mCallAnswer = (RelativeLayout) mRelativeLayout.findViewById(R.id.call_answer_business);
        mCallcancel = (RelativeLayout) mRelativeLayout.findViewById(R.id.call_cancel);
        mCallcalcelOffhook = (RelativeLayout) mRelativeLayout.findViewById(R.id.relativeLayout3);   // 通话过程中布局
        mCallCancelOffhook = (RelativeLayout) mRelativeLayout.findViewById(R.id.call_cancel_offhook);   

		mSpeaker.setOnClickListener(this);
        mCallHide.setOnClickListener(this);
		mInviteBtn.setOnClickListener(this);
        mCallAnswer.setOnClickListener(this);
        mCallcancel.setOnClickListener(this);
        mCallCancelOffhook.setOnClickListener(this);
        
        callend_layout = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_layout);
        callend_2col = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_2col);
        callend_newContact = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_newContact);
        callend_addToExist = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_addToExist);
        callend_tel = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_tel);
        callend_sms = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_sms);
        callend_share = (LinearLayout)mRelativeLayout.findViewById(R.id.callend_share);
        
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

    public void onClick(View v) {
        // Each end-call action starts its screen with FLAG_ACTIVITY_NEW_TASK, which is needed when
        // starting from the application context, then switches to the end panel and closes through
        // endCallHandler message 1.
        switch (v.getId()) { // 商务模式下点击+号
            case R.id.btn_add_user_business_id: // add user
            {
            	logger.d("==onClick==send");
                // Only marks the invite; the SMS goes out after the call ends, and disabling the
                // button stops it from being marked twice.
                isInvateFlag = true;
                mInviteBtn.setBackgroundResource(R.drawable.newbusinessinviteon);
                mInviteBtn.setClickable(false);
            }
                break;

            case R.id.call_hide_business:   //最小化按钮
            {
            	logger.d("==onClick==call_hide");
                try {

                    // Hands the call back to the system in-call screen, then closes this overlay
                    // at once without waiting.
                    mTelecom.showInCallScreen(true);
                    closeWindow(true);

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
                break;

           case R.id.speaker://免提
            {
            	logger.d("==onClick==speaker");
                mSpeakerflag = !mSpeakerflag;
                turnOnSpeaker(mSpeakerflag);
                if (this.mSpeakerflag) {
                    mSpeaker.setBackgroundResource(R.drawable.newbusinessspeakeron);
                } else {
                    mSpeaker.setBackgroundResource(R.drawable.newbusinessspeaker);
                }
            }
                break;

            case R.id.call_cancel_offhook:   // 终止通话按钮
            {
            	logger.d("==onClick==call_cancel");
                // Ends the call on a background thread; the overlay changes come later through
                // dealIdle.
                phoneCallCancle();

            }
                break;
                
             case R.id.callend_newContact://通话结束后点击创建新联系人
            {
                logger.d("onClick callend_newContact number = " + mCallNumber);
                if(mCallNumber != null) {
                    Intent eIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    eIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    eIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mCallNumber);
                    AppContext.getInstance().getApplication().startActivity(eIntent);
                    
                    commonCloseWindow();
                    endCallHandler.removeCallbacksAndMessages(null);
                    endCallHandler.sendEmptyMessage(1);
                }
            }
            break;
            
            case R.id.callend_addToExist://点击添加到已有联系人
            {
                logger.d("onClick callend_addToExist number = " + mCallNumber);
                if(mCallNumber != null) {
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                	intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.putExtra(ContactsContract.Intents.Insert.PHONE, mCallNumber);
                	AppContext.getInstance().getApplication().startActivity(intent);
                	
                	commonCloseWindow();
                	endCallHandler.removeCallbacksAndMessages(null);
                	endCallHandler.sendEmptyMessage(1);
                }
            }
            break;
            	
            case R.id.callend_tel://点击回拨
            {
                logger.d("onClick callend_tel number = " + mCallNumber);
                if(mCallNumber != null) {
                	Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mCallNumber));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.getInstance().getApplication().startActivity(intent);
					
					commonCloseWindow();
                	endCallHandler.removeCallbacksAndMessages(null);
                	endCallHandler.sendEmptyMessage(1);
                }
            }
            break;
            
            case R.id.callend_sms: //点击发短信
            {
            	logger.d("onClick callend_sms number = " + mCallNumber);
            	if(mCallNumber != null) {
            		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mCallNumber));
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.putExtra("sms_body", "");
    				AppContext.getInstance().getApplication().startActivity(intent);
    				
    				commonCloseWindow();
                	endCallHandler.removeCallbacksAndMessages(null);
                	endCallHandler.sendEmptyMessage(1);
            	}
            }
            break;
            
            case R.id.callend_share: //分享
            {
            	logger.d("onClick callend_share");
            	Intent intent = new Intent(AppContext.getInstance().getApplication(),CallEndShareActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	AppContext.getInstance().getApplication().startActivity(intent);
            	
            	commonCloseWindow();
            	endCallHandler.removeCallbacksAndMessages(null);
            	endCallHandler.sendEmptyMessage(1);
            }
            break;

			default:
                logger.e("==onClick==default");
				break;
		}
	}
	/**
	 * Runs endCall off the calling thread because it is a remote telephony call; mIsCallEnd keeps
	 * it from running after the call already ended.
	 */
	private void phoneCallCancle(){
        new Thread(new Runnable() {
            public void run() {
            	logger.d("phoneCallCancle() mIsCallEnd = "+mIsCallEnd);
                if (!mIsCallEnd) {
                    try {
                        mTelecom.endCall();
                        mIsCallEnd= true;
                    } catch (Exception localRemoteException) {
                        logger.e("==phoneCallCancle==business 3 = "+localRemoteException.getMessage());
                    }
                }
            }
        }).start();
	}

	/**
	 * Switches from call mode to the end-of-call panel: stops the timer, hides the call controls
	 * and the marquee, and shows the follow-up actions. Each view change sits in its own try so
	 * one failure does not skip the rest.
	 */
	private void commonCloseWindow(){
		mCountTimeHandler.removeCallbacksAndMessages(null);
		try {
			this.mCallcalcelOffhook.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		try {
			this.mOutgoingLayout.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		try {//通话过程中弹出的翻屏显示框
			this.mMarqueeText.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		
		try {
			callend_layout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		//如果是联系人，隐藏新建联系人和添加到已有联系人
		try {
			boolean isFriend;
			if(mCallNumber != null) {
				// For a known contact the add-contact row is hidden and the panel uses a
				// background sized for the remaining row.
				isFriend = AppContext.getInstance().getisContact();
				if(isFriend) {
					Log.e("hahaha","isFriend true");
					callend_2col.setVisibility(View.GONE);
					callend_layout.setBackgroundResource(R.drawable.endcall_bg2);
				} else {
					Log.e("hahaha","isFriend false");
				}
			}
		} catch (Exception e) {
		}
		
		try {
			this.mCallTime.setText("已结束通话");  //显示通话结束
		} catch (Exception e) {
			logger.e("dealIdle mCallTime.setText() err");
		}
		
        // Always turns the speaker off when leaving call mode, whatever mSpeakerflag holds.
        turnOnSpeaker(false);
	}
	@Override
    protected void dealIdle() {
		Log.e("hahaha","dealIdle()");
		Log.e("hahaha","dealIdle commonCloseWindow() s");
		// Shows the end panel at once, then waits 2000 ms before message 2 starts polling for the
		// phone screen to leave.
		commonCloseWindow();
		Log.e("hahaha","dealIdle commonCloseWindow() e");
		endCallHandler.removeCallbacksAndMessages(null);
		endCallHandler.sendEmptyMessageDelayed(2, 2000);
    }
	@Override
    protected void dealOffhook() {
        logger.d("==dealOffhook==");
        if (this.mIsOutgoing) {
            try {
                // Only outgoing calls show the calling text here, because an incoming call already
                // shows its ringing text.
                this.mCallTime.setText("正在呼叫");
            } catch (Exception e) {
                logger.e("dealOffhook mCallTime.setText() err");
            }
        }
        mIsCallEnd = false;
        this.mCallcalcelOffhook.setVisibility(View.VISIBLE);
        this.mOutgoingLayout.setVisibility(View.GONE);


        // Moves the marquee directly above the in-call button group, which becomes visible just
        // above.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ABOVE, R.id.relativeLayout3);
        this.mMarqueeText.setLayoutParams(lp1);
		countTime();

    }

    private void callChangeLayoutVisible() {
		 this.mCallcalcelOffhook.setVisibility(View.VISIBLE);
		 this.mOutgoingLayout.setVisibility(View.GONE);
    }
	private void countTime() {
        // Starts CallThread only once per overlay, by way of mCountTimeIndex, and only for a
        // non-empty number; this object is passed as its listener.
        if ((mCallNumber != null) && (!"".equals(mCallNumber))) {
            if (this.mCountTimeIndex == 0) {
                Thread th = new Thread(new CallThread(this.mReleMgr, this));
                th.start();
                this.mCountTimeIndex = 1;
            }
        }
	}

	@Override
    protected void dealRinging() {
            try {
                // Shows the incoming-call text and both answer and hang-up buttons; clearing
                // mIsCallEnd lets phoneCallCancle end this call.
                this.mCallTime.setText("来电");
            } catch (Exception e) {
                logger.e("dealRinging mCallTime.setText() err");
            }
            mIsCallEnd = false;
        this.mCallAnswer.setVisibility(View.VISIBLE);
        this.mCallcancel.setVisibility(View.VISIBLE);
    }


	    /**
	     * Makes closeWindow act only on its first call, whether removal succeeded or not.
	     */
	    private boolean closeFlag = false;
	@Override
    public void closeWindow(boolean isUserClose) {
	    	logger.d("==closeWindow==");
	        if (!closeFlag) {
                ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
		        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		        ActivityManager.RunningTaskInfo rt = (ActivityManager.RunningTaskInfo) list.get(0);
		        String packageName = rt.topActivity.getPackageName();
		        
		        // wait until the system phone screen leaves the front
		        while("com.android.phone".equals(packageName) && !isUserClose){
					List<ActivityManager.RunningTaskInfo> list1 = am.getRunningTasks(1);
			        ActivityManager.RunningTaskInfo rt1 = (ActivityManager.RunningTaskInfo) list1.get(0);
			        packageName = rt1.topActivity.getPackageName();
					SystemClock.sleep(150);
				}
		        try {
		            // If the view cannot be removed, the in-call count is reset and the base close
		            // is skipped, but the window is still marked closed.
		            mWindowManager.removeViewImmediate(mRelativeLayout);
				} catch (Exception e) {
					logger.e("business err2 = "+e.getMessage());
					AppContext.getInstance().setInCallNum(0);
					e.printStackTrace();
					
					closeFlag = true;
					System.gc();
					return;
				}
		        
				super.closeWindow(isUserClose);
                closeFlag = true;
                System.gc();

            }
    }
}
