/*
 * Shows a progress dialog whose content is one of three progress bars in a single layout, picked
 * by a string flag. The flag is "center" unless the flag-taking constructor sets it, and it must
 * be set before onCreate runs, since onCreate reads it once. onCreate inflates the layout, looks
 * up all three bars and leaves only the matching one visible.
 */
package com.dalmeto.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.dalmeto.R;

/**
 * 自定义progress dialog
 */
public class MyProgressDialog extends ProgressDialog {
	public static final String PROCENTER = "center";
	public static final String PROSMALL = "small";
	public static final String PROLARGE = "large";
	private ProgressBar mProgressBarLarge;
	private ProgressBar mProgressBarCenter;
	private ProgressBar mProgressBarSmall;
	private Context context;
	/**
	 * Default for the two constructors that take no flag, so those dialogs show the center bar.
	 */
	private String flag = PROCENTER;

	public MyProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public MyProgressDialog(Context context, String flag) {
		super(context);
		this.context = context;
		this.flag = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartoon_progress);

		// "large" maps to the bottom bar and "small" to the top bar; the ids differ from the flag
		// names.
		mProgressBarLarge = (ProgressBar) findViewById(R.id.cartoon_progressbar_bottom);
		mProgressBarCenter = (ProgressBar) findViewById(R.id.cartoon_progressbar_center);
		mProgressBarSmall = (ProgressBar) findViewById(R.id.cartoon_progressbar_top);
		
		// A null or unrecognised flag matches no branch, so all three bars keep the visibility the
		// layout gives them.
		if (PROLARGE.equals(flag)) {
			mProgressBarLarge.setVisibility(View.VISIBLE);
			mProgressBarCenter.setVisibility(View.GONE);
			mProgressBarSmall.setVisibility(View.GONE);
		} else if (PROCENTER.equals(flag)) {
			mProgressBarLarge.setVisibility(View.GONE);
			mProgressBarCenter.setVisibility(View.VISIBLE);
			mProgressBarSmall.setVisibility(View.GONE);
		} else if (PROSMALL.equals(flag)) {
			mProgressBarLarge.setVisibility(View.GONE);
			mProgressBarCenter.setVisibility(View.GONE);
			mProgressBarSmall.setVisibility(View.VISIBLE);
		}
	}

}
