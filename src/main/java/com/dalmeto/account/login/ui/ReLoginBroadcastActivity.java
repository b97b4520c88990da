package com.dalmeto.account.login.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Shown when the server no longer accepts the stored service token (DDSSessionQueryExecutor,
 * LoginLogic.checkToken). It tells the user, drops the stored token and opens the start screen so
 * the user logs in again. Back does the same as the button: the app cannot go on without a valid
 * token.
 */
public class ReLoginBroadcastActivity extends BaseLoginActivity {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(ReLoginBroadcastActivity.class);

	private static final String TOKEN_VALUE = "token_userID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_broadcast);

		TextView text = (TextView) findViewById(R.id.login_text);
		text.setText(R.string.session_error);
		Button ok = (Button) findViewById(R.id.login_ok);
		ok.setText(R.string.re_loggin);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toLogin();
			}
		});
	}

	/**
	 * Clears the stored token, so that LoginStartActivity shows the register views instead of the
	 * main screen, and opens it as the only screen of the task.
	 */
	private void toLogin() {
		logger.i("service token invalid, login again");
		SharedPreferences settings = getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
		settings.edit().remove("serviceToken").commit();
		AppContext.getInstance().setServiceToken(null);

		Intent intent = new Intent(this, LoginStartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			toLogin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
