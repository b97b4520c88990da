/*
 * Groups input checks, frame-list builders, scaled image decoding and device identifiers for the
 * animation screens. The list builders join a resource folder, "image/" and a frame name with
 * ".lp" and return frames in play order; some also read each file's header and drop unreadable
 * ones, while the "Tel" builders only test that the file exists. The two decoders shrink large
 * images with a sample factor derived from a 960 by 540 target before decoding, using
 * TelShowUtil.BUFFER as scratch size. The validators are instance methods reached through
 * getInstance(); everything else is static.
 */
package com.dalmeto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.huawei.termcloud.uniaccount.crypt.CryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UIHelper {

    /**
     * Created on the first getInstance() call and returned on every later one; the private
     * constructor keeps other classes from creating their own.
     */
    private static UIHelper mUIHelper = null;
    public static final int MAX = 1024;
    /**
     * Intervals in milliseconds; these fields are public and not final, so any class can change
     * them at run time and every reader sees the new value.
     */
    public static int ANIM_SPACE_TIME = 65; // 图片刷新间隔:65ms
    public static int ANIM_BUNINESS_SPACE_TIME = 300; // 图片刷新间隔:300ms
    public static int SPACE_TIME = 300;
    
    private UIHelper() {

    }

    /**
     * @desc 返回UIHelper的实例
     * 
     * @return
     */
    public static UIHelper getInstance() {
        if (mUIHelper == null) {
            mUIHelper = new UIHelper();
        }
        return mUIHelper;
    }

    /**
     * 
     * Description: 效验输入的手机是否合法
     * 
     * @param phoneNumber
     * @return
     */
    public boolean phoneNumberMatcher(String phoneNumber) {
        boolean flag = false;
        // Anchored by ^ and $, so find() must cover the whole input: an optional "+86", then "1"
        // and exactly ten more digits. Eleven digits not starting with 1 fail. A null argument
        // makes Pattern.matcher throw NullPointerException.
        String pattern = "^(\\+86)?1\\d{10}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(phoneNumber);
        flag = m.find();

        return flag;
    }

    /**
     * 
     * Description: 效验输入的验证码是否合法
     * 
     * @param inputMessage
     * @return
     */
    public boolean VerifyCodeMatcher(String inputMessage) {
        boolean flag = false;
        // Only exactly four digits pass: "1234" matches, while "123" and "12345" do not.
        String pattern = "^\\d{4}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(inputMessage);
        flag = m.find();

        return flag;
    }

    /**
     * 基本动画(移入动画/退出动画/FLUSH动画/点击动画/闹铃动画/摇晃动画/业务动画的执行顺序/震动):N
     */
    public static final int DEFAULT_ANIM = 0x0;
    public static final int INCOMING_ANIM = 0x1;
    public static final int OUTGOING_ANIM = 0x2;
    public static final int TIME_ANIM = 0x3;
    public static final int TIME_ANIM_DELAYED = 0x4;
    public static final int TOUCH_ANIM = 0x4;
    public static final int BUTTON_ANIM = 0x5;
    public static final int SHAKE_ANIM = 0x6;
    public static final int DOWN_ANIM = 0x7;
    public static final int VIBRATE = 0x8;

    public static final int PRIORITY_ONE = 0x1;

    public static final int PRIORITY_FIVE = 0x5;

    public static final int PRIORITY_SIX = 0x6;

    /**
     * Read once, when UIHelper is first loaded; a later change of the storage root is not seen
     * through this field.
     */
    public static final String RESOURCE_PATH = SystemStorage.getResourceRootPath();
    

    /**
     * 
     * Description: 获取展示包的首帧、业务动画、首帧的pNG帧序
     * 
     * @param resourcePath设备上资源的路径
     * @param action业务动画所在的文件夹名
     * @param editBtnLocusList业务参数图片帧
     * @return
     */
    public static ArrayList<String> getPngPathList(String resourcePath, String action, ArrayList<String> editBtnLocusList) {

        ArrayList<String> totalPngPathList = new ArrayList<String>();

        // 入场动画
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        // resourcePath must end with a separator. The first frame comes from "common/", while
        // business frames come from resourcePath + action + "/image/": "/res/", "pay" and frame
        // "f1" give "/res/pay/image/f1.lp".
        String tempPath = resourcePath + "common/first.lp";
        File firFile = new File(tempPath);
        if (null != firFile && firFile.exists()) {
            BitmapFactory.decodeFile(tempPath, op);
            // outHeight of -1 marks a header the decoder could not read, and such a frame is
            // skipped.
            if (-1 != op.outHeight) {
                totalPngPathList.add(tempPath);
            }
        }
        // 业务动画
        if (null != editBtnLocusList) {
            int btnLen = editBtnLocusList.size();
            for (int i = 0; i < btnLen; i++) {
                tempPath = resourcePath + action + "/" + "image/" + editBtnLocusList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }

                BitmapFactory.decodeFile(tempPath, op);
                if (-1 == op.outHeight) {
                    continue;
                }

                totalPngPathList.add(tempPath);
            }
        }
        // 退场动画

        tempPath = resourcePath + "common/first.lp";
        // The same first frame is appended again after the business frames, so the list starts and
        // ends on it and holds it twice when it exists.
        firFile = new File(tempPath);

        if (null != firFile && firFile.exists()) {
            BitmapFactory.decodeFile(tempPath, op);
            if (-1 != op.outHeight) {
                totalPngPathList.add(tempPath);
            }
        }

        return totalPngPathList;
    }

    /**
     * 获取展示包的入场、BTN、退场动画的pNG帧序，只校验文件是否存在
     */
    public static ArrayList<String> getTelPngPathListTel(String telPath, String enterPng, String exitPng, ArrayList<String> btnPngList) {
        // Same order as TelShowUtil.getTelPngPathList (entry, buttons, exit), but a file is kept
        // as soon as it exists. An unreadable image is still listed, and decoding it later yields
        // null.
        ArrayList<String> totalPngList = new ArrayList<String>();

        // 入场动画
        if (enterPng != null) {
            String tempPath = telPath + "image/" + enterPng + ".lp";
            File fir_File = new File(tempPath);

            if (fir_File.exists()) {
                totalPngList.add(tempPath);
            }
        }

        // BTN动画
        if (null != btnPngList) {
            int btnLen = btnPngList.size();
            for (int i = 0; i < btnLen; i++) {
                String tempPath = telPath + "image/" + btnPngList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }
                totalPngList.add(tempPath);
            }
        }

        // 退场动画
        if (exitPng != null) {
            String tempPath = telPath + "image/" + exitPng + ".lp";
            File fir_File = new File(tempPath);
            if (fir_File.exists()) {
                totalPngList.add(tempPath);
            }
        }

        return totalPngList;
    }

    /**
     * 
     * Description: 获取业务动画的pNG帧序
     * 
     * @param businessPngPath业务动画帧序各个PNG所在的图片文件夹
     * @param editBtnLocusList业务参数图片帧
     * @return
     */
    public static ArrayList<String> getBusinessPngPathList(String businessPngPath, ArrayList<String> editBtnLocusList) {

        // 业务动画
        ArrayList<String> businessPngPathList = new ArrayList<String>();
        String tempPath = null;

        // 业务帧动画
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Header-only decode that reads no pixels; the Options object is shared across the loop,
        // and each call rewrites outHeight for the current file.
        op.inJustDecodeBounds = true;

        if (null != editBtnLocusList) {
            int btnLen = editBtnLocusList.size();
            for (int i = 0; i < btnLen; i++) {
                tempPath = businessPngPath + "image/" + editBtnLocusList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }

                BitmapFactory.decodeFile(tempPath, op);
                if (-1 == op.outHeight) {
                    continue;
                }

                businessPngPathList.add(tempPath);
            }
        }

        return businessPngPathList;
    }

    /**
     * 
     * Description: 获取展示包的业务动画的pNG帧序
     * 
     * @param businessPngPath
     *            业务动画帧序各个PNG所在的图片文件夹
     * @param editBtnLocusList
     *            业务参数图片帧
     * @return
     */
    public static ArrayList<String> getBusinessPngPathListTel(String businessPngPath, ArrayList<String> editBtnLocusList) {

        // 业务动画
        ArrayList<String> businessPngPathList = new ArrayList<String>();
        String tempPath = null;

        // Existence is the only check; no decoder runs, so this is cheaper than
        // getBusinessPngPathList.
        if (null != editBtnLocusList) {
            int btnLen = editBtnLocusList.size();
            for (int i = 0; i < btnLen; i++) {
                tempPath = businessPngPath + "image/" + editBtnLocusList.get(i) + ".lp";
                File btnFile = new File(tempPath);
                if (null == btnFile || !btnFile.exists()) {
                    continue;
                }

                businessPngPathList.add(tempPath);
            }
        }

        return businessPngPathList;
    }

    /**
     * 
     * Description: 按比例解码图片,返回解码后的bitmap
     * 
     */
    public static Bitmap getMatchBitmap(String imgPath) {
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            options.inJustDecodeBounds = false;

            // 处理手机分辨率与图片分辨率不匹配
            int scale = options.outHeight >= options.outWidth ? options.outHeight / 960 : options.outWidth / 540;
            // The larger side picks the divisor. Portrait 1080 wide by 1920 high gives 1920/960 =
            // 2, and landscape 1920 by 1080 gives 1920/540 = 3. A 600x800 image gives 0 and is
            // clamped to 1, so it is not shrunk. If the header read failed, both sizes are -1,
            // giving 0 and again 1.
            scale = scale < 1 ? 1 : scale;
            // With inSampleSize n the decoder keeps every nth pixel in each direction; the
            // platform rounds other values down to a power of two, so 3 acts as 2, halving width
            // and height and quartering memory.
            options.inSampleSize = scale;

            options.inDither = false;
            options.inTempStorage = new byte[TelShowUtil.BUFFER];
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }
            // Out of memory ends up as null, which callers cannot tell apart from a blank path or
            // a missing file.
            System.gc();
            bitmap = null;
        }

        return bitmap;
    }
    /**
     * 
     * Description: 按比例解码图片,返回解码后的bitmap
     * 
     */
    public static Bitmap getMatchBitmapTel(String imgPath) {
        if (null == imgPath || "".equals(imgPath)) {
            return null;
        }

        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 获取将要处理的图片的属性
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;// 加载图片宽高
            BitmapFactory.decodeFile(imgPath, options);// 获取图片的属 性

            options.inJustDecodeBounds = false;

            // 处理手机分辨率与图片分辨率不匹配
            int scale = options.outHeight >= options.outWidth ? options.outHeight / 960 : options.outWidth / 540;
            // Same sampling as getMatchBitmap plus RGB_565 at 2 bytes per pixel: the 1080x1920
            // portrait sampled by 2 becomes 540x960, about 1 MB, against about 8.3 MB at full size
            // in ARGB_8888.
            scale = scale < 1 ? 1 : scale;
            options.inSampleSize = scale;

            // 16bit、4byte、首选、淘汰策略、
            options.inTempStorage = new byte[TelShowUtil.BUFFER];
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {// OOM异常的处理

            // 回收资源
            if (null != bitmap) {
                bitmap.recycle();
            }
            System.gc();
            bitmap = null;
        }

        return bitmap;
    }
  

    /**
     * Description: 获得手机的MHID号,以替代IMEI
     * */
    public static String getMhid() {
    	
    	AppContext.getInstance().getApplication();
    	// The application context from AppContext is needed to reach WifiManager. The id comes
    	// from the MAC address that WifiInfo reports, so it stays the same across calls while that
    	// address does.
    	WifiManager wifi = (WifiManager) AppContext.getInstance().getApplication().getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifinfo = wifi.getConnectionInfo();
        String mac = wifinfo.getMacAddress();
    	String secret_key = "SECRET_KEY_PLACEHOLDER";//密钥
    	
    	// Returns the MD5 hex digest, via CryptUtil, of the MAC address, a colon and the fixed
    	// key; equal inputs always yield the same id.
    	return CryptUtil.getMD5HexString(mac+":"+secret_key);
    	
    }
    
    /**
     * 
     * Description: UUID作为立即预定的帧序排序凭据
     * 
     * @return 返回一个唯一标识符
     */
    public static String getUuid() {
    	// UUID.randomUUID() gives a random type-4 UUID as 36 characters with hyphens, and a new
    	// value on each call.
    	return UUID.randomUUID().toString();
    }
  

}
