/*
 * Runs the personal index screen, where the user picks a new personal image from the camera, the
 * gallery or the online market; the chosen file path is passed to BusinessSetPersonalImgActivity
 * and this screen then finishes. onCreate starts contact sync and IM login on a pooled thread,
 * makes sure the photo directory exists and starts the friend update service if it is not running.
 * On devices where SystemManager.isMIONE() is true, onCreate also schedules a root-permission
 * prompt through rootHandler. Clicks from the image-choice popup, the first-run help overlay and
 * the invitation dialog all go to the shared onClick, which isLockedBtn can block. The camera
 * output path is kept both in a field and in the user.xml preferences, so onActivityResult can get
 * it back.
 */
package com.dalmeto.personal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.call.compy.CompyResUtil;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.market.ui.BusinessMarketMainActivity;
import com.dalmeto.personal.util.common.ImgButton;
import com.dalmeto.server.im.XMPPManage;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.style.ui.MenuActivity;
import com.dalmeto.style.ui.MenuPopupWindow;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.device.contacts.SyncManager;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.ui.friend.BmFriendListTab;
import com.dalmeto.util.ServiceIsStartUtil;
import com.dalmeto.util.SystemManager;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BasePersonalIndexActivity extends BaseActivity implements
		OnClickListener {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BasePersonalIndexActivity.class);
	/**
	 * Camera captures are written here; onCreate creates it if absent, and getCameraFile appends
	 * each capture's file name to its path.
	 */
	private static final File PHOTO_DIR = new File(SystemStorage.getPhotoDirPath());
	private static final String CAMERA_PATH = "cameraPath";
	private static final int REQUEST_GRALLERY = 3021;
	private static final int REQUEST_CAMERA = 3023;
	public static final int REQUEST_ONLINE = 3024;
	private static final int CHECK_COMPY = 3033;
	/**
	 * Static, so syncContacts does its work once per process rather than once per activity
	 * instance.
	 */
	private static int mCount = 0;
	protected ImageView mChangeImgView;
	protected PopupWindow mChangeImgWindow;
	/**
	 * mChangeImgBut is read to place both popups but is never assigned in this class, so it has to
	 * be set before showChangeImageWindow or showHelpWindow runs.
	 */
	protected Button mPersonalBut, mFriendsBut, mChangeImgBut;
	protected MenuPopupWindow mMenuPopupWindow;
	/**
	 * While true, onClick ignores every click; onActivityResult sets it and unLockHandler clears
	 * it 2000 ms later.
	 */
	private boolean isLockedBtn;
	private static final int REQUEST_ONLINE_SHOP = 3022;
	private static final int GET_ROOT = 1044740;
	private static final int GET_ROOT_SUCCESS = 1;
	private static final int GET_ROOT_FAILED = 2;
	/**
	 * Posted from the end of onCreate, so the compy resource update check runs on the main looper
	 * after creation returns.
	 */
	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_COMPY:
				CompyResUtil.getInstance().checkCompyResUpd();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created on the UI thread, so the worker thread in createDialog can post its result here and
	 * the toasts are shown on the UI thread.
	 */
	Handler rootHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_ROOT:
					getRoot();
					break;
				case GET_ROOT_SUCCESS:
					Toast.makeText(BasePersonalIndexActivity.this, "授权成功", Toast.LENGTH_LONG).show();
					break;
				case GET_ROOT_FAILED:
					Toast.makeText(BasePersonalIndexActivity.this, 
							 "授权失败,请到[授权管理]中授权天天秀", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	Handler unLockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_ONLINE_SHOP:
				isLockedBtn = false;
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		// One gate covers all buttons, including those in popups and the help overlay, because
		// each of them registers this activity as its listener.
		if (!isLockedBtn) {
			switch (v.getId()) {
			case R.id.personalBut:
				dismissChangeImageWindow();
				Intent psIntent = new Intent(this, PersonalSettingActivity.class);
				startActivity(psIntent);
				// The index screen closes when personal settings open, whereas opening the friend
				// list keeps it on the back stack.
				finish();
				break;
			case R.id.changeImgBut:
				// The button toggles: a first tap shows the popup and a second tap dismisses it.
				// This works because dismissChangeImageWindow sets the field back to null.
				if (mChangeImgWindow == null) {
					showChangeImageWindow();
				} else {
					dismissChangeImageWindow();
				}
				break;
			case R.id.friendsBut:
				dismissChangeImageWindow();
				Intent ftintent = new Intent(this, BmFriendListTab.class);
				startActivity(ftintent);
				break;
			case R.id.choiceCameraBut:
			case R.id.choiceCameraShowBut:
			case R.id.notifyCameraBut:
				dismissHelpWindow();
				// getCameraFile builds a timestamped path and also saves it to preferences, so
				// onActivityResult can find the capture even if the field was lost.
				Intent cmIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
				cmIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
				startActivityForResult(cmIntent, REQUEST_CAMERA);
				break;
			case R.id.choiceLocalBut:
			case R.id.choiceLocalShowBut:
			case R.id.notifyLocalBut:
				dismissHelpWindow();
				Intent galIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
				galIntent.setType("image/*");
				startActivityForResult(galIntent, REQUEST_GRALLERY);
				break;
			case R.id.choiceOnlineBut:
			case R.id.choiceOnlineShowBut:
			case R.id.notifyOnlineBut:
				dismissHelpWindow();
				Intent olIntent = new Intent(BasePersonalIndexActivity.this,
						BusinessMarketMainActivity.class);
				startActivity(olIntent);
				break;
			case R.id.closeBut:
				dismissHelpWindow();
				break;
			case R.id.returnImv:
				onBackPressed();
				break;
			case R.id.notifyNextBut:
				// Records the current time as the last image-setting time before closing, the same
				// value showHelpWindow writes when help is shown.
				AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
				finish();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back dismisses the image popup if one is open; otherwise it sends the user to the home
		// screen instead of finishing this activity. Either way the key is consumed by returning
		// true.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if( mChangeImgWindow != null){
				dismissChangeImageWindow();
			}else{
				Intent intent = new Intent(Intent.ACTION_MAIN); 
				intent.addCategory(Intent.CATEGORY_HOME); 
				startActivity(intent); 
			}
		} else if (KeyEvent.KEYCODE_MENU == keyCode) {
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGGER.i("========index.onCreate=====1=======" + System.currentTimeMillis());
		// Contact sync and IM login can block, so they run on the pool thread rather than in
		// onCreate.
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				syncContacts();
				XMPPManage.login();
			}
		});
		// A failure to create the directory is only logged; camera captures would then target a
		// directory that does not exist.
		if (!PHOTO_DIR.exists() && !PHOTO_DIR.mkdirs()) {
			LOGGER.e("PHOTO_DIR mkdirs Failed!");
		}
		LOGGER.i("========index.onCreate=====2=======" + System.currentTimeMillis());
		// Starts the friend update service by action and package only if it is not already
		// created, so a repeated onCreate does not start it twice.
		if(ServiceIsStartUtil.isServiceNotCreate(AppContext.getInstance().getApplication(), 
				"com.dalmeto.logic.updatefriend.UpdateFriendService")){
			AppContext.getInstance().getApplication().startService(
					new Intent("com.dalmeto.logic.updatefriend.UpdateFriendService").setPackage(getPackageName()));
		}
		LOGGER.i("========index.onCreate=====3=======" + System.currentTimeMillis());
		if(SystemManager.isMIONE()){
			LOGGER.i("Build.MODEL = " + Build.MODEL);
			// The 500 ms delay lets the activity finish showing before getRoot opens its dialog.
			rootHandler.sendEmptyMessageDelayed(GET_ROOT, 500);
		}
		checkHandler.sendEmptyMessage(CHECK_COMPY);
	}

	protected void onResume() {
		super.onResume();
	}

	private void getRoot() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {
			// The prompt appears only when neither isGetRoot nor isGetRootSUC is set. A failed
			// attempt leaves isGetRoot unset and isGetRootSUC false, so the dialog comes back on
			// the next launch; a success sets both and stops it.
			boolean isGetRoot = sharedPreferences.getBoolean("isGetRoot", false);
			if(!isGetRoot){
			LOGGER.i("isGetRoot in");
			boolean isGetRootSUC = sharedPreferences.getBoolean("isGetRootSUC", false);
			if (!isGetRootSUC) {
					createDialog();
			}
			}
		} catch (Exception e) {
			LOGGER.e("getRoot", e);
		}
	}

	private void createDialog() {
		// Shown before setContentView so that getWindow returns the window that receives the
		// custom layout.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_layout_nocenter);
		TextView tv = (TextView) window.findViewById(R.id.dialog_message);
		tv.setTextColor(Color.BLACK);
		tv.setText(getString(R.string.root_msg));
		Button okBtn = (Button) window.findViewById(R.id.dialog_ok);
		Button cancleBtn = (Button) window.findViewById(R.id.dialog_cancel);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The root command runs on a new thread because it can block. Its outcome reaches
				// the UI only through rootHandler messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						LOGGER.i("getRoot() dialog");
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(BasePersonalIndexActivity.this);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						boolean isSubmit = true;
						editor.putBoolean("isSubmit", isSubmit);
						String apkRoot = "chmod 644 "
								+ BasePersonalIndexActivity.this.getPackageCodePath();
						boolean isGetRoot = SystemManager.rootCommand(apkRoot);
						if (isGetRoot) {
							editor.putBoolean("isGetRoot", true);
							LOGGER.i("root successful");
							editor.putBoolean("isGetRootSUC", true);
							rootHandler.sendEmptyMessage(GET_ROOT_SUCCESS);
						} else {
							LOGGER.i("root failed");
							editor.putBoolean("isGetRootSUC", false);
							rootHandler.sendEmptyMessage(GET_ROOT_FAILED);
						}
						// The edits to isSubmit, isGetRoot and isGetRootSUC are committed
						// together, after the command result is known.
						editor.commit();
					}
				}).start();
			}
		});
		cancleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}
	private void syncContacts() {
		//判断上传联系人数据是否成功，如果未成功自动调用刷新接口。
		if (mCount == 0) {
			mCount = 1;
			// Photo sync runs before the upload and does not depend on the upload's result.
			syncPhoto();
			boolean resultFlag = SyncManager.sendContacts();
			if(!resultFlag){
				FriendLogic.reqRefreshFriend(null);
			}
		}
	}

	protected void showChangeImageWindow() {
		if(!isFinishing()){
			if (mChangeImgWindow != null) {
				dismissChangeImageWindow();
			}
			// Any open popup is dismissed first, so at most one popup is referenced by
			// mChangeImgWindow.
			View view = LayoutInflater.from(this).inflate(
					R.layout.change_img_window, null);
			Button mChoiceCameraBut = (Button) view.findViewById(R.id.choiceCameraBut);
			mChoiceCameraBut.setOnClickListener(this);
			Button mChoiceLocalBut = (Button) view.findViewById(R.id.choiceLocalBut);
			mChoiceLocalBut.setOnClickListener(this);
			Button mChoiceOnlineBut = (Button) view.findViewById(R.id.choiceOnlineBut);
			mChoiceOnlineBut.setOnClickListener(this);
			// The popup is full width and 220 px tall, shown at the bottom center and raised by
			// the button height plus 5; with a 60 px button the offset is 65 px.
			mChangeImgWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, 220);
			mChangeImgWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0 ,5 + mChangeImgBut.getHeight());
		}
	}

	protected void dismissChangeImageWindow() {
		// The field is cleared only when the popup was showing, so a popup that was never shown
		// keeps its reference.
		if ((null != mChangeImgWindow) && mChangeImgWindow.isShowing()) {
			mChangeImgWindow.dismiss();
			mChangeImgWindow = null;
		}
	}

	@Override
	protected void onDestroy() {
		dismissChangeImageWindow();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks do nothing, and the user stays on this screen.
		if (Activity.RESULT_OK == resultCode) {
			// Locks clicks for 2000 ms so a quick tap cannot start another action while the next
			// screen opens.
			isLockedBtn = true;
			unLockHandler.sendEmptyMessageDelayed(REQUEST_ONLINE_SHOP, 2000);
			Intent intent = new Intent(this, BusinessSetPersonalImgActivity.class);
			if (REQUEST_CAMERA == requestCode) {
				// Fills mCameraFilePath from user.xml if the field is null, for example when the
				// activity was recreated while the camera app was in front.
				getCameraFilePath();
				intent.putExtra("path", mCameraFilePath);
			} else {
				LOGGER.i("data.getData() = " + data.getData());
				// Gallery and other results carry the picked image as a Uri in data, which
				// getPathFromUri resolves to a file path.
				String path_temp = getPathFromUri(data.getData());
					intent.putExtra("path", path_temp);
			}
			startActivity(intent);
			BasePersonalIndexActivity.this.finish();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected PopupWindow mHelpPopupWindow;
	/**
	 * Any message shows the help window, whatever its what value.
	 */
	protected Handler mHelphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showHelpWindow();
		}
	};

	private void showHelpWindow() {
		if (!isFinishing()) {
			boolean isShowHelp = false;
			int backResId = 0;
			View view = null;
			// Only these two subclasses have help content; for any other class isShowHelp stays
			// false and nothing is shown.
			if (this instanceof BusinessPersonalIndexActivity) {
				if (AppConfig.getInstance().getEnableBusinessFirst()) {
					// The business help opens the image-choice popup under the overlay, and the
					// overlay's own choice buttons sit 40 px above mChangeImgBut.
					showChangeImageWindow();
					view = LayoutInflater.from(this).inflate(R.layout.help_change_img, null);
					LinearLayout helpImg = (LinearLayout) view.findViewById(R.id.showHelpImg);
					LayoutParams params = (RelativeLayout.LayoutParams) helpImg.getLayoutParams();
					params.bottomMargin = 40 + mChangeImgBut.getHeight();
					Button mChoiceCameraBut = (Button) view.findViewById(R.id.choiceCameraShowBut);
					mChoiceCameraBut.setOnClickListener(this);
					Button mChoiceLocalBut = (Button) view.findViewById(R.id.choiceLocalShowBut);
					mChoiceLocalBut.setOnClickListener(this);
					Button mChoiceOnlineBut = (Button) view.findViewById(R.id.choiceOnlineShowBut);
					mChoiceOnlineBut.setOnClickListener(this);
					backResId = R.drawable.help_change_img;
					isShowHelp = true;
					// The first-run flag is cleared as soon as the help is built, so each help
					// overlay appears only once.
					AppConfig.getInstance().setEnableBusinessFirst(false);
				}
			} else if (this instanceof CartoonPersonalMainActivity) {
				if (AppConfig.getInstance().getEnableCartoonFirst()) {
					view = LayoutInflater.from(this).inflate(R.layout.help_magic_interaction, null);
					backResId = R.drawable.help_magic_interaction;
					isShowHelp = true;
					AppConfig.getInstance().setEnableCartoonFirst(false);
				}
			}
			if (isShowHelp) {
				// Showing help counts as an image-setting prompt, so the current time is stored,
				// and when notifications are enabled the alarm receiver is broadcast.
				AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
				if (AppConfig.getInstance().getEnableIsNotify()) {
					Intent intent = new Intent("com.dalmeto.personal.ui.AlarmBroadCastReceiver");
			         sendBroadcast(intent);
				}			
				ImageButton btn_close = (ImageButton) view.findViewById(R.id.closeBut);
				btn_close.setOnClickListener(this);
				// The full-screen focusable popup takes key events; tapping the overlay or
				// pressing any key dismisses it, and so does the close button through onClick.
				mHelpPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				mHelpPopupWindow.setBackgroundDrawable(getResources().getDrawable(backResId));
				mHelpPopupWindow.setFocusable(true);
				mHelpPopupWindow.showAsDropDown(view);
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissHelpWindow();
					}
				});
				view.setOnKeyListener(new OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						dismissHelpWindow();
						return true;
					}
				});
			}
		}
	}

	protected void dismissHelpWindow() {
		if ((null != mHelpPopupWindow) && mHelpPopupWindow.isShowing()) {
			mHelpPopupWindow.dismiss();
			mHelpPopupWindow = null;
		}
		// Also closes the image-choice popup, since the business help may have opened it together
		// with the overlay.
		dismissChangeImageWindow();
	}

	/**
	 * For content Uris the path comes from the MediaStore DATA column of the first row; for any
	 * other scheme it is the Uri path. A null Uri, an empty cursor or a missing column gives null.
	 */
	private String getPathFromUri(Uri uri) {
		String path = null;
		if (null != uri) {
			String scheme = uri.getScheme();
			if (scheme.equals("content")) {
				ContentResolver resolver = getContentResolver();
				String[] projection = { MediaStore.Images.ImageColumns.DATA };
				Cursor cursor = resolver.query(uri, projection, null, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						int column_idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						path = column_idx >= 0 ? cursor.getString(column_idx) : null;
					}
					cursor.close();
				}
			} else {
				path = uri.getPath();
			}
		}
		return path;
	}

	private File getCameraFile() {
		Calendar c = Calendar.getInstance();
		// Produces names like IMG_yyyyMMdd_HHmmss.jpg, so two captures within the same second get
		// the same file name.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String cameraImgName = "/IMG_" + ft.format(c.getTime()) + ".jpg";
		// Sets the field as well as persisting it, so getCameraFilePath returns it directly in the
		// same instance.
		mCameraFilePath = PHOTO_DIR.getPath() + cameraImgName;
		setCameraFilePath(mCameraFilePath);
		return new File(mCameraFilePath);
	}

	private void setCameraFilePath(String path) {
		if (null != path) {
			SharedPreferences sp = getSharedPreferences(
					"user.xml",
					android.content.Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(CAMERA_PATH, path);
			editor.commit();
		}
	}

	private String mCameraFilePath;
	/**
	 * Falls back to the persisted path only when the field is null; if nothing was saved the
	 * result is an empty string, not null.
	 */
	private String getCameraFilePath() {
		if (null == mCameraFilePath) {
			SharedPreferences sp = getSharedPreferences(
					"user.xml",
					android.content.Context.MODE_PRIVATE);
			mCameraFilePath = sp.getString(CAMERA_PATH, "");
		}
		return mCameraFilePath;
	}

	protected void getRecommendDialog() {
		// The invitation dialog appears only when the use count equals 1 and no recommendation has
		// been recorded yet.
		if (1 == AppConfig.getInstance().getUseDALMETONumber()) {
			if (!AppConfig.getInstance().isRecommend()) {
				// The flag is set before the dialog is built, so the invitation is offered once
				// even if the user dismisses it without choosing.
				AppConfig.getInstance().setRecommend(true);
				final Dialog dialog = new Dialog(this,
						android.R.style.Theme_Panel);
				dialog.show();
				dialog.setCanceledOnTouchOutside(true);
				Window window = dialog.getWindow();
				window.setContentView(R.layout.invitation_layout);
				SharedPreferences mUserShare = AppContext.getInstance().getApplication()
						.getSharedPreferences(
								"user.xml",
								Context.MODE_PRIVATE);
				// The SMS and email text joins the author line, filled with the stored nickName
				// (empty if none), and the notify text.
				final String text = getString(R.string.share_author,
						mUserShare.getString("nickName", "")) +
						 getString(R.string.share_notify_sms_txt);
				ImgButton mNotifySMSBut = (ImgButton) window.findViewById(R.id.notifyCameraBut);
				mNotifySMSBut.setTxt(R.string.share_notify_sms);
				mNotifySMSBut.setImg(R.drawable.share_notify_sms_img);
				mNotifySMSBut.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						 /* 创建Uri，注意smsto后面有个冒号  */    
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri     
								.parse("smsto:"));  
						intent.putExtra("sms_body", text);  
						startActivity(intent);
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ImgButton mNotifyEmailBut = (ImgButton) window.findViewById(R.id.notifyLocalBut);
				mNotifyEmailBut.setTxt(R.string.share_notify_email);
				mNotifyEmailBut.setImg(R.drawable.share_notify_email_img);
				mNotifyEmailBut.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:"));
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(intent,
								getString(R.string.is_share)));
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ImgButton mNotifyMoreBut = (ImgButton) window.findViewById(R.id.notifyOnlineBut);
				mNotifyMoreBut.setTxt(R.string.share_notify_more);
				mNotifyMoreBut.setImg(R.drawable.share_notify_more_img);
				mNotifyMoreBut.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.is_share));
						// The more button shares a separate share_text string and shadows the text
						// built above.
						String text = getString(R.string.share_text);
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(intent,
								getString(R.string.is_share)));
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ImgButton mNotifyNextBut = (ImgButton) window.findViewById(R.id.notifyNextBut);
				mNotifyNextBut.setTxt(R.string.notify_next);
				mNotifyNextBut.setImg(R.drawable.icon_choice_next);
				mNotifyNextBut.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				CheckBox mNotifyCheckBut = (CheckBox) window
						.findViewById(R.id.notifyCheck);
				// The layout's check box is hidden because this dialog does not use it.
				mNotifyCheckBut.setVisibility(View.GONE);
			}
		}
	}

	private void syncPhoto(){
		// Contact photos are synced only when the auto-update setting is 0.
		if (AppConfig.getInstance().getEnablePhotoAutoUpdate() == 0) {
			SyncContactAndFriendLogic.syncAllContactPhoto();
		}
	}
}
