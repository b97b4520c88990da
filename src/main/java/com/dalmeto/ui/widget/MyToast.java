/*
 * Keeps one process-wide helper that shows a Toast with a custom inflated view holding a single
 * text line. The view is inflated once, with the context of the first getInstance call. The Toast
 * itself is created lazily on the first showToast and reused afterwards, so dismissToast cancels
 * whatever was last shown.
 */
package com.dalmeto.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;

/**
 * 自定义Toast
 */
public final class MyToast {
	private static MyToast mMyToast = null;
	private Toast mToast;
	private LinearLayout mToastView;
	private TextView mToastText;
	private static Context mContext;

	private MyToast(Context context) {
		mContext = context;
		mToastView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.toast_layout, null);
		mToastText = (TextView) mToastView.findViewById(R.id.toast_text);
	}

	public static MyToast getInstance(Context context) {
		if (mMyToast == null) {
			mMyToast = new MyToast(context);
		}
		// The context is replaced on every call, but it only matters if showToast has not yet
		// created the Toast.
		mContext = context;
		return mMyToast;
	}

	public void showToast(int id, int duration) {
		if (mToast == null) {
			mToast = new Toast(mContext);
		}
		// The int overload of setText treats id as a string resource id, not as a number to
		// display.
		mToastText.setText(id);
		mToast.setView(mToastView);
		mToast.setDuration(duration);
		mToast.show();
	}

	public void dismissToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

}
