/*
 * Static helpers for the personal-profile screens. They read the user's avatar and cartoon
 * identifiers from the private "user.xml" preferences and decode the matching bitmap. They also
 * post an XML presence message to the IM update service, install, remove and detect a launcher
 * shortcut, decide whether a download may run on the current network, and make small string and
 * list checks. The shared state is the in-memory mIsUpdateShowType flag and the "shortCut"
 * preference flag, which createShortCut checks together with isShortCutExists so the install
 * broadcast is sent only while that flag is unset.
 */
package com.dalmeto.personal.util.common;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 个人util类
 * 
 */
public class ParsonalUtil {

    /** 日志记录器 */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ParsonalUtil.class);

    /** 可以下载 */
    public static final int DOWNLOAD = 0;

    /** 不可下载，需要处理 */
    public static final int DOWNLOAD_NEEDCHANGE = 1;

    /** 没网络 */
    public static final int DOWNLOAD_NONET = -1;

    /** 是否更新用户形象 */
    private static boolean mIsUpdateShowType = true;


    /**
     * 导入SHAREPREFERENCE文件名称，此文件防止重复创建桌面快捷方式。
     */
    private static final String SHARE_NAME = "shortCut";

    /**
     * 是否已经创建了快捷方式的key.
     */
    private static final String KEY_SHORTCUT = "haveShortCut";

    /**
     * Every member is static; the protected constructor keeps instances from being created outside
     * this package and its subclasses.
     */
    protected ParsonalUtil() {

    }

    /**
     * 判断是否为纯数字
     * 
     * @param str
     *            字符串
     * @return true,纯数字,false,不是纯数字
     */
    public static boolean isStringNumberOnly(String str) {
        // The pattern needs one or more digits and nothing else, so after trimming " 42 " gives
        // true, while "" and "12a" give false; a null argument throws NullPointerException at
        // trim.
        Pattern pattern = Pattern.compile("^\\d+$");
        Matcher matcher = pattern.matcher(str.trim());
        return matcher.matches();
    }

    /**
     * 判断list是否为空
     * 
     * @param list
     *            list
     * @return true，空，false,非空
     */

    public static boolean isListNull(List<?> list) {
        return (list == null || list.isEmpty());
    }

    /**
     * 判断字符串是否为空或只含空白。
     * 
     * @param str
     *            被判断的字符串
     * @return true,为空。false，非空
     */

    public static boolean isStringNull(String str) {
        if (str == null) {
            return true;
        }
        // trim strips leading and trailing characters up to the space character, so " \t " counts
        // as empty just like "".
        String result = str.trim();
        if (result.length() <= 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 从sd卡中取得头像的位图资源
     * 
     * @param context
     *            上下文对象
     * @param isCartoon
     *            是否是动画
     * @return 位图资源
     */

    public static Bitmap getBitmap(Context context, boolean isCartoon) {
        Bitmap bmp = null;
        // "user.xml" is the same preference file read by getCartoonBgBitmap, getBusinessIcon,
        // getCartoonIcon and getSignature.
        SharedPreferences share = context.getSharedPreferences("user.xml", Context.MODE_PRIVATE);
        if (isCartoon) {
            // A missing key yields "0", and both "0" and a blank code mean no cartoon is chosen,
            // so the bundled default drawable is used.
            String contentCode = share.getString("contentCode", "0");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding options shared by every branch below: no dithering, purgeable pixel memory,
            // and a 12 KB temporary buffer (12 * 1024 = 12288 bytes).
            options.inDither = false;
            options.inPurgeable = true;
            options.inTempStorage = new byte[12 * 1024];
            if (isStringNull(contentCode) || "0".equals(contentCode)) {
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_anim_0001, options);
            } else {
                // The path is the resource prefix, then the code, then "/common/first.lp"; for
                // code "A1" it is prefix + "A1/common/first.lp".
                String filePath = new StringBuilder(ConstantValue.RESOURCEPATHBEFORE).append(contentCode).append(
                        "/common/first.lp").toString();
                File file = new File(filePath);
                if (file.exists()) {
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        if (is != null) {
                            // BitmapFactory returns null when the file cannot be decoded, so bmp
                            // can stay null even though the file exists.
                            bmp = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
                        }
                    } catch (FileNotFoundException e) {
                        LOGGER.e("FileNotFoundException", e);
                    } catch (IOException e) {
                        LOGGER.e("IOException", e);
                    } finally {
                        // The stream is closed in finally whether decoding succeeded, failed or
                        // threw, and a failure to close is only logged.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                LOGGER.e("IOException", e);
                            }
                        }
                    }
                } else {
                    // A missing file falls back to the same default drawable as an unset code.
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_anim_0001, options);
                }
            }
        } else {
            // 使用contentid取得头像图片
            String contentId = share.getString("contentId", "");
            // The non-cartoon avatar is keyed by contentId, which defaults to "" here, unlike the
            // null default used in getBusinessIcon.
            bmp = BusinessResUtil.getTeleShow(contentId);
        }
        // The result may be null after a failed decode or a logged exception, so callers must
        // handle null.
        return bmp;
    }

    /**
     * 获取形象的背景图片
     * 
     * @param context
     *            上下文对象
     * @return Bitmap 位图资源
     */
    public static Bitmap getCartoonBgBitmap(Context context) {
        SharedPreferences share = context.getSharedPreferences("user.xml", Context.MODE_PRIVATE);
        // Reads the same contentCode key and "0" default as the cartoon branch of getBitmap.
        String contentcode = share.getString("contentCode", "0");
        LOGGER.i("contentcode==" + contentcode);
        Bitmap bitmap = CartoonResUtil.getBgPic(contentcode);
        LOGGER.i("bitmap==" + bitmap);
        return bitmap;
    }

    /**
     * 推送至im server
     * 
     * @param personalInfo
     *            personalInfo
     */
    public static void notifyImService(final PersonalInfo personalInfo) {
        // Builds one asynchronous POST request. The response is only logged and the success
        // callback does nothing, so the only visible outcome is the error toast shown on failure.
        String url = ServerUrl.UPDATE_SERVICE;
        RequestWrapper<String> rw = new RequestWrapper<String>();
        // 解析器
        Parser<String> p = new Parser<String>() {

            @Override
            public String parse(String result) {
                LOGGER.i("notifyImService.result:" + result);
                // The response body is not used by anything, so the parser only logs it and
                // returns null.
                return null;
            }
        };
        rw.mParser = p;
        rw.mUrl = url;
        rw.mClazz = HttpHelper.class;
        rw.mMethod = "POST";
        // HttpURLConnection包装器
        rw.mConnectionWraper = new HttpURLConnectionWraper() {

            @Override
            public void wrapConnection(HttpURLConnection conn) {
                // The body is raw UTF-8 XML bytes, sent with a generic binary content type.
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            }
        };
        // 参数包装器
        rw.mParamWraper = new ParamWraper() {

            @Override
            public void writeParam(OutputStream out) {
                String cartonId;
                // Show type "2" sends the cartoon id; any other value, including null, sends the
                // head picture URL in the same cartonid element.
                if ("2".equals(personalInfo.getmShowType())) {
                    cartonId = personalInfo.getmCartonID();
                } else {
                    cartonId = personalInfo.getmHeadPictureURL();
                }
                try {
                    // 构造xml报文
                    StringBuffer xml = new StringBuffer();
                    // The message has the form <presence
                    // from="userId@IM_DOMAIN/show"><tiantianhome><showtype>..</showtype><cartonid>..</cartonid></tiantianhome></presence>.
                    // Each value passes through escapeXml; a null cartonId comes back null and
                    // StringBuffer appends it as the text "null".
                    xml.append("<presence");
                    xml.append(" from=\"").append(escapeXml(String.valueOf(AppContext.getInstance().getLoginUserId()))).append(
                            "@" + ServerUrl.IM_DOMAIN).append("/").append("show").append("\"");
                    xml.append(">");
                    xml.append("<tiantianhome>");
                    xml.append("<showtype>").append(escapeXml(String.valueOf(personalInfo.getmShowType()))).append("</showtype>");
                    xml.append("<cartonid>").append(escapeXml(cartonId)).append("</cartonid>");
                    xml.append("</tiantianhome>");
                    xml.append("</presence>");
                    // 组装为bytes
                    byte[] b = xml.toString().getBytes("UTF-8");
                    LOGGER.i("notifyImService.person:" + xml.toString());
                    // Encoding and write errors are only logged; the request is still handed to
                    // HttpRequestUtil.
                    out.write(b);
                } catch (UnsupportedEncodingException e) {
                    LOGGER.e("UnsupportedEncodingException", e);
                } catch (IOException e) {
                    LOGGER.e("IOException", e);
                }
            }
        };
        // 回调函数
        AbstractCallback<String> callback = new AbstractCallback<String>() {

            @Override
            public void execute(String mValue) {
                return;
            }
        };
        callback.mListener = new AbstractCallback.FailureListener() {

            @Override
            public boolean executeFailure(Failure failer) {
                // On failure, a toast with the notify_im_error string is shown through the
                // application-wide context.
                AppContext.getInstance().showToast(
                        AppContext.getInstance().getApplication().getString(R.string.notify_im_error));
                return true;
            }
        };
        rw.mCallback = callback;
        // The request is queued and this method returns without waiting for it; the log line below
        // runs before any response.
        HttpRequestUtil.getInstance().sendRequest(rw);
        LOGGER.i("notifyImService.url = " + rw.mUrl);
    }

    /**
     * 方法 createShortCut 的 意図: 用来创建快捷方式。
     * 
     * @param context
     *            上下文
     */
    public static void createShortCut(Context context) {
        // 是否建立过快捷方式
        SharedPreferences share = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        // Two guards must both allow creation: the stored flag and a live query of the launcher's
        // favorites by title.
        boolean haveShortCut = share.getBoolean(KEY_SHORTCUT, false);
        LOGGER.i("PackageName:" + context.getPackageName() + "||getApplicationInfo().name:"
                + context.getApplicationInfo().name + "||getApplicationInfo().packageName"
                + context.getApplicationInfo().packageName + "||haveShortCut:" + haveShortCut
                + "||isShortCutExists(context):" + isShortCutExists(context));
        if (!haveShortCut && !isShortCutExists(context)) {
            // ApplicationInfo对象需要直接从context中获得。
            ApplicationInfo appInfo = context.getApplicationInfo();
            Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // The "duplicate" extra set to false asks the launcher not to add a second copy of the
            // shortcut.
            shortCutIntent.putExtra("duplicate", false);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.loadLabel(context.getPackageManager()));
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), appInfo.icon);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            // The shortcut targets LoginStartActivity with MAIN and LAUNCHER, the same target
            // deleteShortCut must match to remove it.
            ComponentName comp = new ComponentName(appInfo.packageName,
                    "com.dalmeto.account.login.ui.LoginStartActivity");
            Intent intent = new Intent().setComponent(comp);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            context.sendBroadcast(shortCutIntent);
            // 通知已经建立快捷方式
            SharedPreferences.Editor editor = share.edit();
            // Once set, this flag makes every later call return early; deleteShortCut never clears
            // it, so a deleted shortcut is not re-created here. commit writes the flag
            // synchronously.
            editor.putBoolean(KEY_SHORTCUT, true);
            editor.commit();
            // 释放bitmap
            bitmap.recycle();
        } else {
            return;
        }
    }

    /**
     * 删除快捷方式。
     * 
     * @param context
     *            上下文
     */
    public static void deleteShortCut(Context context) {
        // ApplicationInfo对象需要直接从context中获得。
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Removal works only if the name and target intent match those used in createShortCut, so
        // both must be changed together.
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.loadLabel(context.getPackageManager()));
        ComponentName comp = new ComponentName(appInfo.packageName, "com.dalmeto.account.login.ui.LoginStartActivity");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setComponent(comp).setAction(
                "android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"));
        context.sendBroadcast(intent);
    }

    /**
     * 判断快捷方式是否存在。 根据标题来判断。
     * 
     * @param context
     *            上下文
     * @return true,存在。false,不存在。
     */
    public static boolean isShortCutExists(Context context) {
        final ContentResolver cr = context.getContentResolver();
        Uri contentUri = null;
        // Below API 8 the query uses the launcher.settings authority, otherwise
        // launcher2.settings. The match is on the title column equal to the application label.
        if (Build.VERSION.SDK_INT < 8) {
            contentUri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        } else {
            contentUri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        }
        Cursor c = cr.query(contentUri, new String[] { "title", "iconResource" }, "title=?",
                new String[] { context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() }, null);

        // A null cursor, for example when no provider answers the URI, counts as not existing.
        boolean exists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return exists;
    }

    /**
     * 方法isNetworkCanDownload的意图：判断网络是否可以下载。
     * 
     * @param context
     *            上下文
     * @return 整数，通过常量运算。 DOWNLOAD,表示可以下载。 DOWNLOAD_NEEDCHANGE，表示需要修改。 DOWNLOAD_NONET,没有网络。
     */
    public static int isNetworkCanDownload(Context context) {
        // 返回值
        int result = DOWNLOAD;
        // 判断网络是否可用
        if (NetworkUtil.isnetWorkAvilable(context)) {
            // 有网络的情况下，判断wifi是否激活
            if (NetworkUtil.isWiFiActive(context)) {
                result = DOWNLOAD;
            } else {
                int enableMobileNet = AppConfig.getInstance().getEnableMobileNet();
                // 移动网络下，仅在允许使用移动网络时可下载
                if (1 == enableMobileNet) {
                    result = DOWNLOAD;
                } else {
                    result = DOWNLOAD_NEEDCHANGE;
                }
            }
        } else {
            result = DOWNLOAD_NONET;
            // Only the no-network case shows a toast; DOWNLOAD_NEEDCHANGE is returned silently and
            // left to the caller.
            Toast.makeText(context, context.getString(R.string.no_net), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * 方法getBusinessIcon的意图： 获取icon，如果为null，则返回空值.
     * 
     * @return 动画资源ID
     */
    public static String getBusinessIcon() {
        // 通过SharedPreferences存取资源ID
        SharedPreferences share = AppContext.getInstance().getApplication().getSharedPreferences("user.xml",
                Context.MODE_PRIVATE);
        // 资源ID
        String icon = share.getString("contentId", null);
        // Returns null when contentId was never stored, whereas getBitmap reads the same key with
        // a "" default.
        return icon;
    }

    /**
     * 方法getCartoonIcon的意图： 获取icon，如果为null，则返回空值.
     * 
     * @return 动画资源ID
     */
    public static String getCartoonIcon() {
        // 通过SharedPreferences存取资源ID
        SharedPreferences share = AppContext.getInstance().getApplication().getSharedPreferences("user.xml",
                Context.MODE_PRIVATE);
        // 资源ID
        String icon = share.getString("contentCode", null);
        // Returns null when unset, unlike the "0" default used for the same key in getBitmap and
        // getCartoonBgBitmap.
        return icon;

    }

    /**
     * 方法setUpdateShowType的意图： 设置用户形象的更新标示
     * 
     * @param isUpdateShowType
     *            更新标示
     */
    public static void setUpdateShowType(boolean isUpdateShowType) {
        // The flag lives only in memory; it starts as true when the class loads and is not
        // persisted.
        mIsUpdateShowType = isUpdateShowType;
    }

    /**
     * 方法getUpdateShowType的意图： 取得用户形象的更新标示
     * 
     * @return boolean 更新标示
     */
    public static boolean getUpdateShowType() {
        return mIsUpdateShowType;
    }

    /**
     * 转义XML中的特殊字符。
     * 
     * @param value
     *            原始值
     * @return 转义后的值，null时返回null
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the ampersands added by the later replacements are not escaped
        // again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * 方法getSignature的意图：获取签名档.
     * 
     * @return 签名档
     */
    public static String getSignature() {
        // 通过SharedPreferences存取签名档
        SharedPreferences share = AppContext.getInstance().getApplication().getSharedPreferences("user.xml",
                Context.MODE_PRIVATE);

        // 签名档
        String notes = share.getString("notes", "");
        // The signature defaults to "" when it has never been stored.
        return notes;
    }

}
