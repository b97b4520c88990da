package com.dalmeto.call.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalmeto.R;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * "Share" of the end-of-call panel. The call overlay is not an activity, so it opens this one,
 * which offers the app's share text to the apps that can send it (the same share as the menu's)
 * and closes.
 */
public class CallEndShareActivity extends Activity {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(CallEndShareActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("share after call");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.is_share));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		startActivity(Intent.createChooser(intent, getString(R.string.is_share)));
		finish();
	}
}
