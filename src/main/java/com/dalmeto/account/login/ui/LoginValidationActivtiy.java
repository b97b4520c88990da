/*
 * Runs a two-step SMS login screen. The user enters a mainland phone number and requests a code,
 * then types the code and submits it to obtain a token. Requests go through LoginLogic, with
 * mLoginValHandler registered as the receiver. A Timer posts a TIME message every second, and the
 * handler counts recLen down from 60 to re-enable the buttons. The other numeric messages close
 * the progress dialog and either open LoginHelpActivity or restore the buttons and show a message.
 * mUserAccount is set by the first code request and reused by the resend and submit paths.
 */
package com.dalmeto.account.login.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.account.login.logic.LoginLogic;
import com.dalmeto.account.login.model.SmsAuthCodeReq;
import com.dalmeto.account.login.model.UserSMSAuthReq;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送验证码和设备绑定Activity
 *
 */
public class LoginValidationActivtiy extends BaseLoginActivity {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(LoginValidationActivtiy.class);
	/**
	 * TIME_GO is not referenced below, while TIME_STOP is posted by the back key to end the
	 * countdown at once.
	 */
	private static final int TIME_GO = 0x1001;
	private static final int TIME_STOP = 0x1002;
	// 计时消息
	private static final int TIME = 100;
	// 计时间隔（毫秒）
	private static final int TIME_SHORT = 1000;
	/**
	 * Length of the countdown in ticks: with a TIME_SHORT period of 1000 ms, 60 ticks are about
	 * one minute before a new code can be requested.
	 */
	private static final int TIMES = 60;
	/**
	 * Name of the private SharedPreferences file where the submitted phone number is saved under
	 * the key "phoneNumber".
	 */
	public static final String TOKEN_VALUE = "token_userID";
	private RelativeLayout mRelPhoNotic;
	private EditText mInputPhone;
	private String mPhoneNumber;
	private Button mGetCode;
	private TextView mPhoNotic;
	private LinearLayout mLinPhoneBack;
	/** 验证码Layout **/
	private RelativeLayout mRelVerNotic;
	private TextView mSendNotice;
	/** 验证码输入框 **/
	private EditText mInputValidationCode;
	/** 确定按钮 **/
	private Button mEnter;
	private Button mCodeAgain;
	private LinearLayout mLinCodeBack;
	private ProgressDialog mDlg;
	/**
	 * Remaining countdown ticks. It is static, so the count is shared by all instances of this
	 * screen rather than kept per activity.
	 */
	private static int recLen = 0;
	// 用于时间显示
	private Timer mTimerClock;
	/** 传递给短信验证码的的国际区号+手机号码 **/
	private String mUserAccount;
	/**
	 * One listener serves three buttons, told apart by reference: request a code, submit the code,
	 * and request the code again.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mGetCode) {
				// 获取输入手机号码
				mPhoneNumber = mInputPhone.getText().toString().trim();
				if (mPhoneNumber != null && !"".equals(mPhoneNumber)) {
					// The number is checked with a "+86" prefix, but sent as "0086" plus the
					// digits, so "13800000000" becomes the account "008613800000000".
					if (UIHelper.getInstance().phoneNumberMatcher(
							"+86" + mPhoneNumber)) {
						mUserAccount = "0086" + mPhoneNumber;
						SmsAuthCodeReq mSmsAuthCodeReq = new SmsAuthCodeReq(
								mUserAccount);
						getAuthCode(mSmsAuthCodeReq);
						// Both request buttons stay disabled until the handler re-enables them,
						// either when recLen reaches 0 or when a failure reply arrives.
						mGetCode.setEnabled(false);
						mCodeAgain.setEnabled(false);
						mCodeAgain.setBackgroundResource(R.drawable.btn_get_num);
						mRelPhoNotic.setVisibility(View.GONE);
						mLinPhoneBack.setVisibility(View.GONE);
						mPhoNotic.setVisibility(View.VISIBLE);
						mPhoNotic.setText(getString(R.string.send_des)
								+ "+86" + mPhoneNumber);

						// The counter is reset before the timer starts, so the first tick after
						// 1000 ms shows 59.
						recLen = TIMES;
						// 启动计时器 start
						mTimerClock = new Timer();
						// TimerTask runs on the Timer's own thread, so it only posts a message,
						// and the handler changes the views on the thread it was created on.
						mTimerClock.schedule(new TimerTask() {
							public void run() {
								Message message = new Message();
								message.what = TIME;
								mLoginValHandler.sendMessage(message);
							}
						}, TIME_SHORT, TIME_SHORT);
						// 启动计时器end
					} else {
						Toast.makeText(LoginValidationActivtiy.this,
								getString(R.string.phone_wrong),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginValidationActivtiy.this,
							getString(R.string.phone_null), Toast.LENGTH_SHORT)
							.show();
				}

			} else if (v == mEnter) {
				String codeNumber = mInputValidationCode.getText().toString()
						.trim();
				if (codeNumber != null && !"".equals(codeNumber)) {
					// An empty match is impossible here because the empty case was rejected above,
					// so this only rejects non-digit input and clears the field.
					if (codeNumber.matches("[\\d]*")) {
						if (UIHelper.getInstance().VerifyCodeMatcher(
								codeNumber)) {
							// Submitting locks the submit and resend buttons, and the reply cases
							// in the handler unlock them again.
							mRelVerNotic.setVisibility(View.VISIBLE);
							mSendNotice.setVisibility(View.VISIBLE);
							mLinCodeBack.setVisibility(View.VISIBLE);
							mEnter.setTextColor(getResources().getColor(R.color.white));
							mEnter.setEnabled(false);
							mCodeAgain.setEnabled(false);
							mCodeAgain
									.setBackgroundResource(R.drawable.btn_get_num);
							LOGGER.i("Telephone number is：" + mPhoneNumber);
							String authCode = mInputValidationCode.getText()
									.toString().trim();
							LOGGER.i("authCode received");
							UserSMSAuthReq mUserSMSReq = new UserSMSAuthReq(
									LoginValidationActivtiy.this,
									mUserAccount, authCode);
							// The phone number is stored in AppContext and in SharedPreferences
							// before the token request, so it is saved even if the request later
							// fails.
							AppContext.getInstance()
									.setPhoneNumber(mPhoneNumber);
							SharedPreferences settings = getSharedPreferences(
									TOKEN_VALUE, Context.MODE_PRIVATE);
							settings.edit()
									.putString("phoneNumber", mPhoneNumber)
									.commit();
							// The dialog is non-cancelable, so only a handler reply or the
							// back-key listener in initView can close it.
							getToken(mUserSMSReq);
							mDlg.setMessage(getString(R.string.loging_now));
							mDlg.setCancelable(false);
							mDlg.show();
						} else {
							Toast.makeText(LoginValidationActivtiy.this,
									getString(R.string.error_length),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LoginValidationActivtiy.this,
								getString(R.string.code_number),
								Toast.LENGTH_SHORT).show();
						mInputValidationCode.setText("");
					}

				} else {
					Toast.makeText(LoginValidationActivtiy.this,
							getString(R.string.code_null), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (v == mCodeAgain) {
				// Resend reuses mUserAccount from the first request and cancels any running timer
				// first, so two timers never decrement recLen at once.
				mEnter.setEnabled(true);
				/* 启动计时器 */
				mCodeAgain.setEnabled(false);
				mCodeAgain.setText(R.string.get_authcode_again);
				mCodeAgain.setBackgroundResource(R.drawable.btn_get_num);
				SmsAuthCodeReq mSmsAuthCodeReq = new SmsAuthCodeReq(
						mUserAccount);
				getAuthCode(mSmsAuthCodeReq);
				recLen = TIMES;
				if (mTimerClock != null) {
					mTimerClock.cancel();
				}
				mTimerClock = new Timer();
				mTimerClock.schedule(new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = TIME;
						mLoginValHandler.sendMessage(message);
					}
				}, TIME_SHORT, TIME_SHORT);

			}

		}
	};

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread's
	 * looper. Cases other than TIME and TIME_STOP are never posted from this class and arrive only
	 * through the handler passed to LoginLogic.
	 */
	private Handler mLoginValHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case TIME:
				// One tick: decrement and show the remaining seconds. At 0, the buttons are
				// restored and the timer is cancelled and cleared, which stops further ticks.
				recLen--;
				mSendNotice.setText(getString(R.string.if_nosms) + recLen
						+ getString(R.string.send_again));
				LOGGER.i("TimerClock is ：----recLen------" + recLen);
				if (recLen == 0) {
					mGetCode.setEnabled(true);
					mEnter.setEnabled(true);
					mEnter.setTextColor(Color.BLACK);
					mCodeAgain.setEnabled(true);
					mCodeAgain
							.setBackgroundResource(R.drawable.login_val_btn);
					mCodeAgain.setText(R.string.get_authcode_again);
					mGetCode.setText(R.string.get_authcode_again);
					if (mTimerClock != null) {
						mTimerClock.cancel();
						mTimerClock = null;
					}
				}
				break;

			// Forces the same end state as a tick that reaches 0, so leaving with the back key
			// leaves no running timer.
			case TIME_STOP:
				recLen = 0;
				mSendNotice.setText(getString(R.string.if_nosms) + recLen
						+ getString(R.string.send_again));
				LOGGER.i("TimerClock is ：----recLen------" + recLen
						+ "TimerClock stop");
				if (recLen == 0) {
					mGetCode.setEnabled(true);
					mEnter.setEnabled(true);
					mEnter.setTextColor(Color.BLACK);
					mCodeAgain.setEnabled(true);
					mCodeAgain
							.setBackgroundResource(R.drawable.login_val_btn);
					mCodeAgain.setText(R.string.get_authcode_again);
					mGetCode.setText(R.string.get_authcode_again);
					if (mTimerClock != null) {
						mTimerClock.cancel();
						mTimerClock = null;
					}
				}
				break;

			/** 验证码 **/
			case 4:
				// Restores the request and submit controls, stops the countdown and clears the
				// code field, without showing a message.
				mDlg.dismiss();
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				if (mTimerClock != null) {
					mTimerClock.cancel();
					mTimerClock = null;
				}
				mGetCode.setText(R.string.get_authcode_again);
				mCodeAgain.setEnabled(true);
				mCodeAgain.setBackgroundResource(R.drawable.login_val_btn);
				mInputValidationCode.setText("");
				break;
			// Closes the dialog and re-enables submit and resend, keeping any countdown running,
			// and shows the IO_Exception message.
			case 11:
				mDlg.dismiss();
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				mCodeAgain.setEnabled(true);
				mCodeAgain.setBackgroundResource(R.drawable.login_val_btn);
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.IO_Exception), Toast.LENGTH_LONG).show();
				break;

				/** 验证码是否正确的提示 **/
			case 5:
				// Same unlock as case 11, but with the bind_device message.
				mDlg.dismiss();
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				mCodeAgain.setEnabled(true);
				mCodeAgain.setBackgroundResource(R.drawable.login_val_btn);
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.bind_device), Toast.LENGTH_LONG)
						.show();
				break;
			// Unlike case 11, this also cancels the countdown before showing the try_again
			// message.
			case 6:
				mDlg.dismiss();
				// 停止计时器
				if (mTimerClock != null) {
					mTimerClock.cancel();
					mTimerClock = null;
				}
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				mCodeAgain.setEnabled(true);
				mCodeAgain.setBackgroundResource(R.drawable.login_val_btn);
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.try_again), Toast.LENGTH_LONG)
						.show();
				break;

			// The success path: it marks data for download in AppContext, opens LoginHelpActivity,
			// stops the timer and finishes this screen so back does not return here.
			case 3:
				mDlg.dismiss();
				AppContext.getInstance().setDownData(true);// 接数据
				Intent jumpIntent = new Intent(LoginValidationActivtiy.this,
						LoginHelpActivity.class);
				startActivity(jumpIntent);
				if (mTimerClock != null) {
					mTimerClock.cancel();
					mTimerClock = null;
				}
				finish();
				break;

				/** 验证码是否正确的提示 **/
			case 7:
				// Submit is re-enabled at once, but resend only if the countdown has already
				// ended, so a wrong code cannot bypass the wait.
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				mDlg.dismiss();
				if (recLen == 0) {
					mCodeAgain.setEnabled(true);
					mCodeAgain
							.setBackgroundResource(R.drawable.login_val_btn);
					if (mTimerClock != null) {
						mTimerClock.cancel();
						mTimerClock = null;
					}
				}
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.code_wrong), Toast.LENGTH_LONG)
						.show();
				break;
			// 网络异常
			case 12:
				// Network failure, which unlocks both buttons the same way as case 11.
				mDlg.dismiss();
				mEnter.setEnabled(true);
				mEnter.setTextColor(Color.BLACK);
				mCodeAgain.setEnabled(true);
				mCodeAgain.setBackgroundResource(R.drawable.login_val_btn);
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.no_net), Toast.LENGTH_LONG).show();
				break;

			// The dialog is checked before dismissing because this reply may arrive when it was
			// never shown.
			case 9:
				if (mDlg != null && mDlg.isShowing()) {
					mDlg.dismiss();
				}
				Toast.makeText(
						LoginValidationActivtiy.this,
						getString(R.string.request_param_check_error),
						Toast.LENGTH_LONG).show();
				break;
			// Last case in the switch, so the missing break has no effect.
			case 8:
				LOGGER.i("validattion sms exceeds five times");
				if (mDlg != null && mDlg.isShowing()) {
					mDlg.dismiss();
				}
				Toast.makeText(LoginValidationActivtiy.this,
						getString(R.string.validate_exceed_max),
						Toast.LENGTH_LONG).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_validation);
		initView();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {

		// 输入手机号布局
		mRelPhoNotic = (RelativeLayout) findViewById(R.id.rel_phone_notice);
		mInputPhone = (EditText) findViewById(R.id.validation_input_phone);
		mInputPhone.requestFocus();
		mGetCode = (Button) findViewById(R.id.validation_get_validation_code);
		mLinPhoneBack = (LinearLayout) findViewById(R.id.lin_phone_back);
		// 验证码布局
		mRelVerNotic = (RelativeLayout) findViewById(R.id.verify_notice);
		mPhoNotic = (TextView) findViewById(R.id.drop_down_content);
		mSendNotice = (TextView) findViewById(R.id.notice_again);
		mInputValidationCode = (EditText) findViewById(R.id.validation_input_validation);
		mEnter = (Button) findViewById(R.id.validation_ok);
		mCodeAgain = (Button) findViewById(R.id.get_verify_again);
		mCodeAgain.setWidth(AppContext.getInstance().getScreenHeight());
		mLinCodeBack = (LinearLayout) findViewById(R.id.lin_input_code);
		// One dialog is created here and reused for every submit, with its message and cancelable
		// flag set on each use.
		mDlg = new ProgressDialog(this);
		// 添加监听事件
		mGetCode.setOnClickListener(mClickListener);
		mEnter.setOnClickListener(mClickListener);
		mCodeAgain.setOnClickListener(mClickListener);
		// The parameter shadows the field, so the field is reached through
		// LoginValidationActivtiy.this. Back dismisses the visible dialog and consumes the key,
		// and any other key is left unhandled.
		mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface mDlg, int keyCode,
					KeyEvent event) {
				boolean flag = false;
				if (KeyEvent.KEYCODE_BACK == keyCode
						&& LoginValidationActivtiy.this.mDlg != null
						&& LoginValidationActivtiy.this.mDlg.isShowing()) {
					LoginValidationActivtiy.this.mDlg.dismiss();
					flag = true;
				}
				return flag;
			}
		});
	}

	/**
	 * get validation code
	 *
	 **/
	public void getAuthCode(SmsAuthCodeReq mSmsAuthCodeReq) {
		// The handler is set before the request is issued so that a reply routed through it
		// reaches this screen.
		LoginLogic loginLogic = LoginLogic.getInstance(this);
		loginLogic.setLoginHandler(mLoginValHandler);
		loginLogic.getAuthCode(mSmsAuthCodeReq);
	}

	/**
	 * 
	 * get token
	 *
	 **/
	public void getToken(UserSMSAuthReq mUserSMSReq) {
		// Clears the up-login flag in AppContext before requesting the token, then registers this
		// screen's handler the same way getAuthCode does.
		LoginLogic loginLogic = LoginLogic.getInstance(this);
		AppContext.getInstance().setmIsUpLogin(false);
		loginLogic.setLoginHandler(mLoginValHandler);
		LoginLogic.getInstance(this).getToken(mUserSMSReq);
	}

	/**
	 * 
	 * 返回按键接口的覆盖
	 *
	 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Posts TIME_STOP to stop the countdown and then lets the default back handling run. The
		// message is queued, so it is handled after this method returns.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LOGGER.e("KEYCODE_BACK = keyCode!");
			Message message = new Message();
			message.what = TIME_STOP;
			mLoginValHandler.sendMessage(message);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only delegates to the superclass, and the timer is not cancelled here.
	 */
	protected void onPause() {
		super.onPause();
	};

}
