/*
 * Process-wide logger that formats a message and passes it to android.util.Log.println. Every
 * static d/i/w/e/v call goes through getInstance() to one shared Log object. Its writeLog0 adds
 * the thread name and id, the caller's source file and line with a short package suffix, and any
 * Throwable's stack trace. Output happens only while bEnableLog is true. That flag starts from a
 * built-in config default, and init(Context) replaces it with the value read for that context.
 * Calling init before logging also fills in the package suffix, which is empty until then.
 */
package com.huawei.android.pushagent.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.android.pushagent.model.config.SystemConfigMgr;

public class Log {
    /**
     * These priorities use the same numbers as android.util.Log (VERBOSE 2 through ASSERT 7),
     * because writeLog0 passes them straight to android.util.Log.println.
     */
    public static final int ASSERT = 7;
    /**
     * Index into new Throwable().getStackTrace() inside writeLog0. Frame 0 is writeLog0, frame 1
     * is the d/i/w/e/v wrapper, and frame 2 is the code that called the wrapper, whose file and
     * line get reported.
     */
    public static final int CALL_LOG_LEVEL = 2;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int OFF = 8;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;
    /**
     * Tag used for writeLog0's own failure report; it has the same value as PushConst.TAG.
     */
    public static String TAG;
    public static Log g_Logger;
    /**
     * Last dot-separated segment of the package name. It stays empty until init reads a package
     * name, and while it is empty every init call reads the enable flag again.
     */
    private static String lastPkgName;
    private boolean bEnableLog;
    private int logLevel;

    static {
        TAG = "PushLogS2306";
        lastPkgName = "";
        g_Logger = null;
    }

    /**
     * Starts at WARN. The cast requires the default config item to hold a Boolean.
     */
    private Log() {
        logLevel = WARN;
        bEnableLog = ((Boolean) SystemConfigMgr.CFG_DEFAULT_ITEM.get("cloudpush_isPushLog").itemValue).booleanValue();
    }

    /**
     * Creates the single instance lazily. The static synchronized modifier and the inner block
     * lock the same Log.class monitor, so at most one instance is built.
     */
    public static synchronized Log getInstance() {
        Log log;
        synchronized (Log.class) {
            if (g_Logger == null) {
                g_Logger = new Log();
            }
            log = g_Logger;
        }
        return log;
    }

    /**
     * Does its work only while lastPkgName is empty. Example: package a.b.c splits into [a, b, c],
     * giving lastPkgName c; a name without dots yields itself.
     */
    public static void init(Context context) {
        if (g_Logger == null) {
            getInstance();
        }
        if (TextUtils.isEmpty(lastPkgName)) {
            if (g_Logger != null) {
                g_Logger.bEnableLog = ((Boolean) SystemConfigMgr.getValue(context, "cloudpush_isPushLog")).booleanValue();
            }
            String pkgName = context.getPackageName();
            if (pkgName != null) {
                String[] splitName = pkgName.split("\\.");
                if (!(splitName == null || splitName.length <= 0)) {
                    lastPkgName = splitName[splitName.length - 1];
                }
            }
        }
    }

    public static void d(String tag, String msg) {
        getInstance().writeLog0(DEBUG, tag, msg, null, CALL_LOG_LEVEL);
    }

    public static void d(String tag, String msg, Throwable tr) {
        getInstance().writeLog0(DEBUG, tag, msg, tr, CALL_LOG_LEVEL);
    }

    public static void i(String tag, String msg) {
        getInstance().writeLog0(INFO, tag, msg, null, CALL_LOG_LEVEL);
    }

    public static void i(String tag, String msg, Throwable tr) {
        getInstance().writeLog0(INFO, tag, msg, tr, CALL_LOG_LEVEL);
    }

    public static void w(String tag, String msg) {
        getInstance().writeLog0(WARN, tag, msg, null, CALL_LOG_LEVEL);
    }

    public static void w(String tag, String msg, Throwable tr) {
        getInstance().writeLog0(WARN, tag, msg, tr, CALL_LOG_LEVEL);
    }

    public static void e(String tag, String msg) {
        getInstance().writeLog0(ERROR, tag, msg, null, CALL_LOG_LEVEL);
    }

    public static void e(String tag, String msg, Throwable tr) {
        getInstance().writeLog0(ERROR, tag, msg, tr, CALL_LOG_LEVEL);
    }

    public static void v(String tag, String msg) {
        getInstance().writeLog0(VERBOSE, tag, msg, null, CALL_LOG_LEVEL);
    }

    public static void v(String tag, String msg, Throwable tr) {
        getInstance().writeLog0(VERBOSE, tag, msg, tr, CALL_LOG_LEVEL);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static void setLogLevel(int level) {
        if (g_Logger == null) {
            getInstance();
        }
        if (g_Logger != null) {
            g_Logger.logLevel = level;
        }
    }

    public static boolean isbEnableLog() {
        if (g_Logger == null) {
            getInstance();
        }
        return g_Logger != null ? g_Logger.bEnableLog : false;
    }

    public static void setbEnableLog(boolean bEnableLog) {
        if (g_Logger == null) {
            getInstance();
        }
        if (g_Logger != null) {
            g_Logger.bEnableLog = bEnableLog;
        }
    }

    public static int getLogLevel() {
        if (g_Logger == null) {
            getInstance();
        }
        // OFF (8) is returned only when no instance exists.
        return g_Logger != null ? g_Logger.logLevel : OFF;
    }

    /**
     * Synchronized on the singleton, so concurrent callers format and print one at a time.
     */
    private synchronized void writeLog0(int priority, String tag, String msg, Throwable tr, int bt) {
        try {
            if (this.bEnableLog) {
                String msgfinal = "[" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + "]" + msg;
                StackTraceElement[] st = new Throwable().getStackTrace();
                // With fewer than bt+1 frames there is no caller frame to read, so unknown source
                // is written instead.
                if (st.length > bt) {
                    msgfinal = msgfinal + "(" + lastPkgName + "/" + st[bt].getFileName() + ":" + st[bt].getLineNumber() + ")";
                } else {
                    msgfinal = msgfinal + "(" + lastPkgName + "/unknown source)";
                }
                if (tr != null) {
                    msgfinal = msgfinal + '\n' + getStackTraceString(tr);
                }
                android.util.Log.println(priority, tag, msgfinal);
            }
        } catch (Exception we) {
            // The fallback calls e(), which re-enters writeLog0 on this same thread. Java monitors
            // are reentrant, so the lock already held does not block it.
            e(TAG, "call writeLog cause:" + we.toString(), we);
        }
    }
}
