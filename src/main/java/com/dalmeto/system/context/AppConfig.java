package com.dalmeto.system.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent user settings, kept in the "dalmeto_config" preferences file of the application held
 * by AppContext (setApplication must have run first). Every getter reads the stored value and
 * every setter commits at once, so a value set on one screen is seen by the next.
 */
public final class AppConfig {

    private static final String CONFIG_NAME = "dalmeto_config";

    /** Show type of the own call show: true cartoon, false business. */
    private static final String KEY_CARTOON_STYLE = "enable_cartoon_style";

    /** First visit of the business main screen (help page not shown yet). */
    private static final String KEY_BUSINESS_FIRST = "enable_business_first";

    /** First visit of the cartoon main screen (help page not shown yet). */
    private static final String KEY_CARTOON_FIRST = "enable_cartoon_first";

    /** How many times the app was left after its first use. */
    private static final String KEY_USE_NUMBER = "use_dalmeto_number";

    /** The recommend (invite friends) dialog has been shown. */
    private static final String KEY_RECOMMEND = "is_recommend";

    /** Mobile-data downloads: -1 not asked yet, 0 WiFi only, 1 mobile data allowed. */
    private static final String KEY_MOBILE_NET = "enable_mobile_net";

    /** Contact photo auto update: -1 not asked yet, 0 on, 1 off. */
    private static final String KEY_PHOTO_AUTO_UPDATE = "enable_photo_auto_update";

    /** The daily 20:00 reminder to change the image is on. */
    private static final String KEY_IS_NOTIFY = "enable_is_notify";

    /** When the own image was last set (ms since the epoch). */
    private static final String KEY_SET_IMG_TIME = "enable_set_img_time";

    /** The call show is switched on. */
    private static final String KEY_DALMETO = "enable_dalmeto";

    /** Notifications of friends' show updates are on. */
    private static final String KEY_SHOW_NTF = "enable_show_ntf";

    /** Sina weibo is bound, and its flag: 0 not bound, 1 bound, 2 token expired. */
    private static final String KEY_SINA = "sina_dalmeto";

    private static final String KEY_SINA_FLAG = "sina_dalmeto_flag";

    /** QQ weibo is bound, and its flag: 0 not bound, 1 bound, 2 token expired. */
    private static final String KEY_QQ = "qq_dalmeto";

    private static final String KEY_QQ_FLAG = "qq_dalmeto_flag";

    /** The contacts could not be sent while offline and must be sent when the network returns. */
    private static final String KEY_NEED_SYNC_CONTACT = "need_sync_contact_to_server";

    private static AppConfig sInstance = null;

    private AppConfig() {

    }

    /**
     * Created lazily on the first call.
     */
    public static synchronized AppConfig getInstance() {
        if (sInstance == null) {
            sInstance = new AppConfig();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return AppContext.getInstance().getApplication()
                .getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    private boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    private int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    /**
     * Defaults to false: a new user gets the business main screen.
     */
    public boolean getEnableCartoonStyle() {
        return getBoolean(KEY_CARTOON_STYLE, false);
    }

    public void setEnableCartoonStyle(boolean enable) {
        putBoolean(KEY_CARTOON_STYLE, enable);
    }

    /**
     * True until the business help page has been shown once.
     */
    public boolean getEnableBusinessFirst() {
        return getBoolean(KEY_BUSINESS_FIRST, true);
    }

    public void setEnableBusinessFirst(boolean first) {
        putBoolean(KEY_BUSINESS_FIRST, first);
    }

    /**
     * True until the cartoon help page has been shown once.
     */
    public boolean getEnableCartoonFirst() {
        return getBoolean(KEY_CARTOON_FIRST, true);
    }

    public void setEnableCartoonFirst(boolean first) {
        putBoolean(KEY_CARTOON_FIRST, first);
    }

    /**
     * Defaults to 0.
     */
    public int getUseDALMETONumber() {
        return getInt(KEY_USE_NUMBER, 0);
    }

    public void setUseDALMETONumber(int number) {
        putInt(KEY_USE_NUMBER, number);
    }

    /**
     * False until the recommend dialog has been shown.
     */
    public boolean isRecommend() {
        return getBoolean(KEY_RECOMMEND, false);
    }

    public void setRecommend(boolean recommend) {
        putBoolean(KEY_RECOMMEND, recommend);
    }

    /**
     * Defaults to -1 (Global.NET_FIRST): the user has not been asked yet. 0 WiFi only
     * (Global.NET_ONLY_WIFI), 1 mobile data allowed (Global.NET_ALLOW_MOBILE).
     */
    public int getEnableMobileNet() {
        return getInt(KEY_MOBILE_NET, Global.NET_FIRST);
    }

    public void setEnableMobileNet(int enable) {
        putInt(KEY_MOBILE_NET, enable);
    }

    /**
     * Defaults to -1 (Global.AUTO_SYNCPHOTO_FIRST): not asked yet. 0 on, 1 off.
     */
    public int getEnablePhotoAutoUpdate() {
        return getInt(KEY_PHOTO_AUTO_UPDATE, Global.AUTO_SYNCPHOTO_FIRST);
    }

    public void setEnablePhotoAutoUpdate(int enable) {
        putInt(KEY_PHOTO_AUTO_UPDATE, enable);
    }

    /**
     * The daily reminder is on by default.
     */
    public boolean getEnableIsNotify() {
        return getBoolean(KEY_IS_NOTIFY, true);
    }

    public void setEnableIsNotify(boolean notify) {
        putBoolean(KEY_IS_NOTIFY, notify);
    }

    /**
     * Defaults to 0: no image set yet.
     */
    public long getEnableSetImgTime() {
        return getPreferences().getLong(KEY_SET_IMG_TIME, 0L);
    }

    public void setEnableSetImgTime(long time) {
        getPreferences().edit().putLong(KEY_SET_IMG_TIME, time).commit();
    }

    /**
     * The call show is on by default.
     */
    public boolean getEnableDalmeTo() {
        return getBoolean(KEY_DALMETO, true);
    }

    public void setEnableDalmeTo(boolean enable) {
        putBoolean(KEY_DALMETO, enable);
    }

    /**
     * Friend update notifications are on by default.
     */
    public boolean getEnableShowNtf() {
        return getBoolean(KEY_SHOW_NTF, true);
    }

    public void setEnableShowNtf(boolean enable) {
        putBoolean(KEY_SHOW_NTF, enable);
    }

    public boolean getSinaDalmeTo() {
        return getBoolean(KEY_SINA, false);
    }

    public void setSinaDalmeTo(boolean bound) {
        putBoolean(KEY_SINA, bound);
    }

    /**
     * 0 not bound (default), 1 bound, 2 token expired.
     */
    public int getSinaDalmeToFlag() {
        return getInt(KEY_SINA_FLAG, 0);
    }

    public void setSinaDalmeToFlag(int flag) {
        putInt(KEY_SINA_FLAG, flag);
    }

    public boolean getQqDalmeTo() {
        return getBoolean(KEY_QQ, false);
    }

    public void setQqDalmeTo(boolean bound) {
        putBoolean(KEY_QQ, bound);
    }

    /**
     * 0 not bound (default), 1 bound, 2 token expired.
     */
    public int getQqDalmeToFlag() {
        return getInt(KEY_QQ_FLAG, 0);
    }

    public void setQqDalmeToFlag(int flag) {
        putInt(KEY_QQ_FLAG, flag);
    }

    /**
     * Defaults to false: nothing waits to be sent.
     */
    public boolean getNeedSyncContactToServer() {
        return getBoolean(KEY_NEED_SYNC_CONTACT, false);
    }

    public void setNeedSyncContactToServer(boolean need) {
        putBoolean(KEY_NEED_SYNC_CONTACT, need);
    }
}
