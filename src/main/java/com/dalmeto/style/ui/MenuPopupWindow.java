/*
 * Shows a full-screen settings menu in a PopupWindow. Taps on its rows change AppConfig flags,
 * open a share chooser, start a feedback mail, open an about panel or ask to exit. getInstance
 * hands out one shared instance, and setContext must run before showWindow, because inflation,
 * strings, toasts and dialogs all use the stored context. showWindow inflates the layout, paints
 * each checkbox icon from the current AppConfig value through the get* helpers, and routes clicks
 * to onClick. onClick calls the matching change* helper, which flips the stored value and the icon
 * together. The back key and the return image both end in dismissWindow.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.server.im.XMPPManage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.ActivityManager;

public class MenuPopupWindow implements View.OnClickListener, View.OnKeyListener {
    /**
     * Created on first request; it keeps the last context and the last menu's views between
     * showWindow calls.
     */
    private static MenuPopupWindow menuPopupWindow = null;
    private PopupWindow mPopupWindow;
    private Context mContext;
    private View shareView;
    private View feedbackView;
    private View editionView;
    private View isUesView;
    private View isWifiView;
    private View isPromptView;
    private View mIsAutoPhotoView;
    private ImageView isUesImg;
    private ImageView isWifiImg;
    private ImageView isPromptImg;
    private ImageView isShowNtfImg;
    private TextView dataflowText;
    /**
     * Step between units in getTotalTxBytes, so the display moves from B to K to M to G at each
     * power of 1024.
     */
    private static final int BYTE_LENGTH = 1024;
    /**
     * Bitmap that the about panel's dismiss listener releases, if one is held and not yet
     * recycled.
     */
    private Bitmap aboutBg;

    /**
     * Creates the instance on the first call, and every later call returns that same object. The
     * context is therefore not passed here and must be supplied separately through setContext.
     */
    public static MenuPopupWindow getInstance() {
        if (menuPopupWindow == null) {
            menuPopupWindow = new MenuPopupWindow();
        }
        return menuPopupWindow;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Builds a new menu on every call. Dismissing first keeps at most one menu popup per instance,
     * and because the icon fields are reassigned below, onClick always updates the icons of the
     * menu now on screen.
     */
    public void showWindow() {
        dismissWindow();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.menu_index, null);
        // Key events reach this listener because the popup is made focusable below; onKey uses
        // them to close the menu on back.
        contentView.setOnKeyListener(this);
        Button quitBut = (Button) contentView.findViewById(R.id.quitBut);
        quitBut.setOnClickListener(this);
        isUesView = contentView.findViewById(R.id.menu_is_ues);
        isWifiView = contentView.findViewById(R.id.menu_is_wifi);
        isPromptView = contentView.findViewById(R.id.menu_is_prompt);
        editionView = contentView.findViewById(R.id.menu_edition);
        feedbackView = contentView.findViewById(R.id.menu_feedback);
        shareView = contentView.findViewById(R.id.menu_share);

        isUesImg = (ImageView) contentView.findViewById(R.id.menu_is_ues_img);
        getStatus(isUesImg);

        isWifiImg = (ImageView) contentView.findViewById(R.id.menu_is_wifi_img);
        getAllowNet(isWifiImg);

        isPromptImg = (ImageView) contentView.findViewById(R.id.menu_is_prompt_img);
        getNotifyStatus(isPromptImg);

        isShowNtfImg = (ImageView) contentView.findViewById(R.id.menu_is_show_ntf_img);
        getShowNtfStatus(isShowNtfImg);
        
        dataflowText = (TextView) contentView.findViewById(R.id.menu_dataflow_text);
        // The traffic figure is computed once per opening and does not refresh while the menu
        // stays open.
        dataflowText.setText(getTotalTxBytes());

        ImageView returnImv = (ImageView) contentView.findViewById(R.id.returnImv);
        returnImv.setOnClickListener(this);
        TextView titleTxv = (TextView) contentView.findViewById(R.id.titleTxv);
        titleTxv.setText(R.string.set);
        isUesView.setOnClickListener(this);
        isWifiView.setOnClickListener(this);
        isPromptView.setOnClickListener(this);
        editionView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        // For the show-notification setting the click listener sits on the image itself rather
        // than on a row view.
        isShowNtfImg.setOnClickListener(this);

        mPopupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Focusable so the popup receives key input, including the back key handled in onKey.
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(contentView);
    }

    /**
     * Does nothing when no popup is held. Clearing the field lets showWindow, the return image and
     * the exit path all call this without double-dismissing.
     */
    public void dismissWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
    /**
     * Tap counter for the about panel. It is static, so all about panels share it; it is reset
     * when a panel opens and on any key.
     */
    private static int calcu_num = 0;
    /**
     * about
     * 
     * @param context
     */
    private void popContentAbout(final Context context) {

        calcu_num = 0;

        // The cast requires the context to be an Activity, since its layout inflater is used.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View mView = inflater.inflate(R.layout.login_about, null);
        final PopupWindow mPopAbout = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mPopAbout.setBackgroundDrawable(new BitmapDrawable());
        mPopAbout.setFocusable(true);
        TextView versionTxt = (TextView) mView.findViewById(R.id.versionTxt);

        // Fills the version line by formatting the version_code string with the version code from
        // AppContext.
        versionTxt.setText(context.getString(R.string.version_code, AppContext.getInstance().getVersionCode()));
        mPopAbout.showAtLocation(mView, Gravity.CENTER, 0, 0);
        // Frees the about background bitmap when the panel closes, whether it was closed by a key
        // or otherwise.
        mPopAbout.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (aboutBg != null && !aboutBg.isRecycled()) {
                    aboutBg.recycle();
                    aboutBg = null;
                }
            }
        });

        // Any key, down or up, closes the panel and clears the counter. Returning false leaves the
        // event to other handlers.
        mView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                mPopAbout.dismiss();
                calcu_num = 0;
                return false;
            }
        });
        
        /**
        * IM状态度测试代码 
        *
        */
        mView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                
                // Only every third tap (3, 6, 9, ...) shows a toast with the connection state
                // reported by XMPPManage; for example, taps 4 and 5 show nothing.
                calcu_num = calcu_num + 1;
                
                if (calcu_num%3==0){
                    if (XMPPManage.isConnected()){
                        Toast.makeText(mContext, "IM state is on",
                            2000).show();
                    } else {
                        Toast.makeText(mContext, "IM state is off",
                            2000).show();    
                    }
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.quitBut:
            // Asks before exiting. On confirm it finishes the current activity, closes this menu,
            // pops the activity stack through ActivityManager and calls AppContext exit, in that
            // order. Cancel only closes the dialog.
            AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).
                            setMessage(R.string.exit).setPositiveButton(R.string.enter,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            ((Activity) mContext).finish();
                                            dismissWindow();
                                            ActivityManager.getScreenManager()
                                                    .popAllActivityExceptOne(null);
                                            AppContext.getInstance().exit();
                                        }
                                    }).
                            setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                        }
                                    }).show();
            // The buttons are restyled only after show(), because AlertDialog.getButton returns
            // null until the dialog has been shown.
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setBackgroundResource(R.drawable.draw_bottom_btn);
            mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setBackgroundResource(R.drawable.draw_bottom_btn);
            break;

        case R.id.returnImv:
            dismissWindow();
            break;

        // Each toggle case passes the icon field captured by the latest showWindow, so the change
        // lands on the visible menu.
        case R.id.menu_is_ues:
            changeStatus(isUesImg);
            break;

        case R.id.menu_is_wifi:
            changeAllowNet(isWifiImg);
            break;

        case R.id.menu_is_prompt:
            changeNotifyStatus(isPromptImg);
            break;
        case R.id.menu_is_show_ntf_img:
            changeShowNtfStatus(isShowNtfImg);
            break;

        case R.id.menu_share:
            // Plain-text ACTION_SEND wrapped in a chooser, using the same string for the subject
            // and the chooser title.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain"); 
            intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.is_share));
            intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_text));
            mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.is_share)));  
            break;
        case R.id.menu_feedback:
            AppContext.getInstance().feedbackForEmail(mContext);
            break;
        case R.id.menu_edition:
            popContentAbout(mContext);
            break;
        default:
            break;
        }

    }
    
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the down half of the back key closes the menu, so one press dismisses once.
        // Returning false lets the event keep propagating.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismissWindow();
        }
        return false;
    }
    /**
     * Modify the Burst style
     * 
     * @param menuImv
     */
    private void changeStatus(ImageView menuImv) {
        // Stores the new flag and sets the icon in the same branch so they cannot disagree;
        // check_on means the flag is enabled.
        if (AppConfig.getInstance().getEnableDalmeTo()) {
            menuImv.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableDalmeTo(false);
        } else {
            menuImv.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableDalmeTo(true);
        }
    }

    /**
     * Burst style to obtain the current state
     * 
     * @param img
     */
    private void getStatus(ImageView img) {
        if (AppConfig.getInstance().getEnableDalmeTo()) {
            img.setBackgroundResource(R.drawable.check_on);
        } else {
            img.setBackgroundResource(R.drawable.check_off);
        }
    }    
    /**
     * changeAllowNet
     * 
     * @param menuImv
     */
    private void changeAllowNet(ImageView menuImv) {
        // Here check_on means the mobile-net value is 0, matching getAllowNet. Going from 1 to 0
        // calls DownloadManager's Wi-Fi handling. Any value other than 1 goes to the else branch:
        // it becomes 1, DownloadManager switches to mobile handling, and the service named by the
        // action string is started.
        if (1 == AppConfig.getInstance().getEnableMobileNet()) {
            menuImv.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableMobileNet(0);
            DownloadManager.getInstance().proccessWIFIEnable();
        } else {
            menuImv.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableMobileNet(1);
            DownloadManager.getInstance().proccessMobileEnable();
            Intent i = new Intent("com.dalmeto.logic.updatefriend.UpdateFriendService");
            AppContext.getInstance().getApplication().startService(i);
        }
    }
    

    private void getAllowNet(ImageView img) {
        // Only 0 shows as checked; 1 or any other stored value shows as unchecked.
        if (AppConfig.getInstance().getEnableMobileNet() == 0) {
            img.setBackgroundResource(R.drawable.check_on);
        } else {
            img.setBackgroundResource(R.drawable.check_off);
        }
    }
    
    /**
     * getShowNtfStatus
     */
    private void getShowNtfStatus(ImageView imgView) {
        // check_on means notifications are shown; changeShowNtfStatus flips the same flag.
        if (AppConfig.getInstance().getEnableShowNtf()) {
            imgView.setBackgroundResource(R.drawable.check_on);
        } else {
            imgView.setBackgroundResource(R.drawable.check_off);
        }
    }

    /**
     * changeShowNtfStatus
     * 
     * @param imgView
     */
    private void changeShowNtfStatus(ImageView imgView) {
        // Flips the show-notification flag and its icon together, mirroring getShowNtfStatus.
        if (AppConfig.getInstance().getEnableShowNtf()) {
            imgView.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableShowNtf(false);
        } else {
            imgView.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableShowNtf(true);
        }
    }
    
    /**
     * getNotifyStatus
     */
    private void getNotifyStatus(ImageView imgView) {
        if (AppConfig.getInstance().getEnableIsNotify()) {
            imgView.setBackgroundResource(R.drawable.check_on);
        } else {
            imgView.setBackgroundResource(R.drawable.check_off);
        }
    }

    /**
     * changeNotifyStatus
     * 
     * @param imgView
     */
    private void changeNotifyStatus(ImageView imgView) {
        // Flips the notify flag and its icon; check_on means enabled.
        if (AppConfig.getInstance().getEnableIsNotify()) {
            imgView.setBackgroundResource(R.drawable.check_off);
            AppConfig.getInstance().setEnableIsNotify(false);
        } else {
            imgView.setBackgroundResource(R.drawable.check_on);
            AppConfig.getInstance().setEnableIsNotify(true);
        }
        // Sent after the flag has been stored in either branch, so the receiving broadcast is told
        // of every change.
        Intent intent = new Intent("com.dalmeto.personal.ui.AlarmBroadCastReceiver");
        mContext.sendBroadcast(intent);

    }
    
    /**
     * Adds the mobile bytes received and sent, as reported by TrafficStats since boot, then scales
     * the total to one unit with integer division. For example, 5,000,000 bytes is at least
     * 1,048,576 and below 1,073,741,824, so it shows 5,000,000 / 1,048,576 = 4 with the M unit.
     */
    private String getTotalTxBytes() {
        long trafficTotal = TrafficStats.getMobileRxBytes()
                + TrafficStats.getMobileTxBytes();

        String trafficStr;

        // A negative total, as when TrafficStats reports -1 for an unsupported counter, also takes
        // this branch.
        if (trafficTotal < BYTE_LENGTH) {
            trafficStr = String.valueOf(trafficTotal)
                    + mContext.getString(R.string.b_byte);
        } else if (trafficTotal >= BYTE_LENGTH
                && trafficTotal < BYTE_LENGTH * BYTE_LENGTH) {

            trafficTotal = trafficTotal / BYTE_LENGTH;
            trafficStr = String.valueOf(trafficTotal)
                    + mContext.getString(R.string.k_byte);
        } else if (trafficTotal >= BYTE_LENGTH * BYTE_LENGTH
                && trafficTotal < BYTE_LENGTH * BYTE_LENGTH * BYTE_LENGTH) {

            trafficTotal = trafficTotal / (BYTE_LENGTH * BYTE_LENGTH);
            trafficStr = String.valueOf(trafficTotal)
                    + mContext.getString(R.string.m_byte);
        } else {
            // Every total from 1,073,741,824 upward is shown in G, since there is no larger unit.
            trafficTotal = trafficTotal
                    / (BYTE_LENGTH * BYTE_LENGTH * BYTE_LENGTH);
            trafficStr = String.valueOf(trafficTotal)
                    + mContext.getString(R.string.g_byte);
        }

        // The scaled number and its unit are placed into the flow_count_p format string.
        return mContext.getString(R.string.flow_count_p, trafficStr);
    }
}
