/*
 * Shows the binding state of two sync accounts, one row per provider, and lets a tap on a row
 * start a provider request or open AuthorizationActivity. getIsLocal paints each row's label and
 * background from AppConfig flags. Network requests go through OAuthLogic and come back as Handler
 * messages, which close the progress dialog and, except on failure, repaint both rows from
 * AppConfig. onResume starts a network state query each time the screen returns, including after
 * AuthorizationActivity finishes.
 */
package com.dalmeto.style.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.style.logic.OAuthLogic;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * account sync
 */
public class SyncActivity extends BaseActivity implements View.OnClickListener {
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(SyncActivity.class);
    private View mSinaView;
    private View mQqView;
    private View mIsSinaView;
    private View mIsQqView;
    private TextView mSinaText;
    private TextView mQqText;
    private Handler mHandler;
    private ProgressDialog mDialog;
    /**
     * Values of Message.what that mHandler reacts to; any other value is ignored.
     */
    private static final int BACK = 4;
    private static final int BIND_BSUCCESS = 1;
    private static final int FAIL = 2;
    private static final int TIE_BSUCCESS = 3;
    /**
     * Row identifiers used by getIsLocal and sent as the synctype extra to AuthorizationActivity.
     */
    private static final int SINA_TYPE = 0;
    private static final int QQ_TYPE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_index);
        // Every case except default dismisses mDialog, so a message is expected only after
        // showProgress has created one. Both success codes and BACK repaint both rows from
        // AppConfig, while FAIL leaves the rows as they were.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case BIND_BSUCCESS:
                    Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.binding_success), 2000).show();
                    mDialog.dismiss();
                    getIsLocal(SINA_TYPE);
                    getIsLocal(QQ_TYPE);
                    break;
                case FAIL:
                    Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.binding_fail), 2000).show();
                    mDialog.dismiss();
                    break;
                case TIE_BSUCCESS:
                    Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.tie_success), 2000).show();
                    mDialog.dismiss();
                    getIsLocal(SINA_TYPE);
                    getIsLocal(QQ_TYPE);
                    break;
                case BACK:
                    mDialog.dismiss();
                    getIsLocal(SINA_TYPE);
                    getIsLocal(QQ_TYPE);
                    break;
                default:
                    break;
                }

            }
        };
        // Runs after the handler exists, so any click set up here can already post results to it.
        init();
    }

    private void init() {
        ImageView returnImv = (ImageView) findViewById(R.id.returnImv);
        returnImv.setOnClickListener(this);
        TextView titleTxv = (TextView) findViewById(R.id.titleTxv);
        titleTxv.setText(R.string.sync_account_text);

        // Each row's views are looked up before its getIsLocal call, because getIsLocal writes to
        // them.
        mSinaView = findViewById(R.id.sync_sina_layout);
        mSinaView.setOnClickListener(this);
        mIsSinaView = findViewById(R.id.sync_sina_img_layout);
        mSinaText = (TextView) findViewById(R.id.sync_sina_layout_text);
        getIsLocal(SINA_TYPE);
        mQqView = findViewById(R.id.sync_qq_layout);
        mQqView.setOnClickListener(this);
        mIsQqView = findViewById(R.id.sync_qq_img_layout);
        mQqText = (TextView) findViewById(R.id.sync_qq_layout_text);
        getIsLocal(QQ_TYPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return. The rows are repainted from AppConfig only
        // when the resulting handler message arrives.
        getIs(mIsQqView, mQqText);
    }

    /**
     * Connect to get the latest state from the network
     * 
     * @param mIsView
     * @param mText
     */
    private void getIs(View mIsView, TextView mText) {
        // A status of -1 skips the request entirely: no dialog appears and the rows keep their
        // local state.
        int mNetStaus = ParsonalUtil.isNetworkCanDownload(SyncActivity.this);

        if (-1 != mNetStaus) {
            showProgress();
            // send Message
            OAuthLogic.getInstance().getSyncByNet(mHandler);
        }
    }

    /**
     * Gets the local state
     * 
     * @param type
     *            sina == 0;qq == 1
     */
    private void getIsLocal(int type) {
        // A bound provider gets the tie background and label. Otherwise the row gets the binding
        // background, and the label depends on the stored flag.
        if (type == SINA_TYPE) {
            if (AppConfig.getInstance().getSinaDalmeTo()) {
                mIsSinaView.setBackgroundResource(R.drawable.tie_bg);
                mSinaText.setText(R.string.sync_tie);
            } else {
                // A flag value of 2 selects the rebinding label and logs a warning; any other
                // value shows the plain binding label.
                if (2 == AppConfig.getInstance().getSinaDalmeToFlag()) {
                    mSinaText.setText(R.string.sync_rebinding);
                    LOGGER.w("sina weibo overtime, remind user:rebinding");
                } else {
                    mSinaText.setText(R.string.sync_binding);
                }
                mIsSinaView.setBackgroundResource(R.drawable.binding_bg);
            }
        } else if (QQ_TYPE == type) {
            if (AppConfig.getInstance().getQqDalmeTo()) {
                mIsQqView.setBackgroundResource(R.drawable.tie_bg);
                mQqText.setText(R.string.sync_tie);
            } else {
                if (2 == AppConfig.getInstance().getQqDalmeToFlag()) {
                    mQqText.setText(R.string.sync_rebinding);
                    LOGGER.w("qq weibo overtime, remind user:rebinding");
                } else {
                    mQqText.setText(R.string.sync_binding);
                }
                mIsQqView.setBackgroundResource(R.drawable.binding_bg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.returnImv:
            finish();
            break;
        case R.id.sync_sina_layout:
            // If AppConfig marks Sina as bound, this calls bindSyncTo with the key "sina" behind a
            // progress dialog. Otherwise it opens AuthorizationActivity with synctype 0.
            if (AppConfig.getInstance().getSinaDalmeTo()) {
                showProgress();
                OAuthLogic.getInstance().bindSyncTo(mHandler, "sina");
            } else {
                Intent Sinaintent = new Intent(SyncActivity.this, AuthorizationActivity.class);
                Bundle SinaB = new Bundle();
                SinaB.putInt("synctype", SINA_TYPE);
                Sinaintent.putExtras(SinaB);
                startActivity(Sinaintent);
            }
            break;
        case R.id.sync_qq_layout:
            // Same flow for QQ, with the key "tencent" or synctype 1.
            if (AppConfig.getInstance().getQqDalmeTo()) {
                showProgress();
                OAuthLogic.getInstance().bindSyncTo(mHandler, "tencent");
            } else {
                Intent Qqintent = new Intent(SyncActivity.this, AuthorizationActivity.class);
                Bundle QqB = new Bundle();
                QqB.putInt("synctype", QQ_TYPE);
                Qqintent.putExtras(QqB);
                startActivity(Qqintent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * display ProgressDialog
     */
    private void showProgress() {
        // Each call replaces the field with a new dialog, and the handler dismisses whichever one
        // was created last.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false);
        // setCancelable(false) turns off the default back-key cancel, so this listener is what
        // lets back close the dialog. It returns true to consume back and lets other keys pass
        // through.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean flag = false;

                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    mDialog.dismiss();
                    flag = true;
                }

                return flag;
            }
        });
        mDialog.show();
    }
}
