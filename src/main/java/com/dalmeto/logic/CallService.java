/*
 * Decides what picture or content code to show for a call party and gathers that party's base
 * data. getCallerShow picks a source string by style: the business path, the cartoon path, or any
 * other value. It checks on disk that the resource exists; if not, it falls back to the user's own
 * show through getMyShow, which returns a default ShowInfo when that is missing too.
 * getCallerShowByUrl then turns the chosen string into a bitmap or a content code based on its
 * shape. getCallerBaseInfo and isFriend read the local friend store, and isFriend shares a
 * lock-guarded counter with a background thread so that only the newest contact lookup writes the
 * app-wide contact flag.
 */
package com.dalmeto.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalmeto.R;
import com.dalmeto.call.DownloadCallResourceService;
import com.dalmeto.call.compy.CompyResUtil;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.mgr.resvalidate.BusinessImageValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonTeleshowValidate;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.PhoneNumAreaOffLine;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;

public class CallService {
    
    private static final DalmeToLogger logger = DalmeToLoggerFactory
            .getDalmeToLogger(CallService.class);

    /**
     * Guards sContactLookupSeq and every write of the AppContext contact flag made in isFriend, so
     * that bumping the counter and setting the flag happen as one step.
     */
    private static final Object sContactLock = new Object();
    /**
     * Bumped on every isFriend call. A background lookup writes its result only if the value it
     * captured still matches, so a lookup that finishes late is dropped. Example: call A captures
     * 1, call B captures 2, then A finishes; 1 != 2, so A's result is ignored and only B's lookup
     * can set the flag.
     */
    private static int sContactLookupSeq = 0;
    
    /**
     * Result of the show lookup. showType says which field carries data: CODE sets only
     * contentCode, BITMAP sets only bitmap, and DEFAULT leaves both null.
     */
    public static class ShowInfo {
        public static final int SHOW_INFO_TYPE_CODE = 0;
        public static final int SHOW_INFO_TYPE_BITMAP = 1;
        public static final int SHOW_INFO_TYPE_DEFAULT = 2;

        public int showType;
        public Bitmap bitmap;
        public String contentCode;

        public ShowInfo(int mShowType, Bitmap mBitmap, String mContentCode) {
            showType = mShowType;
            bitmap = mBitmap;
            contentCode = mContentCode;
        }

    }

    /**
     * 
     * <pre>
     * 描述:获取呼叫显示信息
     * 
     * @param style
     * @param phoneNumber
     * @param friend 
     * </pre>
     */
    public static ShowInfo getCallerShow(int style, String phoneNumber,
            Friend friend) {

        logger.w("getCallerShow() style = " + style + ", phoneNum = "
                + phoneNumber);

        ShowInfo showInfo = null;

        // A null number yields null rather than a DEFAULT ShowInfo, so callers of getCallerShow
        // must handle a null result.
        if (phoneNumber == null) {

            showInfo = null;

        } else if (style == 1) {

            // Business style: a content code registered for the number takes precedence over the
            // friend's stored show URL. When there is no such code, friend is dereferenced, so it
            // must not be null on this path.
            String phoneShowURL = CompyResUtil.getInstance()
                    .getCompyContentCode(phoneNumber);

            if (phoneShowURL == null) {
                logger.w(phoneNumber + " is not compyNumber!");
                phoneShowURL = friend.getPhoneShowURL();
            }

            logger.w("getCallerShow() business showIndex = " + phoneShowURL);

            // An empty string, or a source whose file or validated resource is absent, drops to
            // the user's own show rather than the default.
            if (phoneShowURL == null || "".equals(phoneShowURL)
                    || !isShowExist(phoneShowURL)) {

                logger.w("getCallerShow() business unknown");
                showInfo = getMyShow();

            } else {

                logger.w("getCallerShow() getCallerShowByUrl:" + phoneShowURL);
                showInfo = getCallerShowByUrl(phoneShowURL);
            }

        } else if (style == 0) {

            // Cartoon style reads only the friend's content code, so friend must be non-null here
            // as well.
            String contentCode = friend.getContentCode();
            logger.w("getCallerShow() cartoon showContentCode = "
                    + contentCode);

            // A code that is blank after trimming counts as empty, as does one whose telshow
            // folder is incomplete on disk.
            if (contentCode == null || "".equals(contentCode.trim())
                    || !isShowCartoonExist(contentCode)) {

                logger.w("getCallerShow() cartoon unknown");
                showInfo = getMyShow();

            } else {

                logger.w("getCallerShow() getCallerShowByUrl:" + contentCode);
                showInfo = getCallerShowByUrl(contentCode);
            }

        } else {

            // Any style other than 0 or 1 uses the user's own show directly.
            logger.w("getCallerShow() unknown");
            showInfo = getMyShow();

        }

        return showInfo;
    }

    /**
     * 
     * <pre>
     * 描述:根据卡通资源名称检查是否存在动漫电话秀资源
     * </pre>
     * 
     * @param showContentCode
     * @return
     */
    private static boolean isShowCartoonExist(String showContentCode) {

        boolean isExist = false;
        logger.w("isShowCartoonExist() showContentCode = " + showContentCode);

        if (showContentCode == null || showContentCode.trim().length() <= 0) {

            // 资源名称为空，即不存在
            logger.w("isShowCartoonExist() not exist");

        } else {

            // The resource folder is RESOURCE_PATH + code + "/telshow/". For code "c1", the checks
            // are for .../c1/telshow/, .../c1/telshow/telshow.xml and .../c1/telshow/image.
            String fileDirPath = UIHelper.RESOURCE_PATH + showContentCode
                    + "/telshow/";
            String manifestFilePath = fileDirPath + "telshow.xml";
            String imageDir = fileDirPath + "image";

            File fileDir = new File(fileDirPath);
            File manifestFile = new File(manifestFilePath);
            File imageDirFile = new File(imageDir);

            // All three paths must exist. Only existence is tested, so a file named image passes
            // as well as a folder.
            if (fileDir.exists() && manifestFile.exists()
                    && imageDirFile.exists()) {

                // 各文件均存在
                isExist = true;
                logger.w("isShowCartoonExist() exist");

            } else {

                // 有文件不存在，即不存在
                logger.w("isShowCartoonExist() not exist");

            }

        }

        return isExist;
    }

    /**
     * Never returns null. A stored friend gets its area refreshed, and an unknown number gets a
     * placeholder Friend with the number, area and business style -1.
     */
    public static Friend getCallerBaseInfo(String number) {

        logger.w("getCallerBaseInfo() phoneNumber = " + number);

        FriendProviderOperation frop = new FriendProviderOperation(
                AppContext.getInstance().getApplication());
        // 查数据
        Friend friend = frop.query(number, true);

        // The area is looked up for both branches, so it replaces whatever area a stored record
        // carried.
        String areaForNum = getAreaForPhoneNum(number);

        logger.w("getCallerBaseInfo() phoneArea : " + areaForNum
                + ", friend = " + friend);

        if (friend != null) {

            logger.w("getCallerBaseInfo() isBusinessStyle = "
                    + friend.isBusinessStyle());

            friend.setmPhoneArea(areaForNum);

        } else {

            friend = new Friend();

            // 查询完全没数据的情况，临时填充电话通讯对象数据
            friend.setPhoneNumber(number);

            friend.setmPhoneArea(areaForNum);

            friend.setBusinessStyle(-1);

        }

        return friend;
    }

    /**
     * Returns true only for a stored friend whose isNetFriend is 1. Otherwise it returns false at
     * once, and the app-wide contact flag is settled later by the background system-contact check,
     * so the return value does not reflect system contacts.
     */
    public static boolean isFriend(final String phoneNumber) {

        logger.w("isFriend() phoneNumber = " + phoneNumber);

        FriendProviderOperation frop = new FriendProviderOperation(
                AppContext.getInstance().getApplication());
        // 通过本地查询电话号码
        Friend memFriend = frop.query(phoneNumber, true);

        if (memFriend != null && memFriend.getIsNetFriend() == 1) {

            // Bumping the counter here as well invalidates any pending background lookup, so it
            // cannot overwrite this true with a stale result.
            synchronized (sContactLock) {
                ++sContactLookupSeq;
                AppContext.getInstance().setisContact(true);
            }
            logger.w("isFriend() true");
            return true;

        } else {

            // 不是网络好友时，开线程查询是否为系统联系人，然后更新
            final int seq;
            synchronized (sContactLock) {
                // The counter is captured and the flag is cleared under the same lock, so no older
                // thread can write between these two steps.
                seq = ++sContactLookupSeq;
                AppContext.getInstance().setisContact(false);
            }

            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean isFriend = SyncContactAndFriendLogic
                            .isSystemContact(phoneNumber);
                    synchronized (sContactLock) {
                        // Only the newest lookup may write; see sContactLookupSeq.
                        if (seq == sContactLookupSeq) {
                            AppContext.getInstance().setisContact(isFriend);
                        }
                    }
                }
            }).start();

            logger.w("isFriend() false");
            return false;
        }

    }

    /**
     * Resolves the area offline and replaces a null or blank result with the localized
     * unknown-area string, so the result is always displayable text.
     */
    private static String getAreaForPhoneNum(String phoneNumber) {

        logger.w("getAreaForPhoneNum() phoneNumber = " + phoneNumber);

        Context mContext = AppContext.getInstance().getApplication();

        String areaForNum = PhoneNumAreaOffLine.getInstance(mContext)
                .getAreaForPhoneNum(phoneNumber);

        if (areaForNum == null || areaForNum.trim().length() == 0) {

            areaForNum = mContext.getResources().getString(
                    R.string.unkown_num_area);

        }

        logger.w("getAreaForPhoneNum() area = " + areaForNum);

        return areaForNum;
    }

    /**
     * Branches on the cartoon-style setting. The cartoon path validates with the telshow folder
     * check and the business path with isShowExist. Because getCallerShowByUrl returns non-null
     * for non-null input, this method never returns null.
     */
    private static ShowInfo getMyShow() {

        if (AppConfig.getInstance().getEnableCartoonStyle()) {

            String phoneShowURL = ParsonalUtil.getCartoonIcon();

            if (phoneShowURL != null && isShowCartoonExist(phoneShowURL)) {

                logger.w("getMyShow() cartoon getCallerShowByUrl() = "
                        + phoneShowURL);
                return getCallerShowByUrl(phoneShowURL);
            }

        } else {

            String phoneShowURL = ParsonalUtil.getBusinessIcon();

            if (phoneShowURL != null && isShowExist(phoneShowURL)) {

                logger.w("getMyShow() business getCallerShowByUrl() = "
                        + phoneShowURL);
                return getCallerShowByUrl(phoneShowURL);
            }

        }

        logger.w("getMyShow() SHOW_INFO_TYPE_DEFAULT");
        return new ShowInfo(ShowInfo.SHOW_INFO_TYPE_DEFAULT, null, null);

    }

    /**
     * Classifies the string by shape, and the order of the tests matters: a string with "fileUrl="
     * is a downloaded tele show even if it also contains "/", a string with "/" is a local file
     * path, and anything else is passed on as a bare content code. Null input gives null.
     */
    private static ShowInfo getCallerShowByUrl(String phoneShowUrl) {

        logger.w("getCallerShowByUrl() phoneShowUrl = " + phoneShowUrl);

        ShowInfo showInfo = null;

        if (phoneShowUrl != null) {

            if (phoneShowUrl.contains("fileUrl=")) {

                logger.w("getCallerShowByUrl() telshow");

                showInfo = new ShowInfo(ShowInfo.SHOW_INFO_TYPE_BITMAP,
                        BusinessResUtil.getTeleShow(phoneShowUrl), null);

            } else if (phoneShowUrl.contains("/")) {

                logger.w("getCallerShowByUrl() local");

                showInfo = new ShowInfo(ShowInfo.SHOW_INFO_TYPE_BITMAP,
                        CartoonResUtil.getBitmap(phoneShowUrl), null);

            } else {

                logger.w("getCallerShowByUrl() contentcode");

                showInfo = new ShowInfo(ShowInfo.SHOW_INFO_TYPE_CODE, null,
                        phoneShowUrl);
            }

        }

        return showInfo;
    }

    /**
     * 判断资源是否存在
     * 
     * @param phoneShowUrl
     *            资源路径
     * @return
     */
    private static boolean isShowExist(String phoneShowUrl) {

        // Follows the same three-way shape test as getCallerShowByUrl, so a string judged to exist
        // here is loaded the same way there.
        logger.w("isShowExist() phoneShowUrl = " + phoneShowUrl);

        boolean bExist = false;

        if (phoneShowUrl == null) {

            logger.w("isShowExist() phoneShowUrl is null");

        } else if (phoneShowUrl.contains("fileUrl=")) {

            // The file name is the text after the last '='. For example, "x?fileUrl=a.jpg" gives
            // "a.jpg", which is looked up under the tele show storage path.
            String fileName = phoneShowUrl.substring(
                    phoneShowUrl.lastIndexOf("=") + 1, phoneShowUrl.length());
            String newURL = SystemStorage.getTeleShowPath() + fileName;

            File file = new File(newURL);

            bExist = file.exists();

            logger.w("isShowExist() telshow bExist = " + bExist);

        } else if (phoneShowUrl.contains("/")) {

            File file = new File(phoneShowUrl);

            bExist = file.exists();

            logger.w("isShowExist() local bExist = " + bExist);

        } else {

            // A bare content code is checked as a business image first. The cartoon tele show
            // validator runs only when that check fails, and either one passing is enough.
            BusinessImageValidate businessImageValidate = new BusinessImageValidate(
                    phoneShowUrl);
            boolean businessImageExist = businessImageValidate.validate();

            // 业务资源不存在时才校验卡通电话秀资源
            boolean cartoonTeleshowExist = false;
            if (!businessImageExist) {
                CartoonTeleshowValidate cartoonTeleshowValidate = new CartoonTeleshowValidate(
                        phoneShowUrl);
                cartoonTeleshowExist = cartoonTeleshowValidate.validate();
            }

            if (businessImageExist == true || cartoonTeleshowExist == true) {

                bExist = true;

            } else {

                bExist = false;

            }

            logger.w("isShowExist() code bExist = " + bExist);
        }

        return bExist;
    }

    /**
     * 下载呼叫资源服务
     * 
     * @param context
     * @param phoneNumberTemp
     *            对方电话号码
     */
    public static void downLoadResource(Context context, String phoneNumberTemp) {

        logger.w("downLoadResource() number = " + phoneNumberTemp);

        // Only the number reaches the service, as the "phonenumber" extra; the friend record built
        // here is not passed along.
        Friend friend = getCallerBaseInfo(phoneNumberTemp);

        if (friend == null) {

            logger.e("downLoadResource() friend is null");

        } else {

            Intent downLoadIntent = new Intent(context,
                    DownloadCallResourceService.class);
            downLoadIntent.putExtra("phonenumber", phoneNumberTemp);
            // The intent carries FLAG_ACTIVITY_NEW_TASK before it is handed to startService with
            // the caller's context.
            downLoadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(downLoadIntent);

        }
    }

}
