/*
 * Previews a magic emoticon chosen for sending, described by the MagicInfo in the launch intent's
 * "info" extra, and sends it when the user confirms. Each onResume rereads the extra and builds a
 * file URL. A code of "99999" points into the storage path using the content code and online code,
 * and any other code points to the bundled asset folder magic/<code>/. The player file is play.lpf
 * below Android 4 and play.lph otherwise. Send passes the info to
 * MagicHttpRequest.sendMagicMessage and then finishes.
 */
package com.dalmeto.magic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.magic.logic.MagicManager;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.server.MagicHttpRequest;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 魔法表情发送
 */
public class MagicShowActivity extends Activity implements View.OnClickListener{

	private WebView mWebView;
	private MagicInfo info;
	private Button mBack;
	private Button mSend;
	/**
	 * Tagged with MagicHttpRequest's class, so this activity's log lines appear under that name.
	 */
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(MagicHttpRequest.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.im_magic_show);
		initView();
	}
	
	private void initView(){
		mWebView = (WebView) findViewById(R.id.mWebView);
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

		mBack = (Button) findViewById(R.id.mBack);
		mSend = (Button) findViewById(R.id.mSend);
		mBack.setOnClickListener(this);
		mSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBack:
			finish();
			break;
		case R.id.mSend:
			// A message is sent only when info was read from the intent, but the activity finishes
			// either way.
			if (info != null) {
				MagicHttpRequest.sendMagicMessage(info);
			}
			finish();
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
		// pauseTimers affects every WebView in the process, so onResume must call resumeTimers to
		// restart them.
		mWebView.pauseTimers();
		if (isFinishing()) {
			mWebView.loadUrl("about:blank");
		}
		callHiddenWebViewMethod("onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called before the timers resume, so the page is already loading when playback restarts.
		showFlashByUrl();
		mWebView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}
	
	/**
	 * 根据地址加载flash魔法表情
	 */
	private void showFlashByUrl(){
		Intent intent = getIntent();
		if (intent != null) {
			info = (MagicInfo) intent.getSerializableExtra("info");
		}
		if (!MagicManager.checkAppIsExist() && MagicManager.isBelowAndroid4()) {//根据不同系统提示不同
			Toast.makeText(this, getString(R.string.noPlayerToast), Toast.LENGTH_LONG).show();
		}else {
			String flashUrl ="";
			if (info != null) {
				if (info.getCode().equals("99999")) {//已下载的魔法表情从存储目录加载
					if (!MagicManager.isBelowAndroid4()) {
						flashUrl = new StringBuffer().append("file:///").
						append(SystemStorage.getEntitySavaPath(70009)).
						append(info.getmContentCode()).append("/").append(info.getOnLineCode()).append("/").
						append("play.lph").toString();
					}else {
						flashUrl = new StringBuffer().append("file:///").
						append(SystemStorage.getEntitySavaPath(70009)).
						append(info.getmContentCode()).append("/").append(info.getOnLineCode()).append("/").
						append("play.lpf").toString();
					}
				}else {	
					if (!MagicManager.isBelowAndroid4()) {
						flashUrl = new StringBuffer().append("file:///android_asset/magic/").
						append(info.getCode()).append("/").append("play.lph").toString();
					}else {
						flashUrl = new StringBuffer().append("file:///android_asset/magic/").
						append(info.getCode()).append("/").append("play.lpf").toString();
					}
				}
			}
			// If info is null, flashUrl stays empty and is still passed to loadWebView.
			logger.d("checkAppIsExist true flashUrl = "+flashUrl);
			MagicManager.loadWebView(mWebView,flashUrl);
		}
	}
}
