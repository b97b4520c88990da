/*
 * Base activity for personal-settings screens. On creation it makes an empty PersonalInfo, opens
 * the "user.xml" preferences and caches the logged-in user id and phone number from AppContext.
 * Profile reads, updates, bitmap uploads and call-show URL updates go through ProfileService and
 * pass mHandler as the callback target. Subclasses are left to assign mHandler. Shared helpers
 * cover nickname validation and mapping the sex radio buttons to the codes "0", "1" and "2". Both
 * progress methods share one slot: each dismisses any open dialog before showing its own, and
 * dismissProgress clears both kinds.
 */
package com.dalmeto.personal.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class BasePersonalSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(BasePersonalSettingActivity.class);

	/**
	 * Overwritten by getPersonalInfo with whatever ProfileService returns.
	 */
	protected PersonalInfo mPersonalInfo = null;

	protected EditText mNickNameEdt;
	protected RadioGroup mSexRadio;
	protected EditText mSignEdt;

	protected ImageView mHeadPortraitImv;
	protected ProgressDialog mDialog;

	protected Dialog mDownAlertDialog;

	protected TextView mTitleTxt;

	/**
	 * Handed to every ProfileService call in this class; it stays null unless something outside
	 * this class assigns it, and its value at call time is what the service receives.
	 */
	public Handler mHandler;
	protected SharedPreferences mUserShare;
	protected String mContentCode;

	protected Bitmap mBitmap;

	/**
	 * Package-private; set in onCreate and refilled by getUserID only while it is still null.
	 */
	String mUserId;
	String mPhoneNum;

	protected TextView mProgressTxt;
	protected ProgressBar mLoadingProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPersonalInfo = new PersonalInfo();
		// Mode 0 is Context.MODE_PRIVATE.
		mUserShare = this.getSharedPreferences("user.xml", 0);
		mUserId = AppContext.getInstance().getLoginUserId();
		mPhoneNum = AppContext.getInstance().getPhoneNumber();
	}

	/**
	 * Sends the modified personal info to the profile service.
	 * 
	 * @param personalInfo
	 * @param modifyType
	 */
	public void updatePersonalInfo(PersonalInfo personalInfo, int modifyType) {
		// modifyType is forwarded unchanged; any reply goes to the current mHandler.
		ProfileService.getInstance().updatePersonalInfo(personalInfo, mHandler,
				modifyType);
	}

	public PersonalInfo getPersonalInfo() {
		// Reads the login id from AppContext each time instead of using the cached mUserId.
		String userId = AppContext.getInstance().getLoginUserId();
		mPersonalInfo = ProfileService.getInstance().getPersonalInfo(mHandler,
				userId);
		return mPersonalInfo;
	}

	/**
	 * Only the nickname is validated and signString is not examined; a name that isStringNull
	 * rejects shows a toast and returns false.
	 */
	public boolean checkData(String nameString, String signString) {
		boolean isOK = false;
		if (ParsonalUtil.isStringNull(nameString)) {
			Toast.makeText(this, R.string.nickname_notnull, Toast.LENGTH_SHORT)
					.show();
		} else {
			isOK = true;
		}
		return isOK;
	}

	/**
	 * isCheckByButtons
	 * 
	 * @param mSexMan
	 * @param mSexWoman
	 * @return
	 */
	public String isCheckBT(boolean mSexMan, boolean mSexWoman) {
		// The man flag takes precedence when both are true; for example (false, true) gives "1"
		// and (false, false) gives "2".
		return mSexMan ? "0" : mSexWoman ? "1" : "2";
	}

	@Override
	public void onClick(View v) {
		// Only the return image is handled; any other id falls through with no effect.
		switch (v.getId()) {
		case R.id.returnImv:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * An id outside the three sex buttons returns null.
	 */
	protected String getSexNumber(int checkedId) {
		String sexNumber = null;
		switch (checkedId) {
		case R.id.manRadioBut:
			sexNumber = "0";
			break;
		case R.id.womenRadioBut:
			sexNumber = "1";
			break;
		case R.id.secrecyRadioBut:
			sexNumber = "2";
			break;
		}
		return sexNumber;
	}

	protected void checkSex(int sex) {

		LOGGER.i("INDEX = " + sex);
		int index;
		// values from 1 map to the radio button before them, anything else selects the last one
		if (1 <= sex) {
			// For example, sex 1 selects child 0 and sex 3 selects child 2, while 0 or a negative
			// value selects child 2.
			index = sex - 1;
		} else {
			index = 2;
		}
		// getChildAt returns null for an index past the group's children, and then nothing is
		// checked.
		RadioButton radioButton = (RadioButton) mSexRadio.getChildAt(index);
		if (null != radioButton) {
			radioButton.setChecked(true);
		}
	}

	protected void uploadBimap() {
		ProfileService.getInstance().uploadBitmap(mHandler);
	}

	protected void updateCallShowUrl(String callShowUrl) {
		ProfileService.getInstance().updateCallShowUrl(callShowUrl, mHandler,
				null);
	}

	@Override
	protected void onDestroy() {
		// Every subclass except BusinessSetPersonalImgActivity clears AppContext's download flag
		// when it is destroyed.
		if (!(this instanceof BusinessSetPersonalImgActivity)) {
			AppContext.getInstance().setDownData(false);
		}
		super.onDestroy();
	}

	/**
	 * show progress
	 * 
	 * @param message
	 */
	protected void showProgress(String message) {
		// No dialog is built once the activity is finishing; only a warning is logged.
		if (!isFinishing()) {
			// Dismissing first keeps at most one progress dialog open at a time.
			dismissProgress();
			mDialog = new ProgressDialog(this);
			if (null == message) {
				mDialog.setMessage(getString(R.string.please_wait));
			} else {
				mDialog.setMessage(message);
			}
			mDialog.setCancelable(false);
			// Because the dialog is not cancelable, back is caught here and routed through
			// dismissProgress so that mDialog is also nulled.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dismissProgress();
						return true;
					}
					return false;
				}
			});
			mDialog.show();
		} else {
			LOGGER.w("can't show showProgress");
		}
	}

	/**
	 * Builds a panel-themed dialog from loading_layout and exposes its progress text and bar
	 * through mProgressTxt and mLoadingProgress so callers can update them. When the activity is
	 * finishing this method does nothing and logs nothing.
	 */
	protected void showMyProgress(String message) {
		if (!isFinishing()) {
			dismissProgress();
			mDownAlertDialog = new Dialog(this,
					android.R.style.Theme_Panel);
			mDownAlertDialog.show();
			// 如果为true点击空白位置，dialog消失
			mDownAlertDialog.setCanceledOnTouchOutside(true);
			Window window = mDownAlertDialog.getWindow();
			// TYPE_SYSTEM_ALERT is a system-level window type, which on Android needs the
			// system-alert-window permission.
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			window.setContentView(R.layout.loading_layout);
			mProgressTxt = (TextView) window
					.findViewById(R.id.loadingprogress_textview);
			mLoadingProgress = (ProgressBar) window
					.findViewById(R.id.loading_progress);
			// A null or empty message leaves the layout's own text in place.
			if (message != null && message.length() > 0) {
				TextView mMessageTxt = (TextView) window
						.findViewById(R.id.loadingmessage_textview);
				mMessageTxt.setText(message);
			}
			// 如果调用，按返回不消失；不调用按返回键消失
			mDownAlertDialog.setCancelable(false);
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dismissProgress();
						return true;
					}
					return false;
				}
			};
			mDownAlertDialog.setOnKeyListener(keyListener);
		}

	}

	/**
	 * hide progress
	 */
	protected void dismissProgress() {
		// Each slot is dismissed and nulled independently, so this is safe to call whichever show
		// method ran, or if neither did.
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (null != mDownAlertDialog) {
			mDownAlertDialog.dismiss();
			mDownAlertDialog = null;
		}
	}

	protected void getUserID() {
		if (mUserId == null) {
			mUserId = AppContext.getInstance().getLoginUserId();
		}
	}

	protected void getPhoneNum() {
		if (mPhoneNum == null) {
			mPhoneNum = AppContext.getInstance().getPhoneNumber();
		}
	}
}
