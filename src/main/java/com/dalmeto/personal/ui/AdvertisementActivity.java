/*
 * Shows a web page, whose URL arrives as the "ad_url" intent extra, in a WebView with a cancelable
 * loading dialog and a close button. onCreate binds the views and reads the URL, and onStart
 * configures the WebView and loads that URL whenever it is non-empty. Navigations the page starts
 * itself are handed to other apps through ACTION_VIEW instead of loading in place. Page script can
 * reach back through the "ddshowaction" bridge to dial a number or load a URL inside the WebView,
 * and Back walks the WebView history before closing the screen.
 */
package com.dalmeto.personal.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dalmeto.R;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 得到广告页面的url，进行广告页面的显示
 *
 */
public class AdvertisementActivity extends Activity {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(AdvertisementActivity.class);

	ProgressDialog mDialog;
	
	private static Button mCancelButton;
	private static String mUrl;

	private static WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advertisement_view);
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getText(R.string.business_ad_loading));
		mDialog.setCancelable(true);

		mCancelButton = (Button) findViewById(R.id.ad_close_btn);

		mCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AdvertisementActivity.this.finish();

			}
		});

		// The URL is read once here, but onStart loads it on every start, so coming back to this
		// screen loads the page again.
		mUrl = getIntent().getExtras().getString("ad_url");

		mWebView = (WebView) findViewById(R.id.mADWebView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		initWebView();
		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
			logger.d("advertisement --webview init url =" + mUrl);
		}

	}

	private void initWebView() {
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Page script sees WebActionPlugin under the name ddshowaction and calls its call and
		// loadurl methods by those names.
		mWebView.addJavascriptInterface(new WebActionPlugin(),"ddshowaction");
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						uri);
				startActivity(intent);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The isShowing guard keeps a chain of redirects, each firing onPageStarted, from
				// showing the dialog more than once.
				if (mDialog != null && !mDialog.isShowing())
					mDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mDialog != null && mDialog.isShowing())
					mDialog.cancel();

			}

		});

		WebSettings websetting = mWebView.getSettings();
		websetting.setBuiltInZoomControls(true);
		websetting.setUseWideViewPort(true);
		websetting.setSupportZoom(true);
		websetting.setLoadWithOverviewMode(true);
		websetting.setJavaScriptEnabled(true);
		websetting.setJavaScriptCanOpenWindowsAutomatically(true);

		// Maps screen density to the default zoom: low (120 dpi) gives CLOSE, medium (160) gives
		// MEDIUM, high (240) gives FAR; any other density keeps the MEDIUM set just below.
		int screen_density = getResources().getDisplayMetrics().densityDpi;
		ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
		switch (screen_density) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = ZoomDensity.FAR;
			break;
		}
		mWebView.getSettings().setDefaultZoom(zoomDensity);

	}

	private class WebActionPlugin {
		
		/**
		 * Dials only a non-empty string made entirely of ASCII digits, because matches() must
		 * cover the whole input: "01012345678" is called at once through ACTION_CALL, while
		 * "010-1234" or "+86..." does nothing.
		 */
		public void call(String telNo){
			if(!TextUtils.isEmpty(telNo)){
				
				logger.d("Javascript Call tel:"+telNo);
				
				Pattern pattern = Pattern.compile("[0-9]*"); 
				Matcher matcher = pattern.matcher(telNo);
				
				if(matcher.matches()){
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+telNo));

					startActivity(intent);
				}
			}
		}

		public void loadurl(final String url,final String urlType) {
			logger.d("Javascript load url="+url+" urlType = "+urlType);
			// The page's script calls in on the bridge's thread; the WebView is used on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!TextUtils.isEmpty(url)){
						/*
						 *  如果类型是0，则为相对路径，需要进行处理
						 */
						if("0".equals(urlType)){
							String oldUrl = mWebView.getUrl();
							if(!TextUtils.isEmpty(oldUrl)){
								int lastP = oldUrl.lastIndexOf("/");
								if(lastP>=0){
									oldUrl = oldUrl.substring(0,lastP+1);
									oldUrl += url;
									mWebView.loadUrl(oldUrl);
								}
							}
						}else
							mWebView.loadUrl(url);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnb;
		// Back always consumes the key: it cancels the loading dialog, then steps back one page in
		// the WebView if it can, otherwise closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.cancel();
			if (mWebView.canGoBack()) {
				mWebView.goBack(); 
			}else{
				this.finish();
			}
			returnb = true;
		} else {
			returnb = super.onKeyDown(keyCode, event);
		}
		return returnb;
	}

}
