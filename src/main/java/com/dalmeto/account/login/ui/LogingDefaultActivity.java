package com.dalmeto.account.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.account.login.logic.LoginLogic;
import com.dalmeto.account.login.model.GetUpSMSAccessCodeReq;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Automatic login by uplink SMS. Opened from LoginStartActivity when the SIM is ready. It asks the
 * account server for the SMS gateway number, sends the login SMS, and waits while LoginLogic polls
 * the server for the result. Success opens the guide pages; when the SMS login cannot be done the
 * user is sent to the code login (LoginValidationActivtiy).
 */
public class LogingDefaultActivity extends BaseLoginActivity {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(LogingDefaultActivity.class);

	private RelativeLayout mBackLayout;
	private ProgressBar mProgressBar;

	/**
	 * Codes from LoginLogic (see LoginConst): 0 the SMS login is not possible, 1 the SMS is sent, 3
	 * success, 4 the server refused the login, 5 too many attempts, 6 and 11 server or transport
	 * error, 12 no network.
	 */
	private Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			logger.i("up sms login result = " + msg.what);
			// After Back the login may still report; this screen is gone by then.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 1:// 短信已发出，等待鉴权结果
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case 3:// 登陆成功
				AppContext.getInstance().setDownData(true);
				Intent helpIntent = new Intent(LogingDefaultActivity.this, LoginHelpActivity.class);
				startActivity(helpIntent);
				finish();
				break;
			case 4:// 登陆失败
				Toast.makeText(LogingDefaultActivity.this, getString(R.string.login_failure), Toast.LENGTH_LONG).show();
				toValidation();
				break;
			case 5:
				Toast.makeText(LogingDefaultActivity.this, getString(R.string.bind_device), Toast.LENGTH_LONG).show();
				toValidation();
				break;
			case 6:
			case 11:
				Toast.makeText(LogingDefaultActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
				toValidation();
				break;
			case 12:
				Toast.makeText(LogingDefaultActivity.this, getString(R.string.no_net), Toast.LENGTH_LONG).show();
				toValidation();
				break;
			case 0:
			default:
				// The uplink SMS gave no result: the user logs in with a code instead.
				toValidation();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_default);
		mBackLayout = (RelativeLayout) findViewById(R.id.back_no_token);
		mBackLayout.setVisibility(View.VISIBLE);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.VISIBLE);
		register();
	}

	/**
	 * Starts the uplink-SMS login. The flag tells LoginLogic that a refused token belongs to this
	 * path (code 4), the code login clears it again.
	 */
	private void register() {
		AppContext.getInstance().setmIsUpLogin(true);
		LoginLogic loginLogic = LoginLogic.getInstance(this);
		loginLogic.setLoginHandler(mLoginHandler);
		loginLogic.register(new GetUpSMSAccessCodeReq(this));
	}

	private void toValidation() {
		Intent intent = new Intent(LogingDefaultActivity.this, LoginValidationActivtiy.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Leaving during the login ignores its result; the register screen comes back.
			Intent intent = new Intent(LogingDefaultActivity.this, LoginStartActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
