/*
 * Shows a settings screen whose rows toggle stored preferences, open other screens, share, send
 * feedback, show an about popup, or quit the app. Preferences live in the AppConfig singleton.
 * Each setting has a get method that paints its check image from the stored value at start, and a
 * change method that flips the value and repaints the image. Some change methods also notify other
 * parts of the app by broadcast, a service start or a contact photo sync. onClick routes each
 * click by view id to one of these actions, and the screen also shows the mobile data counted
 * since device boot.
 */
package com.dalmeto.style.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.ActivityManager;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.protocol.xmpp.XMPPService;

public class MenuActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Unit step for the size labels in getTotalTxBytes: 1024 bytes per kilobyte, 1024 kilobytes
     * per megabyte, and so on.
     */
    private static final int BYTE_LENGTH = 1024;
    private View isUesView;
    private ImageView isUesImg;
    private View isWifiView;// 仅wifi下载头像
    private ImageView isWifiImg;
    private View isPromptView;// 是否声音提示
    private View isShwoNtf;// 是否客户端内显示通知
    private View mSyncView;
    private View mIsAutoPhotoView; // 自动更新会话图片
    private ImageView isPromptImg;
    private ImageView isShowNtfImg;
    private ImageView mIsAutoPhotoImg;
    private TextView dataflowText;// 数据流量
    private View shareView;// 分享
    private View feedbackView;// 意见反馈
    private View editionView;// 版本
    /**
     * Static, so all instances of this screen share one count; it is reset to 0 when the about
     * popup opens and on any key in it.
     */
    private static int calcu_num = 0;// 计算click事件出现的次数,每三次提示IM状态
    private Bitmap aboutBg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_index);
        init();
    }
    
    /**
     * 功能描述： 初始化参数. <br>
     */
    private void init() {
        Button quitBut = (Button) findViewById(R.id.quitBut);
        quitBut.setOnClickListener(this);
        isUesView = findViewById(R.id.menu_is_ues);
        isWifiView = findViewById(R.id.menu_is_wifi);
        isPromptView = findViewById(R.id.menu_is_prompt);
        mSyncView = findViewById(R.id.menu_sync_layout);
        editionView = findViewById(R.id.menu_edition);
        feedbackView = findViewById(R.id.menu_feedback);
        shareView = findViewById(R.id.menu_share);
        isShwoNtf = findViewById(R.id.menu_is_show_ntf);
        mIsAutoPhotoView = findViewById(R.id.menu_is_autophoto);
        // Each status image is painted from the stored setting before any click listener is set,
        // so the first click toggles from the stored state.
        isUesImg = (ImageView) findViewById(R.id.menu_is_ues_img);
        getStatus(isUesImg);
        isWifiImg = (ImageView) findViewById(R.id.menu_is_wifi_img);
        getAllowNet(isWifiImg);
        isPromptImg = (ImageView) findViewById(R.id.menu_is_prompt_img);
        getNotifyStatus(isPromptImg);
        isShowNtfImg = (ImageView)findViewById(R.id.menu_is_show_ntf_img);
        getShowNtfStatus(isShowNtfImg);
        mIsAutoPhotoImg = (ImageView)findViewById(R.id.menu_is_autophoto_img);
        getAutoUpdatePhoto(mIsAutoPhotoImg);
        dataflowText = (TextView) findViewById(R.id.menu_dataflow_text);
        // Read once at creation; the figure is not refreshed while the screen stays open.
        dataflowText.setText(getTotalTxBytes());
        ImageView returnImv = (ImageView) findViewById(R.id.returnImv);
        returnImv.setOnClickListener(this);
        TextView titleTxv = (TextView) findViewById(R.id.titleTxv);
        titleTxv.setText(R.string.set);
        isShwoNtf.setOnClickListener(this);
        isUesView.setOnClickListener(this);
        isWifiView.setOnClickListener(this);
        isPromptView.setOnClickListener(this);
        mSyncView.setOnClickListener(this);
        editionView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        mIsAutoPhotoView.setOnClickListener(this);
    }
    
    /**
     * 功能描述：屏蔽DDShow. <br>
     */
    private void changeStatus(ImageView menuImv) {
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int mState = teleMgr.getCallState();
        // Runs only when no call is ringing or in progress; during a call the click changes
        // neither the image nor the setting.
        if (mState == TelephonyManager.CALL_STATE_IDLE) {
            if (((AppConfig.getInstance().getEnableDalmeTo()))) {
                menuImv.setBackgroundResource(R.drawable.check_off);
                AppConfig.getInstance().setEnableDalmeTo(false);
            } else {
                menuImv.setBackgroundResource(R.drawable.check_on);
                AppConfig.getInstance().setEnableDalmeTo(true);
            }
            // The extra is read back from AppConfig after the set, so the broadcast carries the
            // value just stored.
            Intent intent = new Intent("action_receiver_enable_dalmeto");
            intent.putExtra("enable_dalmeto", AppConfig.getInstance().getEnableDalmeTo());
            AppContext.getInstance().getApplication().sendBroadcast(intent);
        }
    }
    
    /**
     * 功能描述：DDShow是否是屏蔽状态. <br>
     */
    private void getStatus(ImageView img) {
        if ((!AppConfig.getInstance().getEnableDalmeTo())) {
            img.setBackgroundResource(R.drawable.check_off);
        } else {
            img.setBackgroundResource(R.drawable.check_on);
        }
    }
    
    /**
     * 功能描述：是否wifi状态下载头像. <br>
     * <p>
     */
    private void changeAllowNet(ImageView menuImv) {
        // Three stored cases: a click on any value other than 1 and -1 (such as 0) stores 1, shows
        // check_off, and starts the download and update work. A click on 1 or -1 stores 0 and
        // shows check_on. Example: stored -1, the first click stores 0 and shows check_on.
        if (1 != AppConfig.getInstance().getEnableMobileNet() && -1 != AppConfig
                .getInstance().getEnableMobileNet()) {
            menuImv.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableMobileNet(1);
            DownloadManager.getInstance().proccessMobileEnable();
            // The service is started through its action string, limited to this package.
            Intent i = new Intent("com.dalmeto.logic.updatefriend.UpdateFriendService");
            i.setPackage(getPackageName());
            AppContext.getInstance().getApplication().startService(i);
        } else {
            menuImv.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableMobileNet(0);
        }
    }
    
    /**
     * 功能描述：是否wifi状态下载头像. <br>
     */
    private void getAllowNet(ImageView img) {
        // Only exactly 0 shows check_on, so both 1 and -1 show check_off, matching the branches in
        // changeAllowNet.
        if (AppConfig.getInstance().getEnableMobileNet() == 0) {
            img.setBackgroundResource(R.drawable.check_on);
        } else {
            img.setBackgroundResource(R.drawable.check_off);
        }
    }
    
    private void getShowNtfStatus(ImageView imgView) {
        if (AppConfig.getInstance().getEnableShowNtf()) {
            imgView.setBackgroundResource(R.drawable.check_on);
        } else {
            imgView.setBackgroundResource(R.drawable.check_off);
        }
    }
    
    /**
     * Flips the stored flag and its image together; no broadcast or service call follows this
     * toggle.
     */
    private void changeShowNtfStatus(ImageView imgView) {
        if (AppConfig.getInstance().getEnableShowNtf()) {
            imgView.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableShowNtf(false);
        } else {
            imgView.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableShowNtf(true);
        }
    }
    
    
    /**
     * 功能描述： 获取移动数据流量. <br>
     */
    private String getTotalTxBytes() {
        long trafficTotal = 0;
        String traffic = "";
        // Sums mobile bytes received and sent since boot. On a device without support, each
        // TrafficStats call returns -1, so the total is negative and lands in the bytes branch.
        long mMRxBytesLong = TrafficStats.getMobileRxBytes();
        long mMTxBytesLong = TrafficStats.getMobileTxBytes();
        trafficTotal = mMRxBytesLong + mMTxBytesLong;
        // Picks the largest unit the total reaches and uses integer division, dropping the
        // remainder. Example: 5000 bytes is at least 1024 but below 1048576, so 5000 / 1024 gives
        // 4 with the kilobyte suffix. Likewise 1500000 bytes gives 1500000 / 1048576 = 1 with the
        // megabyte suffix.
        if (trafficTotal < BYTE_LENGTH) {
            traffic = String.valueOf(trafficTotal) + getString(R.string.b_byte);
        } else if (trafficTotal < BYTE_LENGTH * BYTE_LENGTH) {
            traffic = String.valueOf(trafficTotal / BYTE_LENGTH) + getString(R.string.k_byte);
        } else if (trafficTotal < BYTE_LENGTH * BYTE_LENGTH * BYTE_LENGTH) {
            traffic = String.valueOf(trafficTotal / (BYTE_LENGTH * BYTE_LENGTH))
                    + getString(R.string.m_byte);
        } else {
            traffic = String.valueOf(trafficTotal / (BYTE_LENGTH * BYTE_LENGTH * BYTE_LENGTH))
                    + getString(R.string.g_byte);
        }
        // The number and unit are placed into a format string resource, so the label around them
        // comes from resources.
        return getString(R.string.flow_count_p, traffic);
    }
    
    /**
     * 功能描述：获取通知开关状态. <br>
     */
    private void getNotifyStatus(ImageView imgView) {
        if (AppConfig.getInstance().getEnableIsNotify()) {
            imgView.setBackgroundResource(R.drawable.check_on);
        } else {
            imgView.setBackgroundResource(R.drawable.check_off);
        }
    }
    
    /**
     * 功能描述：  修改设置通知状态. <br>
     */
    private void changeNotifyStatus(ImageView imgView) {
        if (AppConfig.getInstance().getEnableIsNotify()) {
            imgView.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableIsNotify(false);
        } else {
            imgView.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableIsNotify(true);
        }
        // Sent after either branch, so receivers of this action hear of every change; the intent
        // holds only the action, no extra.
        Intent intent = new Intent("com.dalmeto.personal.ui.AlarmBroadCastReceiver");
        sendBroadcast(intent);
    }
    
    @Override
    public void onClick(View view) {
        
        // Each case matches a view whose listener was set in init; any other id reaches default
        // and does nothing.
        switch (view.getId()) {
        case R.id.quitBut: {// 退出
            AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this).setMessage(R.string.exit)
                    .setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes this screen, then clears the activities tracked by the screen
                            // manager and the stack manager, and leaves the app context exit as
                            // the last step.
                            finish();
                            ActivityManager.getScreenManager().popAllActivityExceptOne(null);
                            // 清空堆栈
                            StackManager.getInstance().emptyActivity();
                            AppContext.getInstance().exit();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            // Buttons are styled after show(), because AlertDialog creates its buttons only once
            // shown and getButton returns null before that.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(
                    R.drawable.draw_bottom_btn);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(
                    R.drawable.draw_bottom_btn);
            break;
        }
        case R.id.returnImv: {
            finish();
            break;
        }
        case R.id.menu_is_ues: {// DDShow是否屏蔽
            changeStatus(isUesImg);
            break;
        }
        case R.id.menu_is_wifi: {// 下载头像是否仅用Wifi方式下载缓存
            changeAllowNet(isWifiImg);
            break;
        }
        case R.id.menu_is_prompt: {// 收到通知
            changeNotifyStatus(isPromptImg);
            break;
        }
        case R.id.menu_is_show_ntf:{
            changeShowNtfStatus(isShowNtfImg);
            break;
        }
        case R.id.menu_is_autophoto:{
            changeAutoUpdatePhoto(mIsAutoPhotoImg);
            break;
        }
        case R.id.menu_sync_layout:{//同步通联簿
            Intent mSyncintent = new Intent(this,SyncActivity.class);
            startActivity(mSyncintent);
            break;
        }
        case R.id.menu_share: {// 分享
            // Offers plain text to any app that handles ACTION_SEND; the chooser appears each
            // time, even if the user has set a default app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.is_share));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            startActivity(Intent.createChooser(intent, getString(R.string.is_share)));
            break;
        }
        case R.id.menu_feedback: {// 意见反馈
            AppContext.getInstance().feedbackForEmail(MenuActivity.this);
            break;
        }
        case R.id.menu_edition: {// 版本
            popContentAbout(MenuActivity.this);
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * 功能描述： 点击版本弹出框popupwindow content about. <br>
     */
    private void popContentAbout(Context context) {
        // The tap counter starts from 0 on each opening, so the IM state toast first appears on
        // the third tap.
        calcu_num = 0;
        View mView = ((Activity) context).getLayoutInflater().inflate(R.layout.login_about,
                null);
        final PopupWindow mPopAbout = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty BitmapDrawable background together with setFocusable(true) lets the full-screen
        // popup take key events and close on the back key or an outside touch.
        mPopAbout.setBackgroundDrawable(new BitmapDrawable());
        mPopAbout.setFocusable(true);
        TextView versionTxt = (TextView)mView.findViewById(R.id.versionTxt);
        versionTxt.setText(context.getString(R.string.version_code,AppContext.getInstance().getVersionCode()));
        mPopAbout.showAtLocation(mView, Gravity.CENTER, 0, 0);
        mPopAbout.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (aboutBg != null && (!aboutBg.isRecycled())) {
                    aboutBg.recycle();
                    aboutBg = null;
                }
            }
        });
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key on the popup view closes it and resets the counter. Returning false
                // leaves the key event unconsumed for other handlers.
                mPopAbout.dismiss();
                calcu_num = 0;
                return false;
            }
        });
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calcu_num = calcu_num + 1;
                // Every third tap on the popup (3, 6, 9, ...) shows whether the IM connection is
                // up; other taps only count.
                if (calcu_num%3 == 0) {
                    if (XMPPService.getInstance().isConnectedIM()) {
                        Toast.makeText(MenuActivity.this, "IM state is on", 2000).show();
                    } else {
                        Toast.makeText(MenuActivity.this, "IM state is off", 2000).show();
                    }
                }
            }
        });
    }
    
    /**
     * 功能描述：是否自动更新通讯录图片</br>
     * @param img
     */
    private void getAutoUpdatePhoto(ImageView img){
    	// Any stored value other than 1 shows check_on; only 1 shows check_off.
    	if(AppConfig.getInstance().getEnablePhotoAutoUpdate() != 1){
    		img.setBackgroundResource(R.drawable.check_on);
    	}else{
    		img.setBackgroundResource(R.drawable.check_off);
    	}
    }
    
    /**
     * 功能描述：改变自动更新通讯录图片的状态</br>
     * @param menuImv
     */
    private void changeAutoUpdatePhoto(ImageView menuImv){
    	// A value other than 1 becomes 1 with check_off. A value of 1 becomes 0 with check_on, and
    	// only this second branch starts a sync of all contact photos.
    	if(AppConfig.getInstance().getEnablePhotoAutoUpdate() != 1){
    		menuImv.setBackgroundResource(R.drawable.check_off);
    		AppConfig.getInstance().setEnablePhotoAutoUpdate(1);
    	}else{
    		menuImv.setBackgroundResource(R.drawable.check_on);
    		AppConfig.getInstance().setEnablePhotoAutoUpdate(0);
    		SyncContactAndFriendLogic.syncAllContactPhoto();
    	}
    }
}
