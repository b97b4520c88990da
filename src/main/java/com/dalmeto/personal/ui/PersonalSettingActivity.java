/*
 * Shows and edits the user's profile: nickname, signature, gender, phone number, head picture and
 * a gallery of earlier head pictures. onCreate calls init, which wires the views, builds mHandler
 * and asks for the profile; the result comes back through mHandler, whose case 1 or 5 calls
 * showData. showData fills the form, draws the head through showPicture and requests the history
 * images, which arrive as message 15 or 16 and fill the gallery. The OK button validates and sends
 * the edited info. downLoadBitmap and myOnClick fetch a missing head image, asking first about
 * mobile data when needed.
 */
package com.dalmeto.personal.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.util.common.ImageGallery;
import com.dalmeto.personal.util.common.ImageGalleryAdapter;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.ShowHistoryImg;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.ui.widget.MyToast;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.CustomDialog;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * PersonalSettingActivity 
 * 设置头像信息
 * 
 */
public class PersonalSettingActivity extends BasePersonalSettingActivity implements CustomDialog.AlertDialogOnClick
{
	private final static DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(PersonalSettingActivity.class);

	private ImageView mReturnImv;

	private TextView mPhoneNumTxt;
	private ImageView mOkBut;

	private ImageGallery mImageGallery;

	/**
	 * Gallery item picked in message 15 for download; myOnClick retries the download with it once
	 * mobile data is allowed.
	 */
	private ProfileImg mProfileImg;

	/**
	 * Head id or URL set by showPicture; message 15 searches the history list for it and the
	 * gallery is given it to mark the matching item.
	 */
	private String mUrl = null;

	/**
	 * History images shown in the gallery, cut to at most 10 entries in message 15; holds one
	 * empty ProfileImg when the server returns none.
	 */
	private List<ProfileImg> mPathList;

	/**
	 * 收藏夹图片下载的消息处理
	 */
	Handler mDownloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages from the gallery's own downloads: 21 and 22 show and hide the progress, 18
			// hides it with a failure toast, and 20021 or 80001 refill the gallery from mPathList,
			// passing this handler and false.
			switch (msg.what)
			{
			case 18:
				dismissProgress();
				Toast.makeText(PersonalSettingActivity.this, R.string.get_detail_fail, Toast.LENGTH_SHORT).show();
				break;
			case 21:
				showProgress(null);
				break;
			case 22:
				dismissProgress();
				break;
			case 20021:
			case 80001:
				ShowHistoryImg showHistoryImg = new ShowHistoryImg(PersonalSettingActivity.this, mPathList);
				showHistoryImg.fillGallery(mImageGallery, mUrl, this, false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		if (mOkBut.equals(v))
		{
			// Both fields are read as typed; trimming and newline removal happen only after
			// checkData accepts the raw text.
			String nickName = mNickNameEdt.getText().toString();
			String signature = mSignEdt.getText().toString();

			if (checkData(nickName, signature))
			{
				// The progress dialog can throw BadTokenException when the window is no longer
				// valid; it is logged so the update is still sent.
				try
				{
					showProgress(getString(R.string.wait_set_info));
				}
				catch (WindowManager.BadTokenException e)
				{
					LOGGER.e("BadTokenException", e);
				}
				PersonalInfo info = new PersonalInfo();
				// Refreshes mUserId before it is copied into the request.
				getUserID();
				info.setmUserId(mUserId);
				// The Enter key is blocked in the signature field, but pasted text can still hold
				// newlines, so they are removed here.
				info.setmNickName(nickName.trim().replace("\n", ""));
				info.setmSignature(signature.trim().replace("\n", ""));
				info.setmGender(getSexNumber(mSexRadio.getCheckedRadioButtonId()));
				updatePersonalInfo(info, 0);
			}
		}
		else if (R.id.returnImv == v.getId())
		{
			// Passing a null event is fine because onKeyDown only looks at the key code for BACK.
			PersonalSettingActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else
		{
			super.onClick(v);
		}
	}

	/**
	 * called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_center);
		// Registered on the activity stack here and removed in onDestroy.
		StackManager.getInstance().pushActivity(this);
		init();
	}

	/**
	 * 
	 * init
	 */
	private void init()
	{
		mReturnImv = (ImageView)findViewById(R.id.returnImv);
		mReturnImv.setOnClickListener(this);

		mTitleTxt = (TextView)findViewById(R.id.titleTxv);
		mTitleTxt.setText(R.string.personal_center);
		mHeadPortraitImv = (ImageView)findViewById(R.id.profileImg);
		mSexRadio = (RadioGroup)findViewById(R.id.sexRadio);
		mNickNameEdt = (EditText)findViewById(R.id.nickNameEdt);
		mPhoneNumTxt = (TextView)findViewById(R.id.phoneNumTxt);
		mSignEdt = (EditText)findViewById(R.id.signEdt);
		mImageGallery = (ImageGallery)findViewById(R.id.profileImgGrllery);
		// Moves the caret to the start of the signature whenever focus changes.
		mSignEdt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				mSignEdt.setSelection(0);
			}
		});
		// 签名当选择回车键时，不做处理
		mSignEdt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Consuming Enter keeps the signature on one line.
				if (KeyEvent.KEYCODE_ENTER == keyCode)
				{
					return true;
				}
				return false;
			}
		});
		mOkBut = (ImageView)findViewById(R.id.okBut);
		mOkBut.setOnClickListener(this);
		// Handles the profile, upload and download results; every branch that ends a request hides
		// the progress dialog first.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				LOGGER.i("msg.what = " + msg.what);
				switch (msg.what)
				{
				case 3:
					dismissProgress();
					MyToast.getInstance(PersonalSettingActivity.this).showToast(R.string.per_set_success, Toast.LENGTH_SHORT);
					break;
				case 6:
					dismissProgress();
					Toast.makeText(PersonalSettingActivity.this, R.string.per_set_failture, Toast.LENGTH_SHORT).show();
					break;
				// 1 and 5 both fill the form; showData adds a failure toast for 5.
				case 1:
				case 5:
					showData(msg.what);
					break;
				case 20019:
					dismissProgress();
					mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
					// arg1 picks the toast text; any code other than the three tested gives the
					// generic download failure.
					if (20000 == msg.arg1)
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.sd_noroom, Toast.LENGTH_SHORT).show();
					}
					else if (20001 == msg.arg1)
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.insert_sd, Toast.LENGTH_SHORT).show();
					}
					else if (20012 == msg.arg1)
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.down_file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 80000:
					dismissProgress();
					Toast.makeText(PersonalSettingActivity.this, R.string.uzip_fail, Toast.LENGTH_SHORT).show();
					break;
				case 80003:
					dismissProgress();
					// Only arg1 80005 loads the head from BusinessResUtil by the head URL;
					// anything else shows the error toast and the default image.
					if (80005 == msg.arg1)
					{
						mBitmap = BusinessResUtil.getTeleShow(mPersonalInfo.getmHeadPictureURL());
						if (null != mBitmap)
						{
							mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(mBitmap));
						}
					}
					else
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.img_error, Toast.LENGTH_SHORT).show();
						mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
					}
					break;
				case 20021:
					dismissProgress();
					showPicture();
					break;
				case 20020:
					// Progress is drawn only while the download dialog exists; for example arg1 45
					// shows "45%" and sets the bar to 45.
					if (PersonalSettingActivity.this.mDownAlertDialog != null)
					{
						mProgressTxt.setText(new StringBuilder().append(msg.arg1).append("%").toString());
						mLoadingProgress.setProgress(msg.arg1);

					}
					break;
				case 10:
					dismissProgress();
					Toast.makeText(PersonalSettingActivity.this, R.string.net_not_open, Toast.LENGTH_LONG).show();
					break;
				// 收藏夹图片成功
				case 15:
					dismissProgress();
					// Finds the item matching mUrl; if several match, the last one wins, and with
					// no match count stays 0. Example: with matches at positions 0 and 2, count
					// becomes 2.
					mPathList = (List<ProfileImg>)msg.obj;

					// 收藏夹图片列表中与当前头像相同的图片位置
					int count = 0;
					for (ProfileImg profileImg : mPathList)
					{
						LOGGER.i("mUrl = " + mUrl);
						LOGGER.i("profileImg.getPhotoUrl() = " + profileImg.getPhotoUrl());
						if (profileImg.getPhotoUrl().contains(mUrl))
						{
							count = mPathList.indexOf(profileImg);
						}
					}
					// An empty list gets one blank ProfileImg so the gallery has an entry;
					// otherwise, when no head bitmap was loaded, the matched item is downloaded as
					// the head.
					if (mPathList.size() == 0)
					{
						mPathList.add(new ProfileImg());
					}
					else
					{
						if (mBitmap == null)
						{
							mProfileImg = mPathList.get(count);
							downLoadBitmap(mPathList.get(count));
						}
					}
					if (mPathList.size() > 10)
					{
						// subList returns a view of the first 10 items, backed by the server's
						// list.
						mPathList = mPathList.subList(0, 10);
					}
					ShowHistoryImg showHistoryImg = new ShowHistoryImg(PersonalSettingActivity.this, mPathList);
					showHistoryImg.fillGallery(mImageGallery, mUrl, mDownloadHandler, true);

					break;
				case 16:
					dismissProgress();
					if (10 == msg.arg1)
					{
						Toast.makeText(PersonalSettingActivity.this, R.string.net_not_open, Toast.LENGTH_LONG)
								.show();
					}
					// A list already filled by message 15 is kept; only an empty or missing list
					// is replaced by msg.obj.
					if ((null != mPathList) && (mPathList.size() != 0))
					{
						break;
					}
					mPathList = (List<ProfileImg>)msg.obj;
					if (mPathList == null)
					{
						mPathList = new ArrayList<ProfileImg>();
					}
					// As in message 15, a blank placeholder keeps the gallery non-empty; the empty
					// URL means no item matches the head.
					if (mPathList.size() == 0)
					{
						mPathList.add(new ProfileImg());
					}
					ShowHistoryImg showImg = new ShowHistoryImg(PersonalSettingActivity.this, mPathList);
					showImg.fillGallery(mImageGallery, "", mDownloadHandler, true);
					break;
				default:
					break;
				}
			}
		};
		// 获取个人信息
		showProgress(getString(R.string.wait_get_info));
		// The result comes back on mHandler as message 1 or 5, which leads to showData.
		getPersonalInfo();
	}

	@Override
	protected void onDestroy()
	{
		// The background is cleared before the bitmap is recycled so the view never draws a
		// recycled bitmap.
		mHeadPortraitImv.setBackgroundDrawable(null);
		if (null != mBitmap && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		// Releases the gallery adapter's shared resources before the activity leaves the stack.
		ImageGalleryAdapter.release();
		StackManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	/**
	 * 
	 * showData
	 * 
	 * @param what
	 */
	private void showData(int what)
	{
		mNickNameEdt.setText(mPersonalInfo.getmNickName());
		// Puts the caret after the last character of the nickname.
		mNickNameEdt.setSelection(mNickNameEdt.getText().toString().length());
		if (TextUtils.isEmpty(mPersonalInfo.getmSignature()))
		{
			mSignEdt.setText(R.string.call_you_show_me);
		}
		else
		{
			mSignEdt.setText(mPersonalInfo.getmSignature());
		}
		mPhoneNumTxt.setText(mPersonalInfo.getmPhoneNumber());
		showPicture();
		String sex = mPersonalInfo.getmGender();
		// A missing gender defaults to "1", and the default is also written back into
		// mPersonalInfo.
		if (TextUtils.isEmpty(sex))
		{
			// 默认性别
			sex = "1";
			mPersonalInfo.setmGender(sex);
		}
		checkSex(Integer.parseInt(sex));
		// Message 5 still shows whatever data is held, then adds a failure toast.
		if (5 == what)
		{
			Toast.makeText(this, R.string.get_personal_fail, Toast.LENGTH_SHORT).show();
		}

		// 初始化收藏夹图片
		ProfileService.getInstance().getCallerHistoryImage(mHandler,
				getIntent().getBooleanExtra("isDel", false));

	}

	/**
	 * show头像
	 */
	private void showPicture()
	{
		// Cartoon style names the cached file after the cartoon id plus ".lp"; otherwise the head
		// URL decides the name, and a missing or recycled bitmap shows the default image.
		if (AppConfig.getInstance().getEnableCartoonStyle())
		{
			mUrl = mPersonalInfo.getmCartonID();
			LOGGER.i("Cartoon.url = " + mUrl);
			mBitmap = CartoonResUtil.getBitmap(new StringBuilder().append(SystemStorage.getCachePath()).append(mUrl)
					.append(".lp").toString());

			if (null != mBitmap && !mBitmap.isRecycled())
			{
				mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(mBitmap));
			}
			else
			{
				mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
			}
		}
		else
		{
			mUrl = mPersonalInfo.getmHeadPictureURL();
			LOGGER.i("Business.url = " + mUrl);
			String name = null;
			if (mUrl.contains("/"))
			{
				name = mUrl.substring(mUrl.lastIndexOf("=") + 1, mUrl.length());
				mBitmap = CartoonResUtil.getBitmap(new StringBuilder().append(SystemStorage.getCachePath()).append(name)
						.toString());
			}
			else
			{
				mBitmap = CartoonResUtil.getBitmap(new StringBuilder().append(SystemStorage.getCachePath()).append(mUrl)
						.append(".lp").toString());
			}

			if (null != mBitmap && !mBitmap.isRecycled())
			{
				mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(mBitmap));
			}
			else
			{
				mHeadPortraitImv.setBackgroundResource(R.drawable.default_anim_0001);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isKeyHandled = false;
		// Back always opens the main personal screen for the current style and finishes this one,
		// so this activity is never simply popped.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			Intent intent = new Intent();
			if (AppConfig.getInstance().getEnableCartoonStyle())
			{
				intent.setClass(PersonalSettingActivity.this, CartoonPersonalMainActivity.class);
			}
			else
			{
				intent.setClass(PersonalSettingActivity.this, BusinessPersonalIndexActivity.class);
			}
			startActivity(intent);
			finish();
			isKeyHandled = true;
		}
		else
		{
			isKeyHandled = super.onKeyDown(keyCode, event);
		}
		return isKeyHandled;
	}

	/**
	 * A network result of 0 downloads, and 1 asks about mobile data with a type 9 dialog. Any
	 * failure returns null, and so does a download of another type than "0", which ends after this
	 * returns.
	 */
	private Bitmap downLoadBitmap(ProfileImg img)
	{
		Bitmap bitmap = null;
		int result = ParsonalUtil.isNetworkCanDownload(this);
		if (result == 0)
		{
			try
			{
				String thumUrl = img.getThumbnailUrl();
				LOGGER.i("profileImg.getType() = " + img.getType());
				if ("0".equals(img.getType()))
				{
					showMyProgress(getString(R.string.wait_get_info));
					if (TextUtils.isEmpty(thumUrl))
					{
						// With no thumbnail URL, the small image is taken from the photo URL by
						// swapping in the small-image servlet name.
						thumUrl = img.getPhotoUrl().replace("UGCPicServlet", "SmallUGCPicServlet");
					}
					thumUrl = new StringBuilder().append(ServerUrl.TPF_URL).append(thumUrl).toString();
					LOGGER.i("DOWNURL = " + thumUrl);
					SystemStorage.getFileNameFromURL(thumUrl);
					DownloadLogic.downloadDIYImageThumbnail(mHandler, thumUrl, 30000);
					// Only this branch returns a bitmap; the download started above reports
					// through mHandler on its own.
					bitmap = BitmapFactory.decodeStream((InputStream)new URL(thumUrl).getContent());
				}
				else
				{
					// The thumbnail is fetched and cached on a pool thread; the head is then set on
					// the main thread.
					final String url = img.getPhotoUrl();
					final String thumbnail = thumUrl;
					ThreadPoolManager.getInstance().execute(new Runnable()
					{
						@Override
						public void run()
						{
							FileOutputStream fos = null;
							try
							{
								final Bitmap bitmap = BitmapFactory.decodeStream((InputStream)new URL(thumbnail).getContent());
								boolean freeSpaceOnSD = bitmap != null;
								File file = new File(SystemStorage.getCachePath());
								if (!file.exists())
								{
									// When the cache folder is missing, the result of creating it
									// replaces the earlier flag.
									freeSpaceOnSD = file.mkdirs();
								}
								if (freeSpaceOnSD)
								{
									File cacheDir = file;
									file = new File(new StringBuilder().append(SystemStorage.getCachePath())
											.append(url.contains("/") ? url.substring(url.lastIndexOf("=") + 1) : url + ".lp").toString());
									// The name comes from the server URL, so the write goes ahead
									// only if the resolved path stays inside the cache folder.
									freeSpaceOnSD = isInsideFolder(cacheDir, file);
									if (freeSpaceOnSD && !file.exists())
									{

										// A new file is created only when the reported free space
										// is above 10.0; an existing file is reused and
										// overwritten.
										if (SystemStorage.getAvailableSpaceOnSdcard() > 10.0)
										{
											freeSpaceOnSD = file.createNewFile();
										}
										else
										{
											freeSpaceOnSD = false;
										}

									}
									if (freeSpaceOnSD)
									{
										fos = new FileOutputStream(file);
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
										// Views may only be changed on the main thread, so the
										// head is set from there.
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												mHeadPortraitImv.setBackgroundDrawable(new BitmapDrawable(bitmap));
											}
										});
									}
								}
							}
							catch (IOException e)
							{
								LOGGER.e("IOException", e);
							}
							finally
							{
								if (fos != null)
								{
									try
									{
										fos.close();
									}
									catch (IOException e)
									{
										LOGGER.e("IOException", e);
									}
								}
							}
						}
					});
				}

			}
			catch (Exception e)
			{
				LOGGER.e("Exception", e);
				bitmap = null;
			}
		}
		else if (1 == result)
		{
			CustomDialog mDialog = new CustomDialog(this, R.string.network_msg, 9, this);
			mDialog.showMyAlertDialog();
		}
		return bitmap;
	}

	/**
	 * Compares canonical paths, so "..", "." and links are resolved first. The trailing separator
	 * stops a sibling from matching: with base "/cache/", "/cache2/a" fails while "/cache/a"
	 * passes.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public void myOnClick(int mPosition, int mType)
	{
		// Only type 9, the mobile-data dialog from downLoadBitmap, is handled: position 1 enables
		// mobile data and retries the saved item, and position 2 disables it.
		if (9 == mType)
		{
			switch (mPosition)
			{
			case 1:
				AppConfig.getInstance().setEnableMobileNet(1);
				downLoadBitmap(mProfileImg);
				break;
			case 2:
				AppConfig.getInstance().setEnableMobileNet(0);
				break;
			default:
				break;
			}
		}
	}
}
