/*
 * Shows the details of one cartoon-style item, whose code comes from the "contentCode" intent
 * extra, and lets the user either apply it as their call display or open a fuller detail screen.
 * On creation it asks MarketLogic for detail data, with this activity as the DataCallback; both
 * callbacks post to mUiHandler, which fills in text and images and reveals the bottom controls.
 * Both actions, setmystyle and godetail, run downbigmap with mIsSet telling them apart. The item's
 * large background image must be on disk first. If it is not, downLoad fetches it and
 * mStaticmapHandler resumes the same branch once the download reports back, while mSetHandler
 * receives the result of the apply request.
 */
package com.dalmeto.market.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.market.logic.DataCallback;
import com.dalmeto.market.logic.MarketLogic;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.BitmapManager;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

public class MarketDetailsByCartoonActivity extends BaseMarketActivity
		implements DataCallback {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(MarketDetailsByCartoonActivity.class);

	private ImageView mTop;
	private ImageView mBottom;
	private LinearLayout mCenter;
	private TextView mContext;
	/**
	 * Null until getDateilData delivers the detail bean; mUiHandler and downbigmap read it
	 * afterwards.
	 */
	private DetailInfoBean mDbinfo;
	private ProgressBar mBmdownpro;
	private String mContentCode;
	private ProgressDialog mDownDialog;
	private ImageView mBack;
	private TextView mCmdetailname;

	/**
	 * Set while a background-image download is pending so that downLoad starts only one; cleared
	 * on download error (20019) and on detail-request failure.
	 */
	private Boolean mIsReq = false;
	private RelativeLayout mBottomReleative;
	private ImageView mBottomImageView;
	/**
	 * Records which action the user tapped, so that mStaticmapHandler can still choose the right
	 * branch when an asynchronous download finishes.
	 */
	private Boolean mIsSet = false;
	private Boolean mSetLock = false;

	/**
	 * Passed to updateCallShowUrl, which reports back with message codes 3, 5, 6 and 10.
	 */
	private Handler mSetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Success: refreshes the profile data, records when the image was set, enables cartoon
			// style, clears the tracked activity stack and replaces this screen with
			// CartoonPersonalMainActivity.
			case 3:
				ProfileService.getInstance()
						.getNetData(mContentCode, true);
				AppConfig.getInstance().setEnableSetImgTime(
						System.currentTimeMillis());
				Toast.makeText(MarketDetailsByCartoonActivity.this,
						R.string.perimg_set_success, Toast.LENGTH_SHORT).show();
				dismissProgress();
				AppConfig.getInstance().setEnableCartoonStyle(true);
				StackManager.getInstance().emptyActivity();
				Intent in = new Intent(MarketDetailsByCartoonActivity.this,
						CartoonPersonalMainActivity.class);
				startActivity(in);
				finish();
				break;
			case 5:
			case 6:
				// Releasing the lock here lets the user tap again to retry.
				mSetLock = false;
				Toast.makeText(MarketDetailsByCartoonActivity.this,
						R.string.perimg_set_failture, Toast.LENGTH_SHORT)
						.show();
				dismissProgress();
				break;
			case 10:
				mSetLock = false;
				Toast.makeText(MarketDetailsByCartoonActivity.this,
						R.string.no_net, Toast.LENGTH_SHORT).show();
				dismissProgress();
				break;
			}
		}

	};

	/**
	 * Receives the outcome of downloadMarketCartoonStaticImage started in downLoad.
	 */
	private Handler mStaticmapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 20021: // 下载背景图正确
				// Repeats the branch downbigmap takes when the image already exists, now that the
				// file has been downloaded.
				if (mIsSet) {
					if (!isFinishing()) {
						showProgress(getResources().getString(
								R.string.wait_set_info));
					}
					mSetLock = true;
					// Passes true exactly when cartoon style is currently disabled, the same value
					// downbigmap computes with its inverted expression.
					ParsonalUtil
							.setUpdateShowType(!AppConfig.getInstance()
									.getEnableCartoonStyle() ? true : false);
					ProfileService.getInstance().updateCallShowUrl(
							mContentCode, mSetHandler, null);
				} else {
					dismissProgress();
					Intent in = new Intent(MarketDetailsByCartoonActivity.this,
							MarketDetailsActivity.class);
					in.putExtra("contentCode", mContentCode);
					startActivity(in);
					StackManager.getInstance().pushActivity(
							MarketDetailsByCartoonActivity.this);
				}
				break;
			case 20019: // 下载背景图出错
				// Clearing mIsReq lets a later tap start a new download.
				mIsReq = false;
				dismissProgress();
				Toast.makeText(MarketDetailsByCartoonActivity.this,
						R.string.download_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketdetailsbycartoon);
		Intent intent = this.getIntent();
		if (intent != null) {
			// If the extra is absent, mContentCode stays null and init sends no detail request.
			mContentCode = intent.getStringExtra("contentCode");
		}

		this.init();
	}

	/**
	 * Sends the detail request before looking up views; results come back through mUiHandler, so
	 * they are handled later on the main loop, after the views below are assigned. Sizes and
	 * margins are design values multiplied by AppContext scale factors and truncated to int, e.g.
	 * a height scale of 1.5 gives the description 200 * 1.5 = 300 px, and a width scale of 0.75
	 * gives the screenshot 315 * 0.75 = 236.25, stored as 236.
	 */
	public void init() {
		MarketLogic mMlc = MarketLogic
				.getInstance(MarketDetailsByCartoonActivity.this);
		if (mContentCode != null) {
			LOGGER.i("得到mContentCode ：" + mContentCode);
			mMlc.getMDetaildata(this, this, mContentCode);
		}

		mTop = (ImageView) findViewById(R.id.cm_top);
		mBottom = (ImageView) findViewById(R.id.cm_screenshot);
		mCenter = (LinearLayout) findViewById(R.id.cm_detaildownl);
		mContext = (TextView) findViewById(R.id.cm_detailtext);
		mBmdownpro = (ProgressBar) findViewById(R.id.cm_detail_pro);
		mCmdetailname = (TextView) findViewById(R.id.cm_detailname);
		mBottomReleative = (RelativeLayout) findViewById(R.id.bm_linelay);
		mBottomImageView = (ImageView) findViewById(R.id.bm_linelay_top);
		LinearLayout cmdetail_bg = (LinearLayout) this
				.findViewById(R.id.cmdetail_bg);
		mBack = (ImageView) findViewById(R.id.cmdetil_back);
		AppContext ac = AppContext.getInstance();
		float mScareWidth = ac.getCartoonScaleWidth();
		float mScareHeight = ac.getCartoonScaleHeight();

		LOGGER.i("得到屏幕像素比宽 ：  " + mScareWidth + "高 ： " + mScareHeight);
		mContext.getLayoutParams().height = (int) (200 * mScareHeight);
		mContext.setMovementMethod(ScrollingMovementMethod.getInstance());
		mBack.getLayoutParams().height = (int) (54 * mScareHeight);
		mBack.getLayoutParams().width = (int) (62 * mScareWidth);
		mBottom.getLayoutParams().height = (int) (215 * mScareHeight);
		mBottom.getLayoutParams().width = (int) (315 * mScareWidth);
		mTop.getLayoutParams().height = (int) (170 * mScareHeight);
		mTop.getLayoutParams().width = (int) (128 * mScareWidth);
		mCenter.getLayoutParams().width = (int) (279 * mScareWidth);
		mCmdetailname.getLayoutParams().width = (int) (279 * mScareWidth);
		((RelativeLayout.LayoutParams) mBack.getLayoutParams()).topMargin = (int) (20 * mScareHeight);
		((RelativeLayout.LayoutParams) mBack.getLayoutParams()).rightMargin = (int) (20 * mScareHeight);
		cmdetail_bg.getLayoutParams().height = (int) (600 * mScareHeight);
		cmdetail_bg.getLayoutParams().width = (int) (392 * mScareWidth);
		((LinearLayout.LayoutParams) mCenter.getLayoutParams()).topMargin = (int) (90 * mScareHeight);
		((LinearLayout.LayoutParams) mCenter.getLayoutParams()).leftMargin = (int) (58 * mScareWidth);
		((RelativeLayout.LayoutParams) mTop.getLayoutParams()).topMargin = (int) (30 * mScareHeight);
		((RelativeLayout.LayoutParams) mTop.getLayoutParams()).leftMargin = (int) (185 * mScareWidth);
		((RelativeLayout.LayoutParams) mBottom.getLayoutParams()).bottomMargin = (int) (125 * mScareHeight);
		((RelativeLayout.LayoutParams) mBottom.getLayoutParams()).leftMargin = (int) (90 * mScareWidth);
		((RelativeLayout.LayoutParams) cmdetail_bg.getLayoutParams()).bottomMargin = (int) (80 * mScareHeight);
		((RelativeLayout.LayoutParams) cmdetail_bg.getLayoutParams()).rightMargin = (int) (35 * mScareWidth);
		// Hidden until detail data arrives; message 0 in mUiHandler makes these three visible.
		mBottomReleative.setVisibility(View.INVISIBLE);
		mBottomImageView.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.INVISIBLE);
	}

	/**
	 * Apply action: marks the request as a "set" so that downbigmap ends in updateCallShowUrl.
	 */
	public void setmystyle(View view) {
		mIsSet = true;
		downbigmap();
	}

	/**
	 * In set mode it first queues background fetches of the interaction package (only on WiFi and
	 * only when none is found) and of the call-show package if absent; these pass a null handler,
	 * so nothing here waits on them. It then needs the large background image, stored as
	 * contentCode plus ".lp" under the big-image path, e.g. code "A7" gives file "A7.lp".
	 */
	public void downbigmap() {
		if (mIsSet) {
			if (NetworkUtil.isWiFiActive(MarketDetailsByCartoonActivity.this)
					&& (CartoonResUtil.checkCartoonId(mContentCode).size() == 0)) { // 在不耗费流量的情况下，检测互动包
				LOGGER.i(mContentCode + "互动包" + "   不存在");
				DownloadLogic.downloadCartoonInteraction(null, mContentCode,
						30000);
			}
			if (!CartoonResUtil.isExistTeleShow(mContentCode)) {
				LOGGER.i(mContentCode + "电话秀包" + "   不存在");
				DownloadLogic.downloadCartoonCallShow(null, mContentCode,
						30001);

			}
		}
		if (mDbinfo.getmCreenshotl() != null) {
			final String bigmappath = mDbinfo.getmCreenshotl().trim();
			final String bigmap = mContentCode + ".lp";
			// 先判断背景图是否存在
			if (CartoonResUtil.isExist(SystemStorage.getBigImagePath()
					+ bigmap)) {
				// Image already on disk: continue at once instead of downloading.
				if (mIsSet) {
					showProgress(getResources()
							.getString(R.string.wait_set_info));
					// mSetLock stops a second tap from sending another updateCallShowUrl while one
					// is pending. Messages 5, 6 and 10 clear it; on success (3) the activity
					// finishes.
					if (!mSetLock) {
						mSetLock = true;
						ParsonalUtil
								.setUpdateShowType(AppConfig.getInstance()
										.getEnableCartoonStyle() ? false : true);
						ProfileService.getInstance().updateCallShowUrl(
								mContentCode, mSetHandler, null);
					}
				} else {
					// Detail action: opens MarketDetailsActivity for the same code and registers
					// this activity with StackManager; onDestroy pops it again.
					dismissProgress();
					Intent in = new Intent(
							MarketDetailsByCartoonActivity.this,
							MarketDetailsActivity.class);
					in.putExtra("contentCode", mContentCode);
					startActivity(in);
					StackManager.getInstance().pushActivity(
							MarketDetailsByCartoonActivity.this);
				}
			} else {
				// 不存在
				int netStatus = ParsonalUtil
						.isNetworkCanDownload(MarketDetailsByCartoonActivity.this);
				// 需用户确认后才允许使用移动网络下载
				if (netStatus == 1) {
					final Dialog dialog = new Dialog(
							MarketDetailsByCartoonActivity.this,
							android.R.style.Theme_Panel);
					dialog.show();
					dialog.setCanceledOnTouchOutside(true);
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_layout_nocenter);
					TextView textView = (TextView) window
							.findViewById(R.id.dialog_message);
					textView.setTextColor(Color.BLACK);
					textView.setText(R.string.network_msg);
					Button okBtn = (Button) window.findViewById(R.id.dialog_ok);
					Button cancleBtn = (Button) window
							.findViewById(R.id.dialog_cancel);
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Confirming stores mobile-network consent as 1 before the download
							// starts.
							AppConfig.getInstance().setEnableMobileNet(1);
							downLoad(bigmappath, bigmap);
						}
					});
					cancleBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else if (netStatus == 0) {
					// Status 0 downloads without asking; any other status value does nothing for
					// this tap.
					downLoad(bigmappath, bigmap);
				}
			}
		}
	}

	/**
	 * Shows the waiting dialog on every call but starts a request only when none is pending; the
	 * result arrives at mStaticmapHandler as 20021 or 20019.
	 */
	private void downLoad(String bigmappath, String bigmap) {
		showProgress(getResources().getString(R.string.m_hasreq));
		if (!mIsReq) {
			mIsReq = true;
			DownloadLogic.downloadMarketCartoonStaticImage(mStaticmapHandler,
					bigmappath, 30000, bigmap);
		}
	}

	protected void showProgress(String title) {
		try {
			// Closes any previous dialog first so that mDownDialog only ever tracks one.
			dismissProgress();
			mDownDialog = new ProgressDialog(this);
			if (title == null) {
				mDownDialog.setMessage(getString(R.string.please_wait));
			} else {
				mDownDialog.setMessage(title);
			}
			mDownDialog.setCanceledOnTouchOutside(false);
			mDownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back closes only the dialog; a pending download or apply request continues
					// and its handler still acts on the result.
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dismissProgress();
						return true;
					}
					return false;
				}
			});
			mDownDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * List results do not apply to this detail screen, so this callback does nothing.
	 */
	@Override
	public void getmListData(List<MarketBean> list, int allcount) {
	}

	@Override
	public void getDateilData(DetailInfoBean db) {
		// Posts message 0 rather than touching views here, so the UI update runs in mUiHandler.
		mDbinfo = db;
		mUiHandler.sendEmptyMessage(0);
	}

	@Override
	public void getBmlistData(List<ListInfoBean> list, String content,
			int allcount) {
	}

	@Override
	public void getFailureInfo(String content, int code) {
		// The failure code goes in arg1; mUiHandler shows an IO-error toast for -4 and a
		// no-network toast for everything else.
		Message msg = Message.obtain();
		msg.what = 4;
		msg.arg1 = code;
		mUiHandler.sendMessage(msg);
	}

	/**
	 * Detail action: routes through downbigmap with mIsSet false so that the background image is
	 * ensured before MarketDetailsActivity opens.
	 */
	public void godetail(View view) {
		mIsSet = false;
		downbigmap();
	}

	@Override
	protected void onDestroy() {
		// Matches the pushActivity made before opening MarketDetailsActivity, and closes any
		// dialog still open for this window.
		StackManager.getInstance().popActivity(
				MarketDetailsByCartoonActivity.this);
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Message 0 fills the screen from mDbinfo; message 4 reports a failed detail request.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				mBmdownpro.setVisibility(View.INVISIBLE);
				if (mDbinfo.getmContentDesc() != null) {
					String context = mDbinfo.getmContentDesc();
					mContext.setText(context);
					// Once a description is present, the center panel's background drawable is
					// removed.
					mCenter.setBackgroundDrawable(null);
				}
				if (mDbinfo.getmContentName() != null) {
					mCmdetailname.setText(mDbinfo.getmContentName().trim());
				}

				if (mDbinfo.getmCreenshot() != null) {
					String mScreenshot = mDbinfo.getmCreenshot().trim();
					// The cache key is the text between the last "/" and the last ".", e.g.
					// ".../shots/a12.png" gives "a12". When the last dot comes before the last
					// slash, as in ".../v2.0/img", end falls back to the length, giving "img".
					int start = mScreenshot.lastIndexOf("/") + 1;
					int end = mScreenshot.lastIndexOf(".");
					if (end < start) {
						end = mScreenshot.length();
					}
					mScreenshot = mScreenshot.substring(start, end);
					BitmapManager.INSTANCE
							.setPlaceholder(R.drawable.cm_downcenter_01);
					BitmapManager.INSTANCE.loadBitmap(mDbinfo.getmCreenshot()
							.trim(), mBottom, mScreenshot);
				}

				if (mDbinfo.getmIconPath() != null) {
					BitmapManager.INSTANCE
							.setPlaceholder(R.drawable.cm_downcenter_01);
					// The icon is cached under the content code rather than a name taken from its
					// URL.
					BitmapManager.INSTANCE.loadBitmap(mDbinfo.getmIconPath()
							.trim(), mTop, mContentCode);
				}

				mBottomReleative.setVisibility(View.VISIBLE);
				mBottomImageView.setVisibility(View.VISIBLE);
				mBack.setVisibility(View.VISIBLE);
			} else if (4 == msg.what) {
				mBmdownpro.setVisibility(View.INVISIBLE);
				switch (msg.arg1) {
				case -4:
					Toast.makeText(MarketDetailsByCartoonActivity.this,
							R.string.IO_Exception, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(MarketDetailsByCartoonActivity.this,
							R.string.no_net, Toast.LENGTH_SHORT).show();
					break;
				}
				// Clears mIsReq so that a later download request is not blocked.
				mIsReq = false;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly instead of using the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void dismissProgress() {
		// Can be called with no dialog showing; setting the field to null makes the next
		// showProgress build a fresh dialog.
		if (null != mDownDialog) {
			mDownDialog.dismiss();
			mDownDialog = null;
		}
	}
}
