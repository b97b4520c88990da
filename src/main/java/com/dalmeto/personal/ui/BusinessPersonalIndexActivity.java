/*
 * Home screen that plays or shows the user's call-show content on a SurfaceView. On each resume it
 * reads "contentId" from user.xml and maps it to a local path. If that file exists, updateUI
 * renders it; otherwise a default animation starts and a download is requested. Values containing
 * "/" are treated as a single image named by the text after the last "="; other values are content
 * codes for an image package that is downloaded and then unzipped. mHandler turns the download and
 * unzip completion messages into updateUI calls. updateUI stops any running animation before
 * starting a business animation or showing a still bitmap, onPause stops the animations, and
 * onDestroy drops the surface references and recycles the bitmap.
 */
package com.dalmeto.personal.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.mode.anim.DefaultAnim;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.ImageUtils;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;

public class BusinessPersonalIndexActivity extends BasePersonalIndexActivity {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(BusinessPersonalIndexActivity.class);
	/**
	 * Nulled in onDestroy; mHandler checks it so that messages arriving afterwards are ignored.
	 */
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder;
	private BusinessAnim mBusinessAnim = null;
	private DefaultAnim mDefaultAnim;
	/**
	 * The still image currently shown; releaseBitmap recycles it on each resume and on destroy.
	 */
	private Bitmap mBitmap = null;

	/**
	 * The "contentId" preference, or "" when it is absent.
	 */
	private String mUrl = "";
	/**
	 * True while a package download is pending, so the download-finish message waits for the unzip
	 * message before redrawing.
	 */
	private boolean mIsZipDownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_index);
		// Popped again in onDestroy.
		StackManager.getInstance().pushActivity(this);
		init();
		getRecommendDialog();
	}

	@Override
	protected void onResume() {
		// Restored here because showDefaultAnim and the business animation hide it.
		mChangeImgView.setVisibility(View.VISIBLE);
		SharedPreferences sharepreferences = getSharedPreferences(
				"user.xml", Context.MODE_PRIVATE);
		mUrl = sharepreferences.getString("contentId", "");
		LOGGER.i("onResume.url = " + mUrl);
		releaseBitmap();
		String contentCode = "";
		if (mUrl.contains("/")) {
			// For example "x/y?id=P7" yields "P7" under the tele-show path; without an "=",
			// lastIndexOf gives -1, so the whole string is kept.
			contentCode = mUrl.substring(mUrl.lastIndexOf("=") + 1,
					mUrl.length());
			contentCode = SystemStorage.getTeleShowPath() + contentCode;
		} else {
			// A code such as "P7" without "/" resolves to the resource root plus "P7".
			contentCode = SystemStorage.getResourceRootPath() + mUrl;
		}
		File file = new File(contentCode);
		// With no local copy, the default animation covers the wait while the download runs.
		if (!file.exists()) {
			showDefaultAnim();
			Toast.makeText(BusinessPersonalIndexActivity.this,
					R.string.loading_message, Toast.LENGTH_SHORT).show();
			downDataResource(mUrl);
		} else {
			updateUI(mUrl);
		}
		super.onResume();
	}

	private void init() {
		mSurfaceView = (SurfaceView) findViewById(R.id.busSurfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Surface creation is reported to mHelphandler as message 0.
				mHelphandler.sendEmptyMessage(0);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
			}
		});

		mPersonalBut = (Button) findViewById(R.id.personalBut);
		mPersonalBut.setOnClickListener(this);
		mFriendsBut = (Button) findViewById(R.id.friendsBut);
		mFriendsBut.setOnClickListener(this);
		mChangeImgBut = (Button) findViewById(R.id.changeImgBut);
		mChangeImgBut.setOnClickListener(this);
		mChangeImgView = (ImageView) findViewById(R.id.changeImgLayout);
	}

	@Override
	protected void onPause() {
		LOGGER.i("onPause");
		// Animations are stopped and dropped so the next onResume starts them fresh.
		if (mBusinessAnim != null) {
			mBusinessAnim.stopAllAnim();
			mBusinessAnim = null;
		}
		if (mDefaultAnim != null) {
			mDefaultAnim.stopAllAnim();
			mDefaultAnim = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LOGGER.i("onDestroy");
		// With mSurfaceView null, mHandler ignores any late download or unzip messages.
		mSurfaceView = null;
		mSurfaceHolder = null;
		releaseBitmap();
		StackManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	private void releaseBitmap() {
		// The isRecycled check prevents recycling the same bitmap twice.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void showDefaultAnim() {
		LOGGER.i("------DefaultAnim------");
		mChangeImgView.setVisibility(View.GONE);
		// The default animation draws on the same holder, so the image view is hidden first.
		mDefaultAnim = new DefaultAnim(mSurfaceHolder,
				BusinessPersonalIndexActivity.this);
		mDefaultAnim.doDefaultAnim();
	}

	private void downDataResource(final String dir) {
		LOGGER.i("downDataResource.dir = " + dir);
		// A null dir is ignored, and only netStatus 0 starts a download; any other status leaves
		// the default animation running.
		if (dir != null) {
			int netStatus = ParsonalUtil
					.isNetworkCanDownload(BusinessPersonalIndexActivity.this);
			LOGGER.i("netStatus = " + netStatus);
			if (netStatus == 0) {
				if (dir.contains("/")) {
					// A single image needs no unzip, so the flag is cleared; a package sets it so
					// that completion waits for 80001.
					DownloadLogic.downloadDIYImage(mHandler, dir, 30000);
					mIsZipDownload = false;
				} else {
					DownloadLogic.downloadBusinessImagePackage(mHandler, dir,
							30000);
					mIsZipDownload = true;
				}
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mSurfaceView == null) {
				return;
			}
			switch (msg.what) {
			// download finished
			case 20021:
				LOGGER.i("DOWNLOAD_FINISH");
				// After a package download the flag is cleared and the redraw waits for the unzip
				// message; after an image download it redraws immediately.
				if (mIsZipDownload) {
					mIsZipDownload = false;
				} else {
					updateUI(mUrl);
					return;
				}
				break;
			// unzip finished
			case 80001:
				LOGGER.i("UNZIP_FINISH");
				updateUI(mUrl);
				return;
			default:
				break;
			}
		}
	};

	/**
	 * 更新界面显示信息
	 * 
	 * @param resourceUrl
	 *            - url
	 */
	private void updateUI(final String resourceUrl) {
		// Both animations are stopped first so that only one thing draws on the holder.
		if (mBusinessAnim != null) {
			mBusinessAnim.stopAllAnim();
			mBusinessAnim = null;
		}
		if (mDefaultAnim != null) {
			mDefaultAnim.stopAllAnim();
			mDefaultAnim = null;
		}
		try {
			// Content codes try the animation first, then a still from BusinessResUtil, then the
			// default animation; the return keeps them out of the "/" branch below.
			if (!resourceUrl.contains("/")) {
				mBusinessAnim = new BusinessAnim(mSurfaceHolder,
						BusinessPersonalIndexActivity.this, resourceUrl, true);
				// Animation Special Effect
				if (mBusinessAnim.isAnimPlay()) {
					LOGGER.i("do businessAnim contentcode=" + resourceUrl);
					mChangeImgView.setVisibility(View.GONE);
					mBusinessAnim.doBusinessAnim();
					return;
				}
				// Still Special Effect
				if (!ParsonalUtil.isStringNull(resourceUrl)) {
					mBitmap = BusinessResUtil.getTeleShow(resourceUrl);
					if (mBitmap != null) {
						mSurfaceView
								.setBackgroundResource(R.drawable.mycallshow_bg);
						mChangeImgView.setImageBitmap(ImageUtils.rotate(
								mBitmap,
								ImageUtils.getPath(resourceUrl)));
					} else {
						showDefaultAnim();
					}
				} else {
					showDefaultAnim();
				}
				return;
			}
			// URL values load the image under the resource root's "teleshow/" folder, named by the
			// text after the last "=".
			if (!ParsonalUtil.isStringNull(resourceUrl)) {
				String contentCode = "";
				if (resourceUrl.contains("/")) {
					contentCode = resourceUrl.substring(
							resourceUrl.lastIndexOf("=") + 1,
							resourceUrl.length());
					contentCode = SystemStorage.getResourceRootPath()
							+ "teleshow/" + contentCode;
				} else {
					contentCode = SystemStorage.getResourceRootPath()
							+ resourceUrl + "/teleshow.lp";
				}
				mBitmap = BitmapFactory.decodeFile(contentCode);
				if (mBitmap != null) {
					LOGGER.i("mBitmap.getWidth()= " + mBitmap.getWidth());
					LOGGER.i("mBitmap.getHeight()= " + mBitmap.getHeight());
					// The surface is hidden and the image view shows the decoded image instead.
					mSurfaceView.setVisibility(View.INVISIBLE);
					mChangeImgView.setVisibility(View.VISIBLE);
					mSurfaceView
							.setBackgroundResource(R.drawable.mycallshow_bg);
					// The result of getLocalBitmap replaces mBitmap, and releaseBitmap later
					// recycles that result.
					mBitmap = BusinessResUtil.getLocalBitmap(mBitmap);
					mChangeImgView.setImageBitmap(mBitmap);
				} else {
					showDefaultAnim();
				}
			}
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError this requests a GC, then falls back to the plain background.
			System.gc();
			findViewById(R.id.relayLayout).setBackgroundResource(
					R.drawable.mycallshow_bg);
			LOGGER.e("OutOfMemoryError" + e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps are passed on only while a business animation exists, and only on ACTION_UP, with
		// the coordinates truncated to int.
		if (mBusinessAnim != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Float f1 = event.getX();
				Float f2 = event.getY();
				mBusinessAnim.doTouchAction(f1.intValue(), f2.intValue());
			}
		}
		// The event is reported as consumed in every case.
		return true;
	}

}
