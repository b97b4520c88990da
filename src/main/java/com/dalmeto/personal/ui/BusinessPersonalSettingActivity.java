/*
 * Activity that shows and edits the user's nickname, signature, gender and head picture, and
 * fetches that picture when it is not stored locally. onCreate binds the views, builds mHandler,
 * shows a progress dialog and calls getPersonalInfo; the handler then acts on message codes, with
 * 1 and 5 leading to showData. showData either draws a local picture or calls downData, whose
 * download outcomes come back to the same handler as codes 20020, 20021, 80003 and 80004. State
 * shared across these steps includes mPersonalInfo, mContentCode and the two bitmaps, which
 * onDestroy recycles.
 */
package com.dalmeto.personal.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.widget.MyToast;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.CustomDialog;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class BusinessPersonalSettingActivity extends
		 BasePersonalSettingActivity implements CustomDialog.AlertDialogOnClick {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(BusinessPersonalSettingActivity.class);

	/** 头像背景图像 */
	private ImageView mHeadPortraitBg = null;
	/** 头像背景图片 */
	private Bitmap mHeadBg = null;

	/** 头像宽度阈值，图片小于该宽度时使用自适应大小 */
	private static int IMAGEWIDTH = 176;

	/** 返回按钮 */
	private ImageView mReturnImv;

	/** 手机号码（暂时不能修改） */
	private TextView mPhoneNumTxt;
	/** 确认按钮 */
	private Button mOkBut;

	@Override
	public void onClick(View v) {
		// Only the confirm button is handled here; every other click, such as the return image,
		// goes to the base class.
		if (mOkBut.equals(v)) {
			String nickName = mNickNameEdt.getText().toString();
			String sign = mSignEdt.getText().toString();
			// Nothing is sent unless checkData accepts both the nickname and the signature.
			if (checkData(nickName, sign)) {
				// A BadTokenException from showing the dialog is only logged, so the update below
				// still runs even if no progress dialog appears.
				try {
					showProgress(getString(R.string.wait_set_info));
				}catch(WindowManager.BadTokenException e){
					LOGGER.e("BadTokenException", e);
				}
				PersonalInfo personalInfo = new PersonalInfo();
				// Refreshes mUserId before it is copied into the request.
				getUserID();
				personalInfo.setmUserId(mUserId);
				personalInfo.setmNickName(nickName);
				personalInfo.setmSignature(sign);
				// getSexNumber turns the checked radio button id into the gender value.
				personalInfo.setmGender(getSexNumber(mSexRadio
						.getCheckedRadioButtonId()));

				updatePersonalInfo(personalInfo, 0);
			}
		}else{
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_center);
		init();
	}

	private void init() {
		mReturnImv = (ImageView) findViewById(R.id.returnImv);
		mReturnImv.setOnClickListener(this);
		mTitleTxt = (TextView) findViewById(R.id.titleTxv);
		mTitleTxt.setText(R.string.personal_center);
		mHeadPortraitImv = (ImageView) findViewById(R.id.headPortraitImv);
		mHeadPortraitBg = (ImageView) findViewById(R.id.headPortraitBg);

		mSexRadio = (RadioGroup) (findViewById(R.id.sexRadio));
		mNickNameEdt = (EditText) (findViewById(R.id.nickNameEdt));
		mPhoneNumTxt = (TextView) (findViewById(R.id.phoneNumTxt));
		mSignEdt = (EditText) (findViewById(R.id.signEdt));
		mSignEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Whenever the signature field gains or loses focus, the cursor jumps to the start
				// of the text.
				mSignEdt.setSelection(0);
			}
		});
		mOkBut = (Button) (findViewById(R.id.onBut));
		mOkBut.setOnClickListener(this);

		// Built inside onCreate, so with no looper argument it handles messages on the UI thread.
		// Every case that ends a step dismisses the progress dialog, while 20020 only updates it.
		mHandler = new Handler() {
			/** 处理消息 */
			@Override
			public void handleMessage(Message msg) {

				LOGGER.i("msg.what = " + msg.what);

				switch (msg.what) {
				case 1:
					/** 获取个人信息成功，设置内容 */
					dismissProgress();
					showData(msg.what);
					break;
				case 3:
					/** 设置成功 */
					dismissProgress();
					MyToast.getInstance(
							BusinessPersonalSettingActivity.this)
							.showToast(R.string.per_set_success, 0);
					finish();
					break;
				case 5:
					/** 获取个人信息失败 */
					dismissProgress();
					showData(msg.what);
					break;
				case 6:
					/** 设置失败 */
					dismissProgress();
					Toast.makeText(BusinessPersonalSettingActivity.this,
							R.string.per_set_failture, Toast.LENGTH_SHORT)
							.show();
					break;
				case 10:
					/** 网络断开 */
					dismissProgress();
					Toast.makeText(BusinessPersonalSettingActivity.this,
							R.string.net_not_open, Toast.LENGTH_LONG).show();
					break;
				case 20020:
					/** 下载进度 */
					mProgressTxt.setText(msg.arg1 + "%");
					mLoadingProgress.setProgress(msg.arg1);
					break;
				case 20021:
					// downData sets mContentCode only on the content-code path, so this branch
					// acts only while it is still null, that is after a path-style download.
					if (mContentCode == null) {
						dismissProgress();
						mBitmap = BusinessResUtil.getTeleShow(mPersonalInfo.getmHeadPictureURL());
						if (mBitmap != null) {
							getHeadPortraitImv();
							mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(
									mBitmap));
						}
					}
					break;
				case 80000:
					/** 解压失败 */
					dismissProgress();
					Toast.makeText(BusinessPersonalSettingActivity.this,
							R.string.uzip_fail, Toast.LENGTH_SHORT).show();
					break;
				case 80003:
					/** 根据 arg1 判断资源是否可用 */
					dismissProgress();
					// arg1 80005 means the unpacked resources are usable, so both the head picture
					// and its background are loaded; any other value shows an error and the
					// default image.
					if (80005 == msg.arg1) {
						mBitmap = BusinessResUtil.getTeleShow(mPersonalInfo.getmHeadPictureURL());
						if (mBitmap != null) {
							getHeadPortraitImv();
							mHeadPortraitImv
									.setBackgroundDrawable(new BitmapDrawable(mBitmap));
						}
						mHeadBg = BusinessResUtil
								.getBusinessBgPic(mPersonalInfo
										.getmHeadPictureURL());
						if (mHeadBg != null) {
							mHeadPortraitBg
									.setBackgroundDrawable(new BitmapDrawable(
											mHeadBg));
						}
					} else {
						Toast.makeText(BusinessPersonalSettingActivity.this,
								R.string.img_error, Toast.LENGTH_SHORT).show();
						mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
					}
					break;
				case 80004:
					/** 下载资源包失败 */
					dismissProgress();
					int errorCode = msg.arg1;
					// The default image is set before the error code picks which toast to show.
					mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
					switch (errorCode) {
					case 20012:
						Toast.makeText(BusinessPersonalSettingActivity.this,
							R.string.down_file_not_exist, Toast.LENGTH_SHORT)
							.show();
						break;
					case 20001:
						Toast.makeText(BusinessPersonalSettingActivity.this,
								R.string.insert_sd, Toast.LENGTH_SHORT).show();
						break;
					case 20000:
						Toast.makeText(BusinessPersonalSettingActivity.this,
								R.string.sd_noroom, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(BusinessPersonalSettingActivity.this,
								R.string.download_fail, Toast.LENGTH_SHORT)
								.show();
						break;
					}
					break;
				default:
					break;
				}
			}
		};
		// Progress is shown before the fetch starts and is dismissed in the handler cases.
		showProgress(getString(R.string.wait_get_info));
		getPersonalInfo();
	}

	/**
	 * 下载个人相册的 BusinessCover（封面）或 BusinessBG（背景图）作为头像。
	 * @param defaultImage 图片路径或 contentCode
	 */
	private void downData(String defaultImage) {

		// A null picture reference skips any download and shows the default image.
		if (defaultImage != null) {
			int result = ParsonalUtil.isNetworkCanDownload(this);
			// A result of 0 allows downloading. A result of 1 also shows a dialog asking about the
			// mobile network, and any other value only shows the default image.
			if (result == 0) {
				// A value containing "/" is treated as an image path. Any other value is a content
				// code; it is stored in mContentCode and its image package is downloaded. Both
				// calls pass 30000.
				if (defaultImage.contains("/")) {
					DownloadLogic.downloadDIYImage(mHandler, defaultImage, 30000);
				} else {
					mContentCode = defaultImage;
					DownloadLogic.downloadBusinessImagePackage(mHandler,
							defaultImage, 30000);
				}
			} else {
				dismissProgress();
				mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
				if (1 == result) {
					// 询问是否使用移动网络下载
					CustomDialog dialog = new CustomDialog(this,
							R.string.network_msg,
							9, this);
					dialog.showMyAlertDialog();
				}
			}
		} else {
			dismissProgress();
			mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the drawable first so the view no longer draws a bitmap that is about to be
		// recycled.
		mHeadPortraitImv.setBackgroundDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mHeadBg != null && !mHeadBg.isRecycled()) {
			mHeadBg.recycle();
			mHeadBg = null;
		}
		super.onDestroy();
	}

	/**
	 * 展示获取的数据
	 */
	private void showData(int num) {
		mNickNameEdt.setText(mPersonalInfo.getmNickName());
		// Places the cursor at the end of the nickname.
		mNickNameEdt.setSelection(mNickNameEdt.getText().toString().length());

		if (TextUtils.isEmpty(mPersonalInfo.getmSignature())) {
			// An empty signature is replaced by placeholder text.
			mSignEdt.setText(R.string.call_you_show_me);
		} else {
			mSignEdt.setText(mPersonalInfo.getmSignature());
		}

		mPhoneNumTxt.setText(mPersonalInfo.getmPhoneNumber());

		if (AppConfig.getInstance().getEnableCartoonStyle()) {
			// 这是卡通形象
			String url = mPersonalInfo.getmCartonID();
			LOGGER.i("Cartoon.url = " + url);
			// In cartoon style the file name is the big-image path, plus the cartoon id, plus
			// ".lp".
			mBitmap = CartoonResUtil.getBitmap(SystemStorage.getBigImagePath() + url + ".lp");
			if(mBitmap == null){
				mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
			} else {
				mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(mBitmap));
			}
		} else {
			// 这是个人头像
			String url = mPersonalInfo.getmHeadPictureURL();
			LOGGER.i("Business.url = " + url);
			mBitmap = BusinessResUtil.getTeleShow(url);
			if (mBitmap == null) {
				// Only a successful fetch (num 1) starts a download for a missing picture. After a
				// failed fetch (num 5) only the default image is shown.
				if (1 == num) {
					showMyProgress(getString(R.string.wait_get_info));
					downData(url);
				} else {
					mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
				}
			} else {
				dismissProgress();
				getHeadPortraitImv();
				mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(
						mBitmap));

				/** url 为 contentCode 时加载背景图 */
				if (!url.contains("/")) {
					mHeadBg = BusinessResUtil.getBusinessBgPic(url);
					if (mHeadBg != null) {
						mHeadPortraitBg
								.setBackgroundDrawable(new BitmapDrawable(mHeadBg));
					} 
				}
			}
		}

		String gender = mPersonalInfo.getmGender();
		// A null or empty gender defaults to "1", and the default is written back into
		// mPersonalInfo.
		if (gender == null || "".equals(gender)) {
			// 性别为空时使用默认值
			gender = "1";
			mPersonalInfo.setmGender(gender);
		}
		checkSex(Integer.parseInt(gender));

		// For a failed fetch, the fields are filled first and then the failure toast is shown.
		if (5 == num) {
			Toast.makeText(BusinessPersonalSettingActivity.this,
					R.string.get_personal_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 处理 CustomDialog 事件 用来处理2G/3G网络的提示
	 */
	@Override
	public void myOnClick(int mPosition, int mType) {
		// Only type 9 dialogs are handled. Confirming (position 1) enables the mobile network and
		// retries the head picture download. Cancelling (position 2) disables the mobile network.
		if (9 == mType) {
			/*
			 * 不同的 type 需要对应不同的常量
			 */
			if (1 == mPosition) {
				/** （为1）表示点击了确定按钮 */
				AppConfig.getInstance().setEnableMobileNet(1);
				showMyProgress(getString(R.string.wait_get_info));
				// 重新下载头像
				downData(mPersonalInfo.getmHeadPictureURL());
			} else if (2 == mPosition) {
				/** （为2）表示点击了取消按钮 */
				AppConfig.getInstance().setEnableMobileNet(0);
			}
		}
	}

	/**
	 * 获取 ImageView 的长宽,从而动态设置.
	 */
	private void getHeadPortraitImv() {
		// Requires mBitmap to be non-null, and each caller checks this first.
		int imageWidth = mBitmap.getWidth();
		if (IMAGEWIDTH > imageWidth) {
			FrameLayout.LayoutParams layoutP = (FrameLayout.LayoutParams) mHeadPortraitImv
					.getLayoutParams();
			layoutP.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutP.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			mHeadPortraitImv.setLayoutParams(layoutP);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		// Back opens the cartoon main screen or the business index screen, depending on the style
		// setting, and then finishes this screen. Other keys go to the base class.
		if (KeyEvent.KEYCODE_BACK == keyCode) {// 操作类 Activity 返回键跳转的页面不同
			Intent intent = new Intent();
			if(AppConfig.getInstance().getEnableCartoonStyle()){
				intent.setClass(this, CartoonPersonalMainActivity.class);
			} else {
				intent.setClass(this, BusinessPersonalIndexActivity.class);
			}
			startActivity(intent);
			finish();
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}
}
