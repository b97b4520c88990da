package com.huawei.android.pushagent.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device, network and formatting helpers of the agent.
 */
public class CommFun {
    private static final String TAG = "PushLogS2306";

    /**
     * NET_TYPE_NONE (-1) without a connected network, NET_TYPE_WIFI (1) on Wi-Fi, else
     * NET_TYPE_MOBILE (0).
     */
    public static int getAvailableNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return PushConst.System.NET_TYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? PushConst.System.NET_TYPE_WIFI
                : PushConst.System.NET_TYPE_MOBILE;
    }

    /**
     * The ConnectivityManager type of the active network, -1 without one.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? -1 : info.getType();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The IMEI, or null when the device does not give it.
     */
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "cannot read the device id: " + e.toString());
            return null;
        }
    }

    /**
     * The SIM operator's MCC and MNC, for example "46000"; empty without a SIM.
     */
    public static String getMCCMNC(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    /**
     * The version code of the package hosting the agent, as an integer string.
     */
    public static String getVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "1";
        }
    }

    public static String byte2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static String getTimeString(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    /**
     * Reads a time written in PushConst.TimeFormat.FORMAT_TO_SSS back to ms; 0 when unreadable.
     */
    public static long getLongTime(String time) {
        try {
            return new SimpleDateFormat(PushConst.TimeFormat.FORMAT_TO_SSS).parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The file descriptor of a socket is not reachable from an app; -1.
     */
    public static int getSocketFd(Socket socket) {
        return -1;
    }

    /**
     * Asks the platform to treat a socket specially (KEEP_SOCKET); no platform here offers it, so
     * nothing is done and -1 comes back.
     */
    public static int ctrlSockets(int cmd, int fd) {
        return -1;
    }

    public static void deletePrefrence(Context context, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS).edit().clear().commit();
    }
}
