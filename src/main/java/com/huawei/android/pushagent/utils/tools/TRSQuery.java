/*
 * Asks a remote server over HTTPS for connection information and returns the parsed first line of
 * its reply. queryTrs checks for a network, builds the request URL with buildUpSSLTRSUrl and
 * announces it by broadcast. It then runs up to two rounds, and each round tries getConnection
 * first through the system proxy and then directly. The first non-null response line becomes a
 * TRSRetInfo; if no round yields one, null is returned. getConnection installs a new TLS socket
 * factory as the process-wide default on every call, so every HttpsURLConnection created
 * afterwards uses it.
 */
package com.huawei.android.pushagent.utils.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.android.pushagent.datatype.TRSRetInfo;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TRSQuery {
    final static String AMPERSAND = "&";
    final static String BELONG_ID = "BelongId";
    final static String CONNECT_MODE = "https://";
    public static final String DEFAULT_TRS_ADDR = "push.hicloud.com";
    final static String EQUAL = "=";
    final static String IMEI = "IMEI";
    final static String MCC_MNC = "MCCMNC";
    final static String SERVER_INNER_URL = "/TRSServer/TRSRequest?";
    final static String TAG = "PushLogS2306";
    final static String TRS_CHANNEL = "channel";
    final static String TRS_MODE = "mode";
    final static String VERSION_NAME = "version";

    /**
     * Blocks the calling thread: in the worst case it makes two rounds of two connection attempts,
     * each with a 30 s connect timeout and a 20 s read timeout, plus a 2 s sleep after each failed
     * round.
     */
    public static TRSRetInfo queryTrs(Context context, String belongId) {
        int networkType = CommFun.getAvailableNetwork(context);
        TRSRetInfo trsRetInfo = null;
        // -1 from getAvailableNetwork is taken as no network; returning here skips both the URL
        // build and the broadcast.
        if (-1 == networkType) {
            Log.d("PushLogS2306", "in queryTRS no network");
            return null;
        }
        String url = buildUpSSLTRSUrl(context, belongId);
        // A null URL means no device ID was available, and no request is made.
        if (url == null) {
            return null;
        }
        // The broadcast goes out before any connection attempt, so receivers get the URL even when
        // the query then fails; setPackage limits delivery to this app's own package.
        context.sendBroadcast(new Intent("com.huawei.android.push.intent.trs.querying").putExtra("trs_url", url).setPackage(context.getPackageName()));
        int tryQueryTimes = 0;
        while (true) {
            // Round limit: after the second failed round and its sleep, trsRetInfo is still null,
            // so null is returned.
            if (tryQueryTimes >= 2) {
                return trsRetInfo;
            }
            tryQueryTimes++;
            HttpsURLConnection conn = null;
            BufferedReader in = null;
            try {
                // the first attempt may go through the proxy, the second one connects directly
                int i = 0;
                while (i < 2) {
                    try {
                        Log.d("PushLogS2306", "the " + (i + 1) + " time to connect TRS");
                        // i % 2 == 0 is true only for i = 0, so attempt 1 may use the proxy and
                        // attempt 2 always opens directly; a successful connect breaks out early.
                        conn = getConnection(context, url, i % 2 == 0);
                        Log.d("PushLogS2306", "get connection success.");
                        conn.connect();
                        Log.d("PushLogS2306", "call conn.connect() success");
                        break;
                    } catch (IOException e) {
                        Log.e("PushLogS2306", "connect to TRS cause IOException:" + e.toString());
                    } catch (Exception e2) {
                        Log.e("PushLogS2306", "connect to TRS cause Exception:" + e2.toString());
                    }
                    i++;
                }
                // Also reached when both attempts failed; the read below may then throw, and the
                // outer catch counts the round as failed.
                Log.d("PushLogS2306", "queryTrs connect() success");
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String response = in.readLine();
                // Only the first line of the reply is read; a null line, from an empty body, leads
                // on to the sleep and the next round.
                if (response != null) {
                    Log.d("PushLogS2306", "response:" + response);
                    trsRetInfo = new TRSRetInfo(response);
                    return trsRetInfo;
                }
                Log.d("PushLogS2306", "response is null");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Runs after every failed round, including the last one, before the round check
            // returns.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("PushLogS2306", "get IP/PORT failed, retry again.");
        }
    }

    /**
     * Returns null when no device ID is available. The host comes from the cloudpush_trsIp setting
     * and falls back to DEFAULT_TRS_ADDR when that setting is empty or the lookup throws.
     */
    private static String buildUpSSLTRSUrl(Context context, String belongId) {
        String mcc = CommFun.getMCCMNC(context);
        String imei = CommFun.getDeviceId(context);
        if (imei == null) {
            return null;
        }
        String version = CommFun.getVersion(context);
        String ip = DEFAULT_TRS_ADDR;
        try {
            ip = (String) SystemConfigMgr.getValue(context, "cloudpush_trsIp");
            if (TextUtils.isEmpty(ip)) {
                ip = DEFAULT_TRS_ADDR;
            }
        } catch (Exception e) {
        }
        StringBuffer sUrl = new StringBuffer();
        sUrl.append(CONNECT_MODE).append(ip).append(SERVER_INNER_URL).append(MCC_MNC).append(EQUAL).append(mcc).append(AMPERSAND).append(IMEI).append(EQUAL).append(imei).append(AMPERSAND).append("BelongId").append(EQUAL).append(belongId).append(AMPERSAND).append("version").append(EQUAL).append(version).append(AMPERSAND).append("channel").append(EQUAL).append(URLEncoder.encode(context.getPackageName())).append(AMPERSAND).append(TRS_MODE).append(EQUAL).append(URLEncoder.encode(Build.DISPLAY));
        Log.d("PushLogS2306", "url:" + sUrl.toString());
        return sUrl.toString();
    }

    private static HttpsURLConnection getConnection(Context context, String httpUrl, boolean tryProxy) throws Exception {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, new TrustManager[]{new PushX509TrustManager(context)}, new SecureRandom());
        // Sets the default SSL socket factory for the whole process, not only for the connection
        // returned here.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection connection = null;
        if (tryProxy) {
            // A proxy is tried only when tryProxy is set, the network type is not 1 and the system
            // reports a non-empty host and a port other than -1; otherwise connection stays null
            // and a direct connection is opened below.
            if (1 != CommFun.getAvailableNetwork(context)) {
                String proxyHost = Proxy.getHost(context);
                int proxyPort = Proxy.getPort(context);
                if (proxyHost != null && proxyHost.length() > 0 && proxyPort != -1) {
                    Log.d("PushLogS2306", "use Proxy " + proxyHost + ":" + proxyPort + " to open:" + httpUrl);
                    connection = (HttpsURLConnection) new URL(httpUrl).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                }
            }
        }
        if (connection == null) {
            Log.d("PushLogS2306", "direct to open " + httpUrl);
            connection = (HttpsURLConnection) new URL(httpUrl).openConnection();
        }
        // 30 s to connect and 20 s per read, so one attempt can wait up to 50 s.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }
}
