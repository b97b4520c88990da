/*
 * Plays a received magic emoticon taken from the head of the shared MagicManager.msgList in a
 * WebView. onResume calls showFlashByAddr, which reads entry 0 into info and flashUrl and then
 * calls loadFlash. loadFlash either checks and loads a bundled asset URL, or builds a local
 * package path from the online code and loads it, downloading the package first when it is absent.
 * DownloadLogic reports back through mHandler: message 20020 updates the progress dialog and
 * message 80001 closes it and loads the WebView if the file now exists. The buttons let the user
 * exit, open a personal page, reply through the market with sender and receiver swapped, or read
 * the next queued message.
 */
package com.dalmeto.magic.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.account.login.ui.ClientUpdateActivity;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.magic.logic.MagicManager;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.model.MsgCacheInfo;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.util.CustomDialog;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 魔法表情接收
 */
public class MagicReceiveActivity extends Activity implements View.OnClickListener{

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(MagicReceiveActivity.class);

	private WebView mWebView;
	private MagicInfo info;
	private Button mExit;
	private Button mGoing;
	private TextView mProgressTxt;
	private TextView mNickTxt;
	private Button mMessage;
	private Button mNext;
	/**
	 * URL handed to MagicManager.loadWebView; if it contains "android_asset", loadFlash treats it
	 * as a bundled asset instead of a downloaded package.
	 */
	private String flashUrl = "";
	/**
	 * Part of the online code before its first underscore; it is both the download key and the
	 * package's subdirectory.
	 */
	private String contentCode = "";
	private CustomDialog mDialog;
	private ProgressBar mLoadingProgress;
	private Dialog mDownAlertDialog;
	/**
	 * Local package path built by loadFlash and checked again when the download-finished message
	 * arrives.
	 */
	private String fileAddr = "";
	/**
	 * Every onPause sets this and the next showFlashByAddr clears it. Since each later onResume
	 * follows an onPause, only the first resume after onCreate loads content; later resumes only
	 * show the buttons again.
	 */
	private boolean isEnterHome = false;
	/**
	 * Created while the activity is being built, so it handles download callbacks on that thread,
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20020:
				logger.d("progress = "+msg.arg1);
				// mProgressTxt and mLoadingProgress are bound in showDownLoadProgress, so progress
				// messages expect that dialog to have been opened first.
				mProgressTxt.setText(msg.arg1+"%");
				mLoadingProgress.setProgress(msg.arg1);
				break;
			case 80001:
				dismissProgress();
				// The WebView is reloaded only if the package file exists after the download;
				// otherwise the dialog simply closes.
				if (new File(fileAddr).exists()) {
					MagicManager.loadWebView(mWebView,flashUrl);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_magic_receive);
		initView();

	}
	
	private void initView(){
		mWebView = (WebView) findViewById(R.id.mwebView);
		// Older systems get a fully transparent background (color 0); newer ones get the
		// translucent resource color.
		if (MagicManager.isBelowAndroid4()) {
			mWebView.setBackgroundColor(0);
		}else {
			mWebView.setBackgroundColor(getResources().getColor(R.color.translucent_background));
		}		
		mWebView.setInitialScale(98);
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setPluginsEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mExit = (Button) findViewById(R.id.mExit);
		mGoing = (Button) findViewById(R.id.mGoing);
		mMessage = (Button) findViewById(R.id.mMessage);
		mNickTxt= (TextView) findViewById(R.id.tvNickName);
		mNext = (Button) findViewById(R.id.btnNext);
		
		mExit.setOnClickListener(this);
		mGoing.setOnClickListener(this);
		mMessage.setOnClickListener(this);
		mNext.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (MagicManager.msgList != null && MagicManager.msgList.size() > 0) {
				logger.d("onKeyUp remove size = "+MagicManager.msgList.size());
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mExit:
			if (MagicManager.msgList != null) {
				MagicManager.msgList.size();
			}
			finish();
			break;
		case R.id.mGoing:
			Intent main = new Intent();
			if (AppConfig.getInstance().getEnableCartoonStyle()) {
				main.setClass(this, CartoonPersonalMainActivity.class);
			}else {
				main.setClass(this, BusinessPersonalIndexActivity.class);
			}
			startActivity(main);
			break;
		case R.id.mMessage:
			// Replies by opening the market with the same MagicInfo, with its sender and receiver
			// swapped. For example, from A to B becomes from B to A. The nickname is cleared, and
			// the buttons are then hidden by clearButton.
			Intent in = new Intent(this,MagicMarketActivity.class);
			String from_id = info.getFromUid();
			String to_id = info.getToUid();
			info.setToUid(from_id);//切换from ,to
			info.setFromUid(to_id);
			info.setNickName("");//清空昵称
			in.putExtra("mFriend", info);//如果是要发送给其他好友，可以在这里修改
			in.putExtra("magic", "magic");
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			clearButton();
			break;
		case R.id.btnNext:
			readMagicMsg();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 隐藏方法调用
	 * 按名称反射调用WebView的onPause()和onResume()方法
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isEnterHome = true;
		// pauseTimers affects all WebViews in the process, which is why onResume pairs it with
		// resumeTimers.
		mWebView.pauseTimers();
		if (isFinishing()) {
			// Loading a blank page while finishing stops the emoticon that is playing.
			mWebView.loadUrl("about:blank");
		}
		callHiddenWebViewMethod("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showFlashByAddr();
		mWebView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * 加载界面显示flash
	 */
	private void showFlashByAddr(){
		logger.d("showFlashByAddr msgList size =  "+MagicManager.msgList.size());
		mExit.setVisibility(View.VISIBLE);
		mGoing.setVisibility(View.VISIBLE);
		mMessage.setVisibility(View.VISIBLE);
		if (isEnterHome) {//从后台返回时不重新加载魔法表情
			isEnterHome = false;
		}else {
			// Next is shown only when more than one message is queued. For example, size 3 shows
			// it, while size 1 or 0 hides it.
			if (MagicManager.msgList != null && MagicManager.msgList.size() > 1) {
				if (MagicManager.msgList != null && MagicManager.msgList.size() > 1) {
					mNext.setVisibility(View.VISIBLE);
				}
			}else {
				mNext.setVisibility(View.GONE);
			}
			
			if (MagicManager.msgList != null && MagicManager.msgList.size() > 0) {
					info = MagicManager.msgList.get(0).getMagicInfo();
					flashUrl = MagicManager.msgList.get(0).getFlashUrl();
					mNickTxt.setText(info.getNickName());
					MagicManager.removeNotify(this);
				// The toast appears only when the player app is missing and the system is below
				// Android 4; in every other case the emoticon is loaded.
				if (!MagicManager.checkAppIsExist() && MagicManager.isBelowAndroid4()) {//根据不同系统提示不同
					logger.d("noplayer!!!");
					Toast.makeText(this, getString(R.string.noPlayerToast), Toast.LENGTH_LONG).show();
				}else {
					logger.d("flashUrl = "+flashUrl);
					loadFlash();
				}
			}
		}
	}
	/**
	 * Asks before downloading. Position 2 closes the dialog and finishes the activity. Position 1
	 * opens the progress dialog and starts the download, whose results arrive in mHandler.
	 */
	private void showDialogToDownload(){
		mDialog = new CustomDialog(this, R.string.magic_is_allow_download, -1, new CustomDialog.AlertDialogOnClick() {

			@Override
			public void myOnClick(int mPosition, int mType) {
				if (mPosition == 2) {
					mDialog.dismiss();
					finish();
				}
				if (mPosition == 1) {
					showDownLoadProgress();
					if (contentCode != null) {
						DownloadLogic.downloadMagicPackage(mHandler, contentCode,30000);
					}
				}
			}
		});
		mDialog.showMyAlertDialog();
	}
	/**
	 * Shown when a bundled asset cannot be opened. Position 1 opens ClientUpdateActivity and
	 * position 2 just leaves; both finish this activity.
	 */
	private void showDialogIfFlashExist(){
		mDialog = new CustomDialog(this,R.string.magic_not_allowed_tips,
				-1, new CustomDialog.AlertDialogOnClick() {
			
			@Override
			public void myOnClick(int mPosition, int mType) {
				if (mPosition == 2) {
					mDialog.dismiss();
					finish();
				}
				if (mPosition == 1) {
					Intent updateIntent = new Intent(MagicReceiveActivity.this, ClientUpdateActivity.class);
					startActivity(updateIntent);
					finish();
				}
			}
		});
		mDialog.showMyAlertDialog();
	}
	/**
	 * Builds the download progress panel and rebinds the progress views that mHandler updates.
	 * Back is consumed by the key listener, which closes the panel through dismissProgress.
	 */
	private void showDownLoadProgress(){
		mDownAlertDialog = new Dialog(this,android.R.style.Theme_Panel);
		mDownAlertDialog.show();
		mDownAlertDialog.setCanceledOnTouchOutside(true);
		Window window = mDownAlertDialog.getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		window.setContentView(R.layout.loading_layout);
		mProgressTxt = (TextView) window.findViewById(R.id.loadingprogress_textview);
		mLoadingProgress = (ProgressBar) window.findViewById(R.id.loading_progress);
		TextView titleText = (TextView) window.findViewById(R.id.loadingmessage_textview);
		titleText.setText(getString(R.string.magic_is_downloading));
		titleText.setTextSize(18);
		mDownAlertDialog.setCancelable(false);
		mDownAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isVaild = false;
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					isVaild = true;
					dismissProgress();
				}
				return isVaild;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys adjust the music stream directly, with on-screen UI and a sound, and
		// return true so the keys are consumed here. All other keys get the default handling.
		boolean result = true;
		AudioManager am =  (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Nulling the field after dismissing makes repeated calls harmless, for example from the back
	 * key and then from the completion message.
	 */
	private void dismissProgress(){
		if (mDownAlertDialog != null) {
			mDownAlertDialog.dismiss();
			mDownAlertDialog = null;
		}
	}
	
	/**
	 * 处理完成掉对应的通知栏
	 */
	private void readMagicMsg(){
		logger.d("readMagicMsg");
		if (MagicManager.msgList != null && MagicManager.msgList.size() > 0) {
			MsgCacheInfo cacheInfo = MagicManager.msgList.get(0);
			flashUrl = cacheInfo.getFlashUrl();
			info = cacheInfo.getMagicInfo();
		    String nickName = info.getNickName();
			mNickTxt.setText(nickName);
			loadFlash();
			MagicManager.removeNotify(this);
		}
		if (MagicManager.msgList.size() == 0) {
			mNext.setVisibility(View.GONE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(MagicManager.NOTIFY_ID);
		}
	}
	
	/**
	 * Both paths are canonicalized, and the base gets a trailing separator so that a sibling
	 * sharing its prefix fails. For example, with base /data/m, /data/m2/x gives false and
	 * /data/m/../x resolves to /data/x, also false. An IOException also gives false.
	 */
	private static boolean isInsideDir(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void clearButton(){
		mExit.setVisibility(View.GONE);
		mGoing.setVisibility(View.GONE);
		mMessage.setVisibility(View.GONE);
		mNext.setVisibility(View.GONE);
	}
	
	/**
	 * 处理魔法表情接收
	 */
	private void  loadFlash(){
		if (flashUrl != null && !flashUrl.contains("android_asset")) {
			String code = info.getOnLineCode();
			// The online code must contain an underscore and is split at its first one. "123_abc"
			// gives content code "123" and file name "abc"; "1_a_b" gives "1" and "a_b".
			if (code == null || !code.contains("_")) {
				logger.d("invalid online code = " + code);
				return;
			}
			contentCode = info.getOnLineCode().substring(0,code.indexOf("_"));
			String fileName = code.substring(code.indexOf("_")+1,code.length());
			// The player file is play.lpf below Android 4 and play.lph otherwise.
			if (MagicManager.isBelowAndroid4()) {
				fileAddr = new StringBuffer().append(SystemStorage.getEntitySavaPath(70009)).
				append(contentCode).append("/").append(fileName).append("/").
				append("play.lpf").toString();		
			}else {
				fileAddr = new StringBuffer().append(SystemStorage.getEntitySavaPath(70009)).
				append(contentCode).append("/").append(fileName).append("/").
				append("play.lph").toString();
			}

			String saveDir = String.valueOf(SystemStorage.getEntitySavaPath(70009));
			// Both the content directory and the full file path must resolve inside the save
			// directory. A code such as "../x_y" makes contentCode "..", which resolves to the
			// parent directory, so loading stops.
			if (!isInsideDir(saveDir, saveDir + contentCode) || !isInsideDir(saveDir, fileAddr)) {
				logger.d("invalid online code = " + code);
				return;
			}

			File flash = new File(fileAddr);
			if (!flash.exists()) {//文件不存在则检查网络情况，并弹出确定框提示下载
				// A result of 0 starts the download at once, -1 asks first through
				// showDialogToDownload, and any other value does nothing.
				int network = NetworkUtil.checkNetwork();
				if (network == 0) {
					showDownLoadProgress();
					if (contentCode != null) {
						DownloadLogic.downloadMagicPackage(mHandler, contentCode, 30000);
					}
				}else if (network == -1) {
					showDialogToDownload();
				}
			}else {
				MagicManager.loadWebView(mWebView,flashUrl);
			}
		}else {
			if (flashUrl != null) {
				try {
					String assetsFile = flashUrl.substring("file:///android_asset/".length(), flashUrl.length());
					logger.d("assetsFile = "+assetsFile);
					if (flashUrl != null) {
						// Opening the asset only probes that it exists. The stream is closed at
						// once, and an IOException leads to the update dialog instead.
						InputStream stream = getAssets().open(assetsFile);
						if (stream != null) {
							stream.close();
							MagicManager.loadWebView(mWebView,flashUrl);
						}
					}
				} catch (IOException e) {
					showDialogIfFlashExist();
					e.printStackTrace();
				}
			}
		}
	}
}
