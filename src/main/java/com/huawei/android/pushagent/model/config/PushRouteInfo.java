package com.huawei.android.pushagent.model.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.TRSRetInfo;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.PushIntents;
import com.huawei.android.pushagent.utils.tools.PushPreferences;
import com.huawei.android.pushagent.utils.tools.TRSQuery;

import java.net.InetSocketAddress;

/**
 * Where the push server is: the last valid TRS result, kept in the prefs file TRSRetFileName with
 * the time it was fetched. Without one, a TRS query runs on its own thread and announces
 * TRS_QUERY_SUCCESS when it brought a valid result. Also counts failed connects for the back-off.
 */
public class PushRouteInfo {
    private static final String TAG = "PushLogS2306";
    public static String TRSRetFileName = "PushRouteInfo";
    private static final String KEY_QUERY_TIME = "queryTime";
    private static PushRouteInfo instance;
    public int connectTimes = 0;
    private Context mContext;
    private boolean mQuerying = false;

    private PushRouteInfo(Context context) {
        this.mContext = context;
    }

    public static synchronized PushRouteInfo getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new PushRouteInfo(appContext);
        }
        return instance;
    }

    /**
     * Forgets the stored TRS result, so the next address lookup queries TRS again.
     */
    public static void setNeedQueryTRS(Context context) {
        context.getSharedPreferences(TRSRetFileName, Context.MODE_MULTI_PROCESS).edit().clear().commit();
    }

    /**
     * The stored TRS result, or the defaults when there is none.
     */
    public TRSRetInfo getTRSRet() {
        return new TRSRetInfo().loadValues(new PushPreferences(this.mContext, TRSRetFileName).read());
    }

    /**
     * The push server of a valid, unexpired TRS result; null while a query is needed (it is
     * started) or running.
     */
    public synchronized InetSocketAddress getPushSrvAddr() {
        TRSRetInfo trsRet = getTRSRet();
        long queryTime = this.mContext.getSharedPreferences(TRSRetFileName, Context.MODE_MULTI_PROCESS).getLong(KEY_QUERY_TIME, 0);
        boolean expired = trsRet.trsValid_max > 0 && System.currentTimeMillis() - queryTime > trsRet.trsValid_max * 1000;
        if (trsRet.isValid() && !expired) {
            return new InetSocketAddress(trsRet.serverIp, trsRet.serverPort);
        }
        if (!this.mQuerying) {
            this.mQuerying = true;
            new Thread("TRSQuery") {
                public void run() {
                    queryTRS();
                }
            }.start();
        }
        return null;
    }

    private void queryTRS() {
        TRSRetInfo trsRet = TRSQuery.queryTrs(this.mContext, getTRSRet().belongId);
        Log.i(TAG, "TRS query result: " + trsRet);
        synchronized (this) {
            if (trsRet != null && trsRet.isValid()) {
                ContentValues values = trsRet.getContentValues();
                values.put(KEY_QUERY_TIME, Long.valueOf(System.currentTimeMillis()));
                new PushPreferences(this.mContext, TRSRetFileName).write(values);
            }
            this.mQuerying = false;
        }
        if (trsRet != null && trsRet.isValid()) {
            PushService.broadcast(new Intent(PushIntents.ACTION_TRS_QUERY_SUCCESS));
        }
    }

    /**
     * The wait before the next connect: serverRec1_min after the first failure, serverRec2_min
     * after the second, serverRec3_min after more (seconds in the TRS result).
     */
    public long getConnectPushSrvInterval() {
        TRSRetInfo trsRet = getTRSRet();
        long seconds = this.connectTimes < 1 ? trsRet.serverRec1_min
                : (this.connectTimes < 2 ? trsRet.serverRec2_min : trsRet.serverRec3_min);
        return seconds * 1000;
    }

    public void notifyConnectResult(boolean connected) {
        this.connectTimes = connected ? 0 : this.connectTimes + 1;
    }
}
