/*
 * Builds JSON monitoring records about the device, the network and the session for two record
 * types: 2 for activation or login and 3 for logout. getMonitorInfo is the entry point and calls
 * the private getters. Each getter falls back to "unknown" or "0" when the context, a system
 * service or a value is missing. Static fields in NPMonitorConstant link the calls. A login record
 * sets CURRENT_START_TIME and, only if it is still empty, ACTIVE_TIME. A logout record reads
 * CURRENT_START_TIME to compute the session length, then resets it to zero, so a logout is
 * expected to follow a login.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorBaseInfo {
    /**
     * Reads "package_id" from the raw properties resource NPMonitorConstant.RESOURCE_ID. Returns
     * "unknown" for a null context, a missing or empty property, or any exception while opening or
     * parsing the resource.
     */
    private static String getPackageId(Context context) {
        String tempPackageId = "unknown";
        if (null != context) {
            InputStream in = null;
            try {
                Properties prop = new Properties();
                in = context.getResources().openRawResource(NPMonitorConstant.RESOURCE_ID);
                prop.load(in);
                tempPackageId = prop.getProperty("package_id");

                if (TextUtils.isEmpty(tempPackageId)) {
                    tempPackageId = "unknown";
                }
            } catch (Exception e_packageId) {
                e_packageId.printStackTrace();
            } finally {
                // The close sits in finally so the stream is released even when opening succeeded
                // but load or getProperty threw.
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e_close) {
                        e_close.printStackTrace();
                    }
                }
            }
        }
        return tempPackageId;
    }

    /**
     * Returns the telephony device identifier, or "unknown" when the context or the service is
     * null or the identifier is empty.
     */
    private static String getDeviceId(Context context) {
        String tempDeviceId = "unknown";
        if (null != context) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                tempDeviceId = telManager.getDeviceId();

                if (TextUtils.isEmpty(tempDeviceId)) {
                    tempDeviceId = "unknown";
                }
            }
        }
        return tempDeviceId;
    }

    private static String getDeviceType() {
        return android.os.Build.MODEL;
    }

    /**
     * Prefixes the release string with no separator, so release "9" gives "Android9".
     */
    private static String getOsVersion() {
        return "Android" + android.os.Build.VERSION.RELEASE;
    }

    private static String getDeviceBrand() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Joins the configured width and height with "*", so 720 and 1280 give "720*1280".
     */
    private static String getScreenResolution() {
        StringBuilder builder = new StringBuilder("");
        builder.append(String.valueOf(NPMonitorConstant.SCREEN_WIDTH)).append("*").append(NPMonitorConstant.SCREEN_HEIGHT);
        return builder.toString();
    }

    /**
     * Asks ConnectivityManager first and consults TelephonyManager only while the result is still
     * "0". Codes are "1" for EDGE and 2G, "2" for HSPA and 3G, "3" for LTE (connectivity path
     * only) and "4" for Wi-Fi. The result stays "0" when nothing matches or the context is null.
     */
    private static String getConnectType(Context context) {
        String connectType = String.valueOf(0);
        if (null != context) {
            connectType = getNetworkTypeByConnectivity(context, connectType);
            if (connectType.equals(String.valueOf(0))) {
                connectType = getConnectTypeByTelephony(context, connectType);
            }
        }

        // The result is cached in shared static state on every call, including "0".
        NPMonitorConstant.CONNECT_TYPE = connectType;
        return connectType;
    }

    private static String getNetworkTypeByConnectivity(Context context, String connectType) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != conMan) {
            NetworkInfo info = conMan.getActiveNetworkInfo();
            // Only an active network that is connected or connecting is examined; otherwise the
            // passed-in default comes back unchanged.
            if (null != info && info.isConnectedOrConnecting()) {
                int infoType = info.getType();
                switch (infoType) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectType = getConnectTypeWithoutWifi(context, info, connectType);
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    connectType = "4";
                    break;
                default:
                    break;
                }
            }
        }
        return connectType;
    }

    /**
     * The subtype name is upper-cased first, so "hspa" matches "HSPA". EDGE and HSPA must match
     * exactly, while LTE may appear anywhere in the name. Any other name returns the passed-in
     * value, so "UMTS" keeps "0" and sends the caller to the telephony fallback.
     */
    private static String getConnectTypeWithoutWifi(Context context, NetworkInfo info, String connectType) {
        String name = info.getSubtypeName().toUpperCase();
        if (name.equals("EDGE")) {
            connectType = "1";
        } else if (name.equals("HSPA")) {
            connectType = "2";
        } else if (name.contains("LTE")) {
            connectType = "3";
        }
        return connectType;
    }

    /**
     * Fallback mapping follows the group comments below. There is no LTE case here, and unknown or
     * unlisted types leave the passed-in value, so the caller still gets "0".
     */
    private static String getConnectTypeByTelephony(Context context, String connectType) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telMan) {
            int type = telMan.getNetworkType();

            switch (type) {
            // EDGE
            case TelephonyManager.NETWORK_TYPE_EDGE:
                connectType = "1";
                break;
            // 2G
            case TelephonyManager.NETWORK_TYPE_GPRS:
                connectType = "1";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                connectType = "1";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                connectType = "1";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                connectType = "1";
                break;
            // HSPA
            case TelephonyManager.NETWORK_TYPE_UMTS:
                connectType = "2";
                break;
            // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                connectType = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                connectType = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                connectType = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                connectType = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                connectType = "2";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                break;
            default:
                break;
            }
        }
        return connectType;
    }

    private static String getAreaInfo() {
        return NPMonitorConstant.AREA_INFO;
    }

    /**
     * Maps the default locale to a Chinese-language label. Chinese gets a label only for CN or TW,
     * so zh-HK gives "unknown", as does any language outside the list.
     */
    public static String getLanguageDesc() {
        String langDesc = "unknown";
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if (language.equals("zh")) {
            if (country.equals("CN")) {
                langDesc = "简体中文";
            } else if (country.equals("TW")) {
                langDesc = "繁体中文";
            }
        } else if (language.equals("en")) {
            langDesc = getLangDescForLangIsEng(country);
        } else if (language.equals("ja")) {
            langDesc = "日语";
        } else if (language.equals("ko")) {
            langDesc = "韩语";
        } else if (language.equals("de")) {
            langDesc = "德语";
        } else if (language.equals("fr")) {
            langDesc = "法语";
        } else if (language.equals("it")) {
            langDesc = "意大利语";
        }
        return langDesc;
    }

    /**
     * Any English-speaking country outside the five listed gets the generic English label rather
     * than "unknown".
     */
    private static String getLangDescForLangIsEng(String country) {
        String langDesc;
        if (country.equals("US")) {
            langDesc = "美国英语";
        } else if (country.equals("GB")) {
            langDesc = "英国英语";
        } else if (country.equals("CA")) {
            langDesc = "加拿大英语";
        } else if (country.equals("AU")) {
            langDesc = "澳大利亚英语";
        } else if (country.equals("NZ")) {
            langDesc = "新西兰英语";
        } else {
            langDesc = "英语";
        }
        return langDesc;
    }

    /**
     * Produces a 14-digit year-to-second stamp in 24-hour form, using the default time zone; a new
     * formatter is built per call.
     */
    public static String getLocalTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * Maps the SIM operator code to one of three provider labels, with three codes sharing the
     * first label. Empty or unlisted codes give "unknown".
     */
    private static String getNetProvider(Context context) {
        String netProvider = "unknown";
        if (null != context) {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telMan) {
                String operator = telMan.getSimOperator();
                if (!TextUtils.isEmpty(operator)) {
                    if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                        netProvider = "中国移动";
                    } else if (operator.equals("46001")) {
                        netProvider = "中国联通";
                    } else if (operator.equals("46003")) {
                        netProvider = "中国电信";
                    }
                }
            }
        }

        return netProvider;
    }

    /**
     * Computes whole seconds since CURRENT_START_TIME by integer division. A start of 1,000,000 ms
     * and an end of 1,125,500 ms give 125500 / 1000 = 125.
     */
    private static String getDurationTime() {
        long endTime = System.currentTimeMillis();
        long startTime = NPMonitorConstant.CURRENT_START_TIME;
        return String.valueOf((endTime - startTime) / 1000);
    }

    /**
     * Synchronized because both branches read and write static NPMonitorConstant fields. Any
     * monitorType other than 2 or 3 returns an empty object. A JSONException leaves only the keys
     * put before it.
     */
    public static synchronized JSONObject getMonitorInfo(int monitorType, Context context) {
        JSONObject monitorJson = new JSONObject();

        switch (monitorType) {
        // activation / login
        case 2:
            try {
                String packageId = getPackageId(context);
                String deviceId = getDeviceId(context);
                String deviceType = getDeviceType();
                String osVersion = getOsVersion();
                String deviceBrand = getDeviceBrand();
                String screenResolution = getScreenResolution();
                String netProvider = getNetProvider(context);
                String localLoginTs = MonitorBaseInfo.getLocalTime();
                // Set only once, so local_active_time keeps the first login stamp while
                // local_login_ts changes on each call.
                if (TextUtils.isEmpty(NPMonitorConstant.ACTIVE_TIME)) {
                    NPMonitorConstant.ACTIVE_TIME = localLoginTs;
                }

                // Marks the session start that a later logout record measures its duration from.
                NPMonitorConstant.CURRENT_START_TIME = System.currentTimeMillis();

                String areaInfo = getAreaInfo();
                String connectType = getConnectType(context);
                String language = getLanguageDesc();

                monitorJson.put("package_id", packageId);
                monitorJson.put("device_id", deviceId);
                monitorJson.put("device_type", deviceType);
                monitorJson.put("os_version", osVersion);
                monitorJson.put("device_brand", deviceBrand);
                monitorJson.put("screen_resolution", screenResolution);
                monitorJson.put("net_provider", netProvider);
                monitorJson.put("local_active_time", NPMonitorConstant.ACTIVE_TIME);

                monitorJson.put("area_info", areaInfo);
                monitorJson.put("connect_type", connectType);
                monitorJson.put("language", language);
                monitorJson.put("local_login_ts", localLoginTs);
            } catch (JSONException e_activity) {
                e_activity.printStackTrace();
            }
            break;

        // logout
        case 3:
            try {
                String packageId = getPackageId(context);
                String deviceId = getDeviceId(context);
                String localLogoutTs = getLocalTime();
                String duration = getDurationTime();

                // The reset must come after getDurationTime; reversing the two would measure the
                // duration from time zero.
                NPMonitorConstant.CURRENT_START_TIME = 0L;

                monitorJson.put("package_id", packageId);
                monitorJson.put("device_id", deviceId);
                monitorJson.put("local_logout_ts", localLogoutTs);
                if (TextUtils.isEmpty(duration)) {
                    duration = String.valueOf(1);
                }
                monitorJson.put("duration", duration);
            } catch (JSONException e_deactivity) {
                e_deactivity.printStackTrace();
            }
            break;
        }

        return monitorJson;
    }
}
