/*
 * Runs the start screen that either resumes a saved login or sends the user into a login flow. One
 * second after creation, a CHECK_TOKEN message makes getServiceToken read the stored service
 * token. If a token is found, it copies the user id, token and phone number into AppContext, opens
 * the personal main screen chosen by AppConfig, hands the token to LoginLogic for checking and
 * finishes; otherwise it reveals the register and back views. The use-now button checks the SD
 * card, the network, the agreement checkbox and the SIM state, then routes to the validation
 * screen or to a confirmation dialog. mLoginHandler, passed to LoginLogic, turns result codes into
 * dialog updates, screen changes and toasts.
 */
package com.dalmeto.account.login.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.account.login.logic.LoginLogic;
import com.dalmeto.account.login.model.ServiceTokenAuthReq;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class LoginStartActivity extends BaseLoginActivity {

	private Button mUsenow;
	private Button mAcptText;
	private RelativeLayout mToRegister;
	private RelativeLayout mBackNoTk;
	private PopupWindow mPop;
	private CheckBox mAcptBox;
	private ProgressDialog mDlg;
	private ConnectivityManager mConnManager;
	/**
	 * True while the agreement popup opened from mAcptText is showing; onKeyDown reads it so back
	 * closes the popup instead of leaving.
	 */
	private Boolean mIsAcpt;
	/**
	 * Mirrors the agreement checkbox, which initView checks, so use-now proceeds until the box is
	 * unchecked.
	 */
	private Boolean mIsAcptBox = true;
	private String mSerToken;// 令牌
	private String mPhoneNumber;// 登陆的电话号码
	/**
	 * Name of the private preferences file holding serviceToken, userID and phoneNumber.
	 */
	public static final String TOKEN_VALUE = "token_userID";

	private String mUserID;
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(LoginStartActivity.class);

	/**
	 * -1 is what getNetworkType returns when there is no active network; any connected type,
	 * mobile data included, differs from it.
	 */
	private static final int NO_WIFI = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loging_start);
		initView();
	}

	@Override
	public void onPause() {
		// Measures the status bar only while AppContext still holds 0, so the height is stored
		// once and later pauses skip it.
		if (AppContext.getInstance().getStatusBarHeight() == 0) {
			getStatusBarHeight();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart and sets the same listeners again; it relies on initView in
		// onCreate having already found the views.
		bindListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Kept apart from the other codes handled in the same switch.
	 */
	private static final int CHECK_TOKEN = 100;
	private Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// mDlg is created in initView, so every case here can dismiss it even if it was never
			// shown. Case 0 goes straight to the validation screen.
			case 0:
				mDlg.dismiss();// 取消进度条
				Intent intentVal = new Intent(LoginStartActivity.this, LoginValidationActivtiy.class);
				startActivity(intentVal);
				finish();
				break;
			case 1:// 正在登陆
				mDlg.setMessage(getString(R.string.loging_now));
				// Not cancelable, so the dialog stays up until a later result code dismisses it.
				mDlg.setCancelable(false);
				mDlg.show();
				break;

			case 10:
				mDlg.dismiss();
				finish();
				break;
			case 4:// 登陆失败
				mDlg.dismiss();
				// mUserID is only filled by getServiceToken. With no saved user id, a failure also
				// opens the validation screen; otherwise the screen just finishes after the toast.
				if (null == mUserID || "".equals(mUserID)) {
					Intent intent = new Intent(LoginStartActivity.this, LoginValidationActivtiy.class);
					startActivity(intent);
				}
				Toast.makeText(LoginStartActivity.this, getString(R.string.login_failure), Toast.LENGTH_LONG).show();
				finish();
				break;
			case 5:// 绑定设备
				mDlg.dismiss();
				// Unlike the other result cases, this one keeps the activity open.
				Toast.makeText(LoginStartActivity.this, getString(R.string.bind_device), Toast.LENGTH_LONG).show();
				break;
			case 3:// 登陆成功
				mDlg.dismiss();
				AppContext.getInstance().setDownData(true);
				// When a token was saved, getServiceToken has already started the main screen, so
				// success opens it here only when mSerToken is empty; either way this screen
				// finishes.
				if (null == mSerToken || "".equals(mSerToken)) {
					if (AppConfig.getInstance().getEnableCartoonStyle()) {
						Intent intent = new Intent(LoginStartActivity.this, CartoonPersonalMainActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(LoginStartActivity.this, BusinessPersonalIndexActivity.class);
						startActivity(intent);
					}
				}
				finish();
				break;
			case 6:
				mDlg.dismiss();
				// Same user-id rule as case 4, but without the toast.
				if (null == mUserID || "".equals(mUserID)) {
					Intent intents = new Intent(LoginStartActivity.this, LoginValidationActivtiy.class);
					startActivity(intents);
					finish();
				} else {
					finish();
				}
				break;
			case CHECK_TOKEN:
				getServiceToken();
				break;
			}
		}
	};

	/**
	 * Missing keys read as empty strings. The token is trimmed only for the test, while the phone
	 * number is trimmed when read; for example, a stored token of "  " counts as absent and shows
	 * the register and back views.
	 */
	private void getServiceToken() {
		SharedPreferences settings = getSharedPreferences(TOKEN_VALUE, MODE_PRIVATE);
		mSerToken = settings.getString("serviceToken", "");
		mUserID = settings.getString("userID", "");

		mPhoneNumber = settings.getString("phoneNumber", "").trim();
		// The download flag is set before the token test, so it is true on both branches.
		AppContext.getInstance().setDownData(true);
		logger.i("mUserID：" + mUserID + ",mPhoneNumber" + mPhoneNumber);
		if (null != mSerToken && !"".equals(mSerToken.trim())) {
			AppContext.getInstance().setLoginUserId(mUserID);// 登陆的用户id
			AppContext.getInstance().setServiceToken(mSerToken);// 设置令牌
			if (null != mPhoneNumber && !"".equals(mPhoneNumber))
				AppContext.getInstance().setPhoneNumber(mPhoneNumber);
			// The main screen is started before the token check is sent and this activity
			// finishes; the check's results go to mLoginHandler, which checkToken passes to
			// LoginLogic.
			if (AppConfig.getInstance().getEnableCartoonStyle()) {
				Intent intent = new Intent(LoginStartActivity.this, CartoonPersonalMainActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(LoginStartActivity.this, BusinessPersonalIndexActivity.class);
				startActivity(intent);
			}
			ServiceTokenAuthReq serviceTokenAuth = new ServiceTokenAuthReq(mSerToken);
			checkToken(serviceTokenAuth);
			finish();
		} else {
			// The register and back areas become visible only when no token was saved.
			mToRegister.setVisibility(View.VISIBLE);
			mBackNoTk.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mUsenow = (Button) findViewById(R.id.use_now);
		mToRegister = (RelativeLayout) findViewById(R.id.to_register);
		mBackNoTk = (RelativeLayout) findViewById(R.id.back_no_token);
		mDlg = new ProgressDialog(this);
		mIsAcpt = false;

		// 延迟去获取验证token
		Message message = new Message();
		message.what = CHECK_TOKEN;
		mLoginHandler.sendMessageDelayed(message, 1000);

		mAcptText = (Button) findViewById(R.id.agree_license);
		mAcptBox = (CheckBox) findViewById(R.id.show_notice);
		mAcptBox.setChecked(true);
	}

	/**
	 * 添加监听
	 */
	private void bindListener() {
		mAcptBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking only clears the flag and leaves the button enabled, so a later press
				// shows the check_agree toast instead of proceeding.
				if (isChecked) {
					mIsAcptBox = true;
					mUsenow.setEnabled(true);
				} else {
					mIsAcptBox = false;
				}
			}
		});
		// 立即使用
		mUsenow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isMediaExist = SystemStorage.CheckSdcard(AppContext.getInstance().getApplication());
				// With no usable SD card, the press only logs and gives the user no message.
				if (!isMediaExist) { // do nothing if SD card is unmounted or checking
					logger.d("sdcard checking or sdcard unmount");
				} else {
					int netType = getNetworkType(LoginStartActivity.this);
					if (NO_WIFI == netType) {// 无网络
						Toast.makeText(LoginStartActivity.this, getString(R.string.no_net), Toast.LENGTH_SHORT).show();
					} else {
						if (mIsAcptBox) {
							TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							// Without a ready SIM the user goes to the validation screen; with
							// one, showDialog asks for confirmation before the default login.
							if (TelephonyManager.SIM_STATE_READY != mTelephonyManager.getSimState()) {
								Intent intent = new Intent(LoginStartActivity.this, LoginValidationActivtiy.class);
								startActivity(intent);
								finish();
								
							}else{
								showDialog();
							}
						} else {
							Toast.makeText(LoginStartActivity.this, getString(R.string.check_agree), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		// 提示弹窗
		mAcptText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popAcpt(LoginStartActivity.this);
				mIsAcpt = true;
			}
		});
	}

	/**
	 * 显示协议
	 */
	public void popAcpt(final Context context) {
		// context must be an Activity because of this cast; the popup is stored in the mPop field
		// so onKeyDown and both buttons can dismiss it.
		View mView = ((Activity) context).getLayoutInflater().inflate(R.layout.license_agree, null);
		final Button mAcptBtn = (Button) mView.findViewById(R.id.accept_use);
		// Each button takes half the screen width so the pair fills one row.
		mAcptBtn.setWidth(AppContext.getInstance().getScreenWidth() / 2);
		final Button mRejBtn = (Button) mView.findViewById(R.id.refuse_use);
		mRejBtn.setWidth(AppContext.getInstance().getScreenWidth() / 2);
		WebView mWebView = (WebView) mView.findViewById(R.id.agree);
		mWebView.loadUrl("file:///android_asset/about/accept_contract.html");
		mPop = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPop.setBackgroundDrawable(new BitmapDrawable());
		mPop.showAtLocation(mView, Gravity.NO_GRAVITY, 0, 0);

		// 接受
		mAcptBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Accepting routes by SIM state like use-now does, but without its confirmation
				// dialog, and on both paths it clears mIsAcpt and finishes.
				if (TelephonyManager.SIM_STATE_READY != mTelephonyManager.getSimState()) {
					Intent intent = new Intent(context, LoginValidationActivtiy.class);
					context.startActivity(intent);
					mPop.dismiss();
					mIsAcpt = false;
					finish();
				} else {
					Intent intent = new Intent(context, LogingDefaultActivity.class);
					context.startActivity(intent);
					mPop.dismiss();
					mIsAcpt = false;
					finish();
				}

			}
		});
		// 拒绝
		mRejBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPop.dismiss();
				// Rejecting only closes the popup and stays on this screen.
				mUsenow.setEnabled(true);
				mIsAcpt = false;
			}
		});
	}

	/**
	 * 设置 弹出关于信息框
	 * 
	 * @param context
	 */
	public static void popAgreeAbout(final Context context) {
		// Static variant that shows the same agreement page read-only: accept is hidden, and the
		// relabelled reject button spans the full width and only closes the popup.
		View mView = ((Activity) context).getLayoutInflater().inflate(R.layout.license_agree, null);
		Button mAcptBtn = (Button) mView.findViewById(R.id.accept_use);
		mAcptBtn.setVisibility(View.GONE);
		Button mRejBtn = (Button) mView.findViewById(R.id.refuse_use);
		mRejBtn.setText(R.string.enter);
		mRejBtn.setWidth(AppContext.getInstance().getScreenWidth());
		WebView mWebView = (WebView) mView.findViewById(R.id.agree);
		mWebView.loadUrl("file:///android_asset/about/accept_contract.html");
		// A local popup, separate from the mPop field, so mIsAcpt and onKeyDown do not track it;
		// it is made focusable so the key listener below receives keys.
		final PopupWindow mPop = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPop.setFocusable(true);
		mPop.setBackgroundDrawable(new BitmapDrawable());
		mPop.showAtLocation(mView, Gravity.NO_GRAVITY, 0, 0);

		// 关闭
		mRejBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPop.dismiss();
			}
		});
		mView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key closes the popup; returning false leaves the event unconsumed.
				mPop.dismiss();
				return false;
			}
		});
	}

	/**
	 * back
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back with the agreement popup open closes it, re-enables use-now and returns false
			// without reaching super.
			if (mIsAcpt) {
				mPop.dismiss();
				mUsenow.setEnabled(true);
				mIsAcpt = false;
				return false;
			} else if (null != mDlg && mDlg.isShowing()) {
				mDlg.dismiss();
				return true;
			} else {
				// Otherwise exitApp runs, and the event still falls through to super.
				exitApp();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void checkToken(ServiceTokenAuthReq serviceTokenAuth) {
		logger.i("to check ServiceToken");
		LoginLogic loginLogic = LoginLogic.getInstance(this);
		// The handler is set before the check is started so that the results of this check reach
		// mLoginHandler.
		loginLogic.setLoginHandler(mLoginHandler);
		LoginLogic.getInstance(this).checkToken(serviceTokenAuth);
	}

	/***
	 * 获得网络类型
	 */
	public int getNetworkType(Context context) {
		// The ConnectivityManager is looked up once and cached in mConnManager. The method returns
		// the active network's type, for example ConnectivityManager.TYPE_WIFI for Wi-Fi, or -1
		// when no network is active.
		if (null == mConnManager) {
			mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo info = mConnManager.getActiveNetworkInfo();
		int netType = -1;
		if (null != info) {
			netType = info.getType();
		}
		return netType;
	}

	/**
	 * SIM卡就绪时显示的对话框
	 */
	private void showDialog() {
		// Both buttons finish this activity: confirming first starts LogingDefaultActivity, while
		// cancelling only closes the dialog.
		final Dialog dialog = new Dialog(LoginStartActivity.this, android.R.style.Theme_Panel);
		dialog.getWindow().setType(2002);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.login_start_dialog);

		Button okBut = (Button) window.findViewById(R.id.okBut);
		okBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != dialog) {
					Intent intent = new Intent(LoginStartActivity.this, LogingDefaultActivity.class);
					startActivity(intent);
					finish();
					dialog.dismiss();
				}
			}
		});
		Button cancelBut = (Button) window.findViewById(R.id.cancelBut);
		cancelBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != dialog) {
					dialog.dismiss();
					finish();
				}

			}
		});
	}
	/**
	 * The top of the visible display frame is the space above the app window, and it is stored in
	 * AppContext as the status bar height; for example, a frame starting at y=50 stores 50.
	 */
	private void getStatusBarHeight() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        AppContext.getInstance().setStatusBarHeight(rect.top);
    }
}
