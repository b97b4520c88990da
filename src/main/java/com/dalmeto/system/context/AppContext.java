/*
 * Holds process-wide app state in a singleton created on first use. This includes the screen size
 * and scale factors measured once from the default display, the current top activity, and values
 * cached from or stored in the private preferences file named by TOKEN_VALUE. setApplication must
 * run before any preference, toast, network or version method, because each of them reads
 * mApplication. Other code reaches it through getInstance, and exit tears the app down by
 * finishing activities and killing the process.
 */
package com.dalmeto.system.context;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.ui.ActivityManager;
import com.dalmeto.ui.widget.MyProgressDialog;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.XMPPService;
import com.dalmeto.util.threadpool.ThreadPoolManager;
import com.huawei.android.dsm.notepad.util.NPMonitor.MonitorControlor;

public final class AppContext {



    /**
     * Reference cartoon-style screen size; setApplication divides the real portrait width and
     * height by these values to get the cartoon scale factors.
     */
    private static final float NORMAL_CARTOON_SCREEN_WIDTH = 480f;

    private static final float NOMAL_CARTOON_SCREEN_HEIGHT = 800f;
    

    /**
     * Reference business-style size; a 1080x1920 screen gives business scales of 1080/540 = 2.0
     * and 1920/960 = 2.0.
     */
    public static final float NORMAL_BUSINESS_SCREEN_WIDTH = 540f;

    public static final float NOMAL_BUSINESS_SCREEN_HEIGHT = 960f;
    
    public static final float NORMAL_IMG_SCREEN_WIDTH = 640f;

    private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(AppContext.class);

    /**
     * Set by callers through setTopActivity; exit finishes it when it is non-null.
     */
    private Activity mTopActivity;

    /**
     * Stays zero until setApplication measures the display; the zero check there means the display
     * is measured only while a dimension is still unset.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    private String mServiceToken = "";
    
    private int mStatusBarHeight;

    /**
     * The single instance, created on the first getInstance call.
     */
    private static AppContext CONTEXT = null;

    public static final String TOKEN_VALUE = "token_userID";

    /**
     * Cached copy of the stored "userID"; getLoginUserId reloads it from preferences while it is
     * null or empty.
     */
    private String mLoginUserId;

    /**
     * 已经存储的用户手机号码
     */
    private String mPhoneNumber;

    private Application mApplication;

    private String mResource;

    private float mBusinessScaleWidth;

    private float mBusinessScaleHeigh;

    private float mCartoonScaleWidth;

    private float mCartoonScaleHeigh;

    private static final String DEFAULT_VERSION_CODE = "0.0.01";
    
    private boolean mIsDownData = false;
    
    /**
     * Starts as the business style; getStyle returns it, and nothing in this class changes it.
     */
    private int mStyle = Global.STYLE_BUSINESS;
    
    private boolean mIsUpLogin = true;
    
    private String mCountryCode;
    
    public int getStyle() {
        return mStyle;
    }

    private AppContext() {

    }

    /**
     * Static switch shared with DDSSessionQueryExecutor: at 0, an invalid-token reply may open the
     * re-login screen and sets it to 1, and within this document it is never set back to 0.
     */
    public static int mInvilidSwitch = 0;

    
    private static MyProgressDialog myProgressDialog = null;    
    
    private static ProgressDialog busse = null;     
    
    private void initStyle() {
    }
    
    public int getScreenWidth() {
        return mScreenWidth;
    }
    
    public int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AppContext getInstance() {
        if (CONTEXT == null) {
            CONTEXT = new AppContext();
        }

        return CONTEXT;
    }
    
    public int getStatusBarHeight(){
    	return mStatusBarHeight;
    }
    
    public void setStatusBarHeight(int i){
    	this.mStatusBarHeight = i;
    }
    

    /**
     * Repeat calls keep the first measured size but still replace mApplication when the argument
     * is non-null and re-run initResource and initStyle.
     */
    public void setApplication(Application application) {
        if (0 == this.mScreenWidth || 0 == this.mScreenHeight) {
            WindowManager windowManager = (WindowManager)application.getSystemService(Application.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();
            this.mScreenWidth = d.getWidth();
            this.mScreenHeight = d.getHeight();
            // Normalizes to portrait: a 1920x1080 landscape reading becomes width 1080 and height
            // 1920, so the scale factors do not depend on the orientation at startup.
            if(mScreenWidth > mScreenHeight) {
                mScreenWidth = mScreenHeight; 
                mScreenHeight = d.getWidth();
            }
            mBusinessScaleWidth = mScreenWidth / NORMAL_BUSINESS_SCREEN_WIDTH ;
            mBusinessScaleHeigh = mScreenHeight / NOMAL_BUSINESS_SCREEN_HEIGHT;
            
            // Cartoon scales for the same 1080x1920 screen: 1080/480 = 2.25 and 1920/800 = 2.4.
            mCartoonScaleWidth = mScreenWidth / NORMAL_CARTOON_SCREEN_WIDTH ;
            mCartoonScaleHeigh = mScreenHeight / NOMAL_CARTOON_SCREEN_HEIGHT;
        }

        if (null != application) {
            this.mApplication = application;
        } else {
            logger.e("AppContext setApplication = null");
        }
        
        initResource();
        initStyle();
    }

    public Application getApplication() {
        return this.mApplication;
    }
    
    public void setTopActivity(Activity activity) {
        this.mTopActivity = activity;
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    public void setLoginUserId(String loginUserId) {
        this.mLoginUserId = loginUserId;
    }

    /**
     * setLoginUserId sets only the field and writes nothing, so a set value lasts for the process,
     * while an empty one makes the next call reload "userID" from preferences.
     */
    public String getLoginUserId() {
        if (null == mLoginUserId || "".equals(mLoginUserId)) {
            SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
            this.mLoginUserId = settings.getString("userID", "");
            logger.d("getLoginUserId:" + mLoginUserId);
        }

        return mLoginUserId;
    }

    /**
     * Reads and trims the stored "phoneNumber" each time the cache is null or empty.
     */
    public String getPhoneNumber() {
        if (null == mPhoneNumber || "".equals(mPhoneNumber)) {
            SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
            this.mPhoneNumber = settings.getString("phoneNumber", "").trim();
        }

        return mPhoneNumber;
    }

    /**
     * Only a non-empty number is persisted, but the field is always assigned; passing null or ""
     * clears only the cache, so the next getPhoneNumber returns the previously stored number.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (null != phoneNumber && !"".equals(phoneNumber)) {
            SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
            settings.edit().putString("phoneNumber", phoneNumber).commit();
        }
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * commit writes synchronously, so the token is already stored when this returns;
     * getServiceToken reads that stored value.
     */
    public void setServiceToken(String serviceToken) {
        this.mServiceToken = serviceToken;
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        settings.edit().putString("serviceToken", serviceToken).commit();
    }

    /**
     * Always reads the persisted "serviceToken". setServiceToken updates the field and writes the
     * value to preferences.
     */
    public String getServiceToken() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        String mServiceToken = settings.getString("serviceToken", "");
        return mServiceToken;
    }

    /**
     * Null or empty tokens are ignored, which leaves any earlier stored "devicetoken" in place.
     */
    public void setDeviceToken(String mDeviceToken) {
        if (null != mDeviceToken && !"".equals(mDeviceToken)) {
            SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
            settings.edit().putString("devicetoken", mDeviceToken).commit();
        }
    }

    public String getDeviceToken() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        String deviceToken = settings.getString("devicetoken", "");
        return deviceToken;
    }

    /**
     * Stores whether the device token was pushed; getDeviceTokenToPush returns false when nothing
     * was ever stored.
     */
    public void setDeviceTokenToPush(boolean bSuccess) {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        settings.edit().putBoolean("devicetokenPush", bSuccess).commit();
    }

    public boolean getDeviceTokenToPush() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        boolean devicetokenPush = settings.getBoolean("devicetokenPush", false);
        return devicetokenPush;
        
    }

    public String getResource() {
        return mResource;
    }

    public float getBusinessScaleWidth() {
        return mBusinessScaleWidth;
    }

    public float getBusinessScaleHeight() {
        return mBusinessScaleHeigh;
    }

    public float getCartoonScaleWidth() {
        return mCartoonScaleWidth;
    }

    public float getCartoonScaleHeight() {
        return mCartoonScaleHeigh;
    }

    /**
     * Runs in this order: count the use, start the monitor, disconnect XMPP on a pool thread when
     * a network is available, finish the top activity, pop the activity stack, wait one second,
     * then kill the process.
     */
    public void exit() {

        recordUseDALMETONumber();
        MonitorControlor monitor = new MonitorControlor(getApplication().getApplicationContext(),
                3);
        monitor.start();
        if (NetworkUtil.isnetWorkAvilable(getApplication().getApplicationContext())) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    XMPPService.getInstance().dissConnection();
                }
            });
        }
        if (mTopActivity != null) {
            mTopActivity.finish();
        }
        ActivityManager.getScreenManager().popAllActivityExceptOne(AppContext.this.getClass());
        // The one-second sleep gives the background disconnect and the monitor time to run before
        // killProcess ends every thread of this process.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Log.e("monitor", "logout", e);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void initResource() {
        this.mResource = "show";
    }

    public boolean isDownData() {
        return mIsDownData;
    }

    public void setDownData(boolean mIsDownData) {
        this.mIsDownData = mIsDownData;
    }

    public boolean ismIsUpLogin() {
        return mIsUpLogin;
    }

    public void setmIsUpLogin(boolean mIsUpLogin) {
        this.mIsUpLogin = mIsUpLogin;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }

    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }
    
    /**
     * Bound to the main looper when the field is created, so a message posted from any thread
     * shows its toast on the UI thread; msg.obj has toString called on it.
     */
    private Handler mToastHandler=new Handler(Looper.getMainLooper())
    {
        public void handleMessage(android.os.Message msg)
        {
            Toast.makeText(AppContext.this.mApplication, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        };
    };
    
    /**
     * Shows the toast directly when already on the main thread, otherwise passes the text to
     * mToastHandler.
     */
    public void showToast(String str){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            Toast.makeText(this.mApplication, str, Toast.LENGTH_SHORT).show();
        }else{
            Message msg = Message.obtain();
            msg.obj = str;
            mToastHandler.sendMessage(msg);
        }
    }
    
    /**
     * True only when an active network exists and reports itself available; with no active network
     * the result is false.
     */
    public boolean netIsOpen() {
        ConnectivityManager cm = (ConnectivityManager) this.mApplication
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getActiveNetworkInfo();
        boolean r = (networkinfo != null)
                && networkinfo.isAvailable();

        logger.d("==========netIsOpen======" + r);
        return r;
    }
    
    /**
     * Increments the stored use count unless both the business-first and cartoon-first flags are
     * enabled; for example, a count of 4 with only one flag true becomes 5.
     */
    private static void recordUseDALMETONumber() {
        if ( ! (AppConfig.getInstance().getEnableBusinessFirst() && AppConfig.getInstance()
                .getEnableCartoonFirst())) {
            int number = AppConfig.getInstance().getUseDALMETONumber();
            AppConfig.getInstance().setUseDALMETONumber(++number);
        }
    }
    /**
     * Returns the package versionName, not the numeric versionCode, and falls back to
     * DEFAULT_VERSION_CODE when the lookup fails or versionName is null.
     */
    public String getVersionCode() {
        PackageInfo info = null;
        String versionCode = null;
        try {
            info = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0);
            versionCode = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("getVersionCode Exception", e);
        }
        if ( null == versionCode) {
            versionCode = DEFAULT_VERSION_CODE;
        }
        return versionCode;
    }
    
    /**
     * Builds "model--release--", for example "ModelX--10--", so that a caller can append the app
     * version directly after it.
     */
    public String getSystemVersionCode() {
        StringBuffer versionCode = new StringBuffer();
        versionCode.append(android.os.Build.MODEL).append("--").append(android.os.Build.VERSION.RELEASE).append("--");

        return versionCode.toString();
    }
    
    /**
     * 发送邮件
     * 
     * @param context
     */
    public void feedbackForEmail(Context context) {
        String mailto = "mailto:support@app.example";
        final Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse(mailto));
        // The subject is the localized prefix followed by the system string and the version, for
        // example prefix + "ModelX--10--" + "1.2.0".
        email.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.extra_subject) + getSystemVersionCode() + getVersionCode());
        context.startActivity(Intent.createChooser(email, context.getString(R.string.chooser)));
    }
    /**
     * Persisted flag in the same preferences file; it reads as false until setConflict stores a
     * value.
     */
    public boolean getConflict() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        return settings.getBoolean("hasConflict", false);
    }

    public void setConflict(boolean hasConflict) {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        settings.edit().putBoolean("hasConflict", hasConflict).commit();
    }
 
    public int getInCallNum() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        return settings.getInt("inCallNum", 0);
    }

    /**
     * Negative counts are ignored, so this setter never stores a value below zero; getInCallNum
     * returns 0 when nothing is stored.
     */
    public void setInCallNum(int inCallNum) {
        if(inCallNum >= 0) {
            SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
            settings.edit().putInt("inCallNum", inCallNum).commit();
        }
    }    
    
    public boolean getisContact() {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        return settings.getBoolean("isContact", false);
    }

    public void setisContact(boolean isContact) {
        SharedPreferences settings = this.mApplication.getSharedPreferences(TOKEN_VALUE, Context.MODE_PRIVATE);
        settings.edit().putBoolean("isContact", isContact).commit();
    }  
    
}
