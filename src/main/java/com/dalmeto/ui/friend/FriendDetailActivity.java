/*
 * Shows one friend's details. The friend is read from local storage by the phone number in the
 * intent extras, which fills the text fields and the head image. FriendDetailLogic is then asked
 * for the friend's history images, and they fill a gallery when they arrive on mLogicHandler. If
 * no local head bitmap exists, the gallery entry that matches mContentCode is downloaded as the
 * head. Tapping the remark opens an edit dialog, and editRrmark sends the change through
 * FriendLogic. Its reply on mLogicHandler either stores and broadcasts the new remark or puts back
 * the one loaded at start.
 */
package com.dalmeto.ui.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendDetailLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.util.common.ImageGallery;
import com.dalmeto.personal.util.common.ImageGalleryAdapter;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.ShowHistoryImg;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.CustomDialog;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人详细
 * 
 */
public class FriendDetailActivity extends BaseActivity implements View.OnClickListener, CustomDialog.AlertDialogOnClick {
	private Button mBackBtn;
	private TextView mTopText;
	private ImageGallery mImageGallery;
	private ImageView mHeadImageView;
	private TextView mNickNameText;
	private TextView mPhoneText;
	private TextView mSexText;
	private TextView mSingureText;
	private TextView mRemarkText;
	private Friend mFriend = null;
	/**
	 * Head identifier set by showHeadPicture: a cartoon content code or a business photo URL, and
	 * "" rather than null afterwards. Case 15 picks the history image whose photo URL contains it.
	 */
	private String mContentCode;
	private Bitmap mHeadBitmap;
	/**
	 * mDialog and mDownAlertDialog are both closed by dismissProgress. mProgressDialog is used
	 * only for saving the remark.
	 */
	protected ProgressDialog mDialog;
	/**
	 * List shared by both handlers and handed to each ShowHistoryImg that fills the gallery.
	 */
	private List<ProfileImg> mPathList;
	private Dialog mDownAlertDialog;
	/**
	 * Kept so myOnClick can retry the download after the user allows mobile data.
	 */
	private ProfileImg mProfileImg;
	private ProgressDialog mProgressDialog;
	/**
	 * Remark as loaded in initWidget; case 103 writes it back into mFriend after a failed save.
	 */
	private String mRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bm_frienddetail);
		initWidget();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The bitmap is detached from the view before recycling, so the view never draws a
		// recycled bitmap.
		mHeadImageView.setBackgroundDrawable(null);
		if (mHeadBitmap != null && !mHeadBitmap.isRecycled()) {
			mHeadBitmap.recycle();
			mHeadBitmap = null;
		}
		ImageGalleryAdapter.release();

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == mBackBtn) {
			// Back returns RESULT_OK to the caller, whether or not the remark was edited.
			setResult(Activity.RESULT_OK);
			finish();
		} else if (view == mRemarkText) {
			editRemarkToast(mFriend);
		}

	}

	/**
	 * Receives results from the logic classes: history images (15, 16), network errors (10),
	 * remark save replies (102, 103, 98) and head download replies.
	 */
	private Handler mLogicHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:

				mPathList = (List<ProfileImg>) msg.obj;
				// index ends on the last entry whose photo URL contains mContentCode, or 0 if none
				// does. For URLs ["p/a", "p/b"] and code "b", index is 1. With code "" every URL
				// matches, so the last entry is chosen.
				int index = 0;
				for (ProfileImg file : mPathList) {
					if (file.getPhotoUrl().contains(mContentCode)) {
						index = mPathList.indexOf(file);
					}
				}

				// An empty list gets one blank ProfileImg so the gallery still has an item to
				// show.
				if (mPathList.size() == 0) {
					mPathList.add(new ProfileImg());
				} else {
					// The head is downloaded only when showHeadPicture found no local bitmap.
					if (mHeadBitmap == null) {
						mProfileImg = mPathList.get(index);
						downLoadBitmap(mPathList.get(index));
					}

				}

				// The head entry was already chosen from the full list, so it may lie beyond this
				// cap of 10.
				if (mPathList.size() > 10) {
					mPathList = mPathList.subList(0, 10);
				}

				ShowHistoryImg show = new ShowHistoryImg(FriendDetailActivity.this, mPathList);
				show.fillFriendGallery(mImageGallery, mContentCode, mDownloadHandler, true);

				break;
			// Fallback list: the gallery is filled with an empty content code, and a null list
			// becomes a single blank entry.
			case 16:

				if (10 == msg.arg1) {
					Toast.makeText(FriendDetailActivity.this, R.string.net_not_open, Toast.LENGTH_LONG).show();
				}

				mPathList = (List<ProfileImg>) msg.obj;
				if (mPathList == null) {
					mPathList = new ArrayList<ProfileImg>();
				}
				if (mPathList.size() == 0) {
					mPathList.add(new ProfileImg());
				}
				ShowHistoryImg shows = new ShowHistoryImg(FriendDetailActivity.this, mPathList);
				shows.fillFriendGallery(mImageGallery, "", mDownloadHandler, true);
				break;
			case 10:
				Toast.makeText(FriendDetailActivity.this, R.string.net_not_open, Toast.LENGTH_LONG).show();
				break;
			// Remark save accepted; the progress window closes and editSuccess persists the
			// remark.
			case 102:
				cancelProgressDialog();
				editSuccess();
				break;
			case 98:
				cancelProgressDialog();
				break;
			// Save rejected: editRrmark had already put the new remark into mFriend, so the remark
			// from start is restored.
			case 103:
				cancelProgressDialog();
				mFriend.setRemark(mRemark);
				Toast.makeText(FriendDetailActivity.this, getString(R.string.edit_error), Toast.LENGTH_LONG).show();
				break;
			// DownloadLogic's reply to the type "0" head download of downLoadBitmap (20021 finished,
			// 20019 failed) closes its progress window.
			case 20021:
			case 20019:
				dismissProgress();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Passed to ShowHistoryImg.fillFriendGallery. 21 and 22 open and close the progress dialog, 18
	 * reports a failed fetch, and 20021 or 80001 refill the gallery with the same list, this time
	 * passing false.
	 */
	Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21:
				showProgress(null);
				break;
			case 18:
				dismissProgress();
				Toast.makeText(FriendDetailActivity.this, R.string.get_detail_fail, Toast.LENGTH_SHORT).show();
				break;
			case 20021:
			case 80001:
				ShowHistoryImg show = new ShowHistoryImg(FriendDetailActivity.this, mPathList);
				show.fillFriendGallery(mImageGallery, mContentCode, this, false);
				break;
			case 22:
				dismissProgress();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 初始化信息
	 */
	private void initWidget() {
		mBackBtn = (Button) findViewById(R.id.friend_detail_leftbtn);
		mTopText = (TextView) findViewById(R.id.friend_detail_centertx);

		mImageGallery = (ImageGallery) findViewById(R.id.friend_detail_gallery);
		mHeadImageView = (ImageView) findViewById(R.id.friend_detail_head);

		mNickNameText = (TextView) findViewById(R.id.txt_nickname);
		mPhoneText = (TextView) findViewById(R.id.txt_phone);
		mSexText = (TextView) findViewById(R.id.txt_sex);
		mSingureText = (TextView) findViewById(R.id.txt_sign);
		mRemarkText = (TextView) findViewById(R.id.txt_remark);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The bundle supplies only the phone number; the full friend is read again from local
		// storage. If no friend matches, the fields stay empty and neither click listener is set.
		mFriend = SyncContactAndFriendLogic.bundleToFriend(bundle);
		mFriend = FriendLogic.getFriendByPhoneNum(this, mFriend.getPhoneNumber());

		if (mFriend != null) {

			if (mFriend.getName() != null) {
				mTopText.setText(mFriend.getName());
			}
			if (mFriend.getNickName() != null) {
				mNickNameText.setText(mFriend.getNickName());
			}
			if (mFriend.getPhoneNumber() != null) {
				mPhoneText.setText(mFriend.getPhoneNumber());
			}
			if (mFriend.getSignature() != null) {
				mSingureText.setText(mFriend.getSignature());
			}

			String[] gender = getResources().getStringArray(R.array.friend_gender);
			// getGender is used directly as an index, so it must lie within the friend_gender
			// array.
			mSexText.setText(gender[mFriend.getGender()]);

			if (mFriend.getRemark() != null) {
				mRemarkText.setText(mFriend.getRemark());
				mRemark = mFriend.getRemark();
			}

			mBackBtn.setOnClickListener(this);
			mRemarkText.setOnClickListener(this);

			// showHeadPicture sets mContentCode and mHeadBitmap, which the history reply in case
			// 15 reads.
			showHeadPicture(mFriend);

			FriendDetailLogic.getHistoryShape(mLogicHandler, mFriend.getUserId());
		}

	}

	private void showHeadPicture(Friend friend) {
		// Style 0 is a cartoon head looked up by content code. Any other style uses the photo show
		// URL: a value with "/" names a downloaded DIY head by its file name, and otherwise it is
		// a built-in business picture code.
		int style = friend.isBusinessStyle();

		if (style == 0) {
			mContentCode = friend.getContentCode();
			mHeadBitmap = CartoonResUtil.getCartoonHead(mContentCode);
		} else {
			mContentCode = friend.getPhoneShowURL();
			String fileName = null;
			if (mContentCode != null && mContentCode.contains("/")) {
				fileName = SystemStorage.getFileNameFromURL(mContentCode);
				mHeadBitmap = BusinessResUtil.getBusinessDiyHead(fileName);
			} else {
				mHeadBitmap = BusinessResUtil.getBusinessHeadPic(mContentCode);
			}
		}
		// A missing or recycled bitmap falls back to the default head drawable.
		if (mHeadBitmap == null || (mHeadBitmap != null && mHeadBitmap.isRecycled())) {
			mHeadImageView.setBackgroundResource(R.drawable.default_anim_0001);
		} else {
			mHeadImageView.setBackgroundDrawable(new BitmapDrawable(mHeadBitmap));
		}
		// Keeps the contains check in case 15 from getting null; "" then matches every photo URL.
		if (mContentCode == null) {
			mContentCode = "";
		}
	}

	private Bitmap downLoadBitmap(ProfileImg friends) {
		// A result of 0 means downloading may go ahead. A result of 1 asks about mobile data
		// through a type-9 dialog, answered in myOnClick. Any other value does nothing.
		int i = ParsonalUtil.isNetworkCanDownload(this);
		if (i == 0) {

			Bitmap myBitmap = null;
			final String fileName;
			try {
				String name = friends.getThumbnailUrl();
				// Type "0" images are fetched from ServerUrl.TPF_URL by DownloadLogic with a progress
				// window, which mLogicHandler closes on the reply. Other types are decoded from the
				// thumbnail URL on a pool thread and cached as a PNG where showHeadPicture reads the
				// head (cache path + the URL's file name for a photo URL with "/", else + photo URL +
				// ".lp"), then shown as the head on the main thread; for them null is returned at once.
				if ("0".equals(friends.getType())) {
					showMyProgress(getString(R.string.wait_get_info));
					name = ServerUrl.TPF_URL + name;
					DownloadLogic.downloadDIYImage(mLogicHandler, name, 30000);
					myBitmap = BitmapFactory.decodeStream((InputStream) new URL(name).getContent());
				} else {
					fileName = friends.getPhotoUrl();
					final String url = name;
					ThreadPoolManager.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							FileOutputStream fos = null;
							try {
								final Bitmap myBitmap = BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
								if (myBitmap == null) {
									return;
								}
								File folder = new File(SystemStorage.getCachePath());
								if (!folder.exists()) {
									folder.mkdirs();
								}
								// The cache name follows the rule showHeadPicture reads back. A
								// photo URL "c12" has no "/" and is stored as the cache path plus
								// "c12.lp".
								File f = new File(SystemStorage.getCachePath()
										+ (fileName.contains("/") ? SystemStorage.getFileNameFromURL(fileName) : fileName + ".lp"));

								if (!f.exists()) {
									if (SystemStorage.getAvailableSpaceOnSdcard() > 10.0) {
										f.createNewFile();
									}
								}

								fos = new FileOutputStream(f);
								myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

								// The view can be changed only on the main thread, so the decoded
								// bitmap is posted there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mHeadImageView.setBackgroundDrawable(new BitmapDrawable(myBitmap));
									}
								});
							} catch (Exception e) {
							} finally {
								// The stream is closed even when decoding or writing throws. Such
								// errors are swallowed and the head simply stays unchanged.
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
									}
								}
							}
						}
					});
				}

				return myBitmap;
			} catch (Exception e) {
				return null;
			}
		} else {
			if (1 == i) {
				CustomDialog abc = new CustomDialog(this, R.string.network_msg, 9, this);
				abc.showMyAlertDialog();
			}
		}

		return null;
	}

	@Override
	public void myOnClick(int mPosition, int mType) {
		// Type 9 is the mobile-data dialog from downLoadBitmap. Position 1 enables mobile data and
		// retries the remembered image, and position 2 disables it.
		if (9 == mType) {
			if (1 == mPosition) {
				AppConfig.getInstance().setEnableMobileNet(1);
				downLoadBitmap(mProfileImg);
			} else if (2 == mPosition) {
				AppConfig.getInstance().setEnableMobileNet(0);
			}
		}
	}

	/**
	 * 显示进度条
	 * 
	 * @param msg
	 *            提示信息
	 */
	protected void showProgress(String msg) {
		// 如果exit被调用，那么activity就已经不能再继续进行剩余的显示操作
		if (!isFinishing()) {
			// Closes both earlier progress windows, so at most one is shown.
			this.dismissProgress();// 先清空
			this.mDialog = new ProgressDialog(this);
			if (msg == null) {
				msg = (String) this.getString(R.string.please_wait);
			}
			this.mDialog.setMessage(msg);
			// Outside taps do not cancel it, but the key listener still lets Back dismiss it.
			// Returning true consumes the key.
			this.mDialog.setCancelable(false);
			this.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) { // 点击Back键处理
						dismissProgress();
						return true;
					}
					return false;
				}
			});
			this.mDialog.show();
		}
	}

	/**
	 * 取消进度条
	 */
	protected void dismissProgress() {
		if (this.mDialog != null) {
			this.mDialog.dismiss();
			this.mDialog = null;
		}
		if (mDownAlertDialog != null) {
			mDownAlertDialog.dismiss();
			mDownAlertDialog = null;
		}
	}

	/**
	 * 显示进度条
	 * 
	 * @param msg
	 *            提示信息
	 */
	@SuppressWarnings("deprecation")
	protected void showMyProgress(String msg) {
		// 如果exit被调用，那么activity就已经不能再继续进行剩余的显示操作
		if (!isFinishing()) {
			this.dismissProgress();// 先清空

			// A bare panel-themed dialog whose window shows loading_layout; showMyProgress sets no
			// message text.
			mDownAlertDialog = new Dialog(this, android.R.style.Theme_Panel);

			mDownAlertDialog.show();
			mDownAlertDialog.setCanceledOnTouchOutside(true);
			Window window = mDownAlertDialog.getWindow();
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			window.setContentView(R.layout.loading_layout);

			mDownAlertDialog.setCancelable(false);
			mDownAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_BACK == keyCode) { // 点击Back键处理
						dismissProgress();
						return true;
					}
					return false;
				}
			});

		}
	}

	/**
	 * 创建弹出对话框
	 */
	private void editRemarkToast(final Friend friend) {
		// The edit box starts with the current remark. Blank or whitespace-only input is refused
		// with a toast, and anything else is trimmed and sent. Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.bm_selector_edit));
		final EditText editText = new EditText(this);

		if (friend != null) {
			editText.setText(friend.getRemark());
		}

		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String remark = editText.getText().toString();
				if (remark == null || "".equals(remark.trim())) {
					Toast.makeText(FriendDetailActivity.this, getString(R.string.remarknull), Toast.LENGTH_LONG).show();
				} else {
					if (friend != null) {
						editRrmark(remark.trim());
					}
				}
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 修改备注名
	 */
	private void editRrmark(String editnickname) {
		AppContext appContext = AppContext.getInstance();
		// 检查网络是否可用
		boolean netWorkAvilable = NetworkUtil.isnetWorkAvilable(appContext.getApplication());
		// With no network the request is not sent and mFriend keeps its remark.
		if (!netWorkAvilable) {

			appContext.showToast(AppContext.getInstance().getApplication().getString(R.string.net_not_open));
		} else {
			initProgressDialog(R.string.editsave_loading);
			FriendLogic.reqEditRemark(editnickname, mFriend, mLogicHandler);
			// The new remark is set right after the request is queued. editSuccess reads it on
			// success, and case 103 replaces it on failure.
			mFriend.setRemark(editnickname);
		}
	}

	/**
	 * 初始化动画窗口
	 * 
	 * @param resId
	 *            提示语Id
	 */
	private void initProgressDialog(int resId) {
		// The dialog is built once, so its message comes from the first resId passed; later calls
		// only show it again.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(FriendDetailActivity.this);
			mProgressDialog.setMessage(getString(resId));
			mProgressDialog.setCancelable(true);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * 取消默认动画窗口
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
		}
	}

	/**
	 * 编辑成功
	 */
	private void editSuccess() {
		// The text view is updated first. If updateLocalRemark throws, the broadcast and the
		// success toast are skipped, but the view already shows the new remark.
		try {
			mRemarkText.setText(mFriend.getRemark());
			FriendLogic.updateLocalRemark(this, mFriend);
			FriendLogic.sendBroadcastForUpdate(mFriend.getUserId());
			Toast.makeText(this, getString(R.string.edit_success), Toast.LENGTH_LONG).show();
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		}
	}

}
