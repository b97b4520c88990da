package com.dalmeto.style.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.style.logic.OAuthLogic;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Binds a weibo account. Opened by SyncActivity with the int extra "synctype" (0 Sina, 1 QQ). It
 * gets the weibo sign-in page from the server and shows it; when the page, after the user signed
 * in, opens the callback address, that address is handed to the server, which binds the account.
 * The screen then closes and SyncActivity reloads the state in onResume.
 */
public class AuthorizationActivity extends BaseActivity {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(AuthorizationActivity.class);

    private static final int SINA_TYPE = 0;

    private WebView mWebView;
    private ProgressDialog mDialog;
    private String mType;
    private String mCallbackUrl;
    /** Set once the callback was seen, so a second load of it does not bind twice. */
    private boolean mIsBinding = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            case OAuthLogic.AUTH_URL:
                dismissProgress();
                String[] urls = (String[]) msg.obj;
                mCallbackUrl = urls[1];
                mWebView.loadUrl(urls[0]);
                break;
            case OAuthLogic.BIND_SUCCESS:
                dismissProgress();
                Toast.makeText(AuthorizationActivity.this, getString(R.string.binding_success), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case OAuthLogic.FAIL:
                dismissProgress();
                // Without a sign-in page there is nothing to show; a failed bind ends here too.
                Toast.makeText(AuthorizationActivity.this,
                        getString(mCallbackUrl == null ? R.string.url_can_not_open : R.string.binding_fail),
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization);
        int syncType = SINA_TYPE;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            syncType = extras.getInt("synctype", SINA_TYPE);
        }
        if (SINA_TYPE == syncType) {
            mType = "sina";
            setTitle(R.string.sign_sina);
        } else {
            mType = "tencent";
            setTitle(R.string.sign_qq);
        }

        mWebView = (WebView) findViewById(R.id.web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Redirects do not always pass shouldOverrideUrlLoading.
                if (checkCallback(url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }
        });

        showProgress();
        OAuthLogic.getInstance().getAouthUrl(mHandler, mType);
    }

    /**
     * True when url is the callback address: the bind is then started and the page not loaded.
     */
    private boolean checkCallback(String url) {
        if (mCallbackUrl == null || url == null || !url.startsWith(mCallbackUrl)) {
            return false;
        }
        if (!mIsBinding) {
            mIsBinding = true;
            LOGGER.i("weibo sign-in done, binding " + mType);
            showProgress();
            OAuthLogic.getInstance().syncAccout(mHandler, mType, url);
        }
        return true;
    }

    private void showProgress() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getString(R.string.please_wait));
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
