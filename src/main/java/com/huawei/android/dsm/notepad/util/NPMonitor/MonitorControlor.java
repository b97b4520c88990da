/*
 * Runs one monitoring pass on its own thread when the static SWITC_FLAG is set. A type-2 instance
 * retries a pending upload of store projection 1 and writes fresh type-2 info. A type-3 instance
 * merges type-3 info into the stored record, then posts projections 1 (while still needed), 2 and
 * 3 through MonitorHttpHelper. Answers return through callBackListener, which records the outcome
 * of request type 1 in shared preferences; for type 3 it also counts answers in the static
 * exitUploadSum until USER_REQUEST_SIZE is reached, then resets the store. sendData2Server sets
 * that size before sending so the count matches.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor;

import android.content.Context;

import com.huawei.android.dsm.notepad.util.NPMonitor.data.MonitorDataOpenHelper;
import com.huawei.android.dsm.notepad.util.NPMonitor.http.MonitorHttpHelper;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.MonitorBaseInfo;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.MonitorEventInfo;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.NPMonitorConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorControlor extends Thread {

    private Context mContext = null;
    /**
     * Reset to true at the start of each retry check and set false when the retry has already
     * written type-2 data, so generateMonitorData does not write it a second time.
     */
    private boolean getMonitorInfo = true;
    private int monitorType = -1;
    /**
     * Static, so answers from every type-3 instance land in one list; only its size is read, and
     * initMonitor empties it.
     */
    private static List<Boolean> exitUploadSum = new ArrayList<Boolean>();
    private CallBackListener callBackListener = new CallBackListener() {

        @Override
        public void callBack(int requestType, boolean back) {
            // On logout, reset the stored data once every request has answered
            if(monitorType == 3) {
                // Every answer counts, whether it succeeded or not; with USER_REQUEST_SIZE 3 the
                // third answer triggers the reset, and clearing the list there makes the equality
                // test fire once per round.
                exitUploadSum.add(back);
                if(exitUploadSum.size() == NPMonitorConstant.USER_REQUEST_SIZE) {
                    initMonitor();
                }
            }
            if(mContext != null) {
                boolean active = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).getBoolean(
                        NPMonitorConstant.MONITOR_ACTIVE, false);
                // Request type 1 is tracked only until MONITOR_ACTIVE is true, so a later answer
                // cannot undo a recorded success.
                if(!active && requestType == 1) {
                    if(back) {
                        activeUploadSucceed();
                    } else {
                        activeUploadFailed();
                    }
                }
            }
        }
        
        // Empties the answer counter and rewrites the store from projection -1, which carries the
        // device fields but not local_login_ts, local_logout_ts or duration.
        private void initMonitor() {
            exitUploadSum.clear();
            MonitorEventInfo.getInstance().destoryEventInfoObject();
            JSONObject jObjNew = MonitorDataOpenHelper.getMonitorJsonObject(-1);
            MonitorDataOpenHelper.saveMonitorData(jObjNew);
        }
    };

    public interface CallBackListener {
        void callBack(int requestType, boolean back);
    }

    /**
     * Once this is true, sendData2Server stops sending request type 1 and
     * handlerActiveUploadWhenRestart skips its retry.
     */
    private void activeUploadSucceed() {
        mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).edit()
                .putBoolean(NPMonitorConstant.MONITOR_ACTIVE, true).commit();
    }

    /**
     * The first failure only records its time; later failures are measured against it. The limit
     * is 24*60*60*1000*7 = 604,800,000 ms, which fits in an int: a failure 604,800,001 ms after
     * the first marks the upload dead, one exactly 604,800,000 ms after does not.
     */
    private void activeUploadFailed() {
        long startTime = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).getLong(
                NPMonitorConstant.ACTIVE_UPLOAD_FAILURE_START_TIME, 0);
        long currentTime = System.currentTimeMillis();
        if(startTime == 0) {
            mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).edit()
                    .putLong(NPMonitorConstant.ACTIVE_UPLOAD_FAILURE_START_TIME, currentTime).commit();
            mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).edit()
                    .putBoolean(NPMonitorConstant.MONITOR_ACTIVE, false).commit();
        } else {
            long sevendays = 24 * 60 * 60 * 1000 * 7;
            if(currentTime - startTime > sevendays) {
                activeUploadFailedOverSevenDays();
            }
        }
    }

    /**
     * With MONITOR_ACTIVE_DEAD set, neither the retry nor sendData2Server sends request type 1
     * again.
     */
    private void activeUploadFailedOverSevenDays() {
        mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).edit()
                .putBoolean(NPMonitorConstant.MONITOR_ACTIVE_DEAD, true).commit();
    }

    public MonitorControlor(Context context, int monitorType) {
        mContext = context;
        this.monitorType = monitorType;
    }

    /**
     * Static and false by default, so run does nothing unless it is set before the thread starts.
     */
    public static boolean SWITC_FLAG = false;

    private void generateMonitorData() {
        switch (monitorType) {
            case 2: {
                // The retry runs first because it may write type-2 data itself and clear
                // getMonitorInfo.
                handlerActiveUploadWhenRestart();
                if(getMonitorInfo)
                    generateLoginData();
                break;
            }
            case 3: {
                handlerLogoutMonitorInfo();
                sendData2Server(callBackListener);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null projection 2 means the store file is missing, unreadable or has no monitor element,
     * so fresh type-2 info is written first to give the merge a base. The type-3 info is then
     * merged into projection 0, the full flat record, and saved.
     */
    private void handlerLogoutMonitorInfo() {
        byte[] usrLoginInfo = MonitorDataOpenHelper.getMonitorData(2);
        if(usrLoginInfo == null) {
            generateLoginData();
        }
        JSONObject jObjNew = MonitorBaseInfo.getMonitorInfo(monitorType, mContext);
        JSONObject jObjLocal = MonitorDataOpenHelper.getMonitorJsonObject(0);
        jObjNew = compare(jObjNew, jObjLocal);
        MonitorDataOpenHelper.saveMonitorData(jObjNew);
    }
    
    /**
     * Retries only when a failure start time exists and the upload is neither active nor dead. If
     * projection 1 cannot be read, type-2 info is written so the request has data, and
     * getMonitorInfo is cleared to avoid writing it twice.
     */
    private void handlerActiveUploadWhenRestart() {
        getMonitorInfo = true;
        long startTime = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).getLong(
                NPMonitorConstant.ACTIVE_UPLOAD_FAILURE_START_TIME, 0);
        boolean active = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).getBoolean(
                NPMonitorConstant.MONITOR_ACTIVE, false);
        boolean active_status_dead = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0)
                .getBoolean(NPMonitorConstant.MONITOR_ACTIVE_DEAD, false);
        if(startTime != 0 && !active && !active_status_dead) {
            byte[] bytes = MonitorDataOpenHelper.getMonitorData(1);
            if(bytes == null) {
                getMonitorInfo = false;
                generateLoginData();
            }
            new MonitorHttpHelper(MonitorDataOpenHelper.getMonitorData(0x1), 1)
                    .sendHttpRequest(callBackListener);
        }
    }

    /**
     * This lock covers one instance only; writes from different instances are serialized by
     * XmlStorage.writeXmlLocal.
     */
    private synchronized void generateLoginData() {
        JSONObject jObjNew = MonitorBaseInfo.getMonitorInfo(2, mContext);
        MonitorDataOpenHelper.saveMonitorData(jObjNew);
    }

    /**
     * USER_REQUEST_SIZE is set before any request so the callback knows how many answers end the
     * round: 2 when active or dead, since request type 1 is skipped, and 3 otherwise.
     */
    private void sendData2Server(CallBackListener callBack) {
        boolean active = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0).getBoolean(
                NPMonitorConstant.MONITOR_ACTIVE, false);
        boolean active_status_dead = mContext.getSharedPreferences(NPMonitorConstant.SHARE_MONITOR, 0)
                .getBoolean(NPMonitorConstant.MONITOR_ACTIVE_DEAD, false);
        if(active || active_status_dead) {
            NPMonitorConstant.USER_REQUEST_SIZE = 2;
        } else {
            NPMonitorConstant.USER_REQUEST_SIZE = 3;
            new MonitorHttpHelper(MonitorDataOpenHelper.getMonitorData(0x1), 1)
                    .sendHttpRequest(callBack);
        }

        new MonitorHttpHelper(MonitorDataOpenHelper.getMonitorData(0x2), 2)
                .sendHttpRequest(callBack);

        new MonitorHttpHelper(MonitorDataOpenHelper.getMonitorData(0x3), 3)
                .sendHttpRequest(callBack);
    }

    @Override
    public void run() {
        if(SWITC_FLAG && mContext != null) {
            generateMonitorData();
        }
    }

    /**
     * Copies each key of objNew into objLocal when it is missing or different and returns
     * objLocal, so keys found only locally survive. Values go through getString, so numbers become
     * text: local {a:"1",b:"2"} and new {a:"3",c:4} give {a:"3",b:"2",c:"4"}. A JSONException on
     * one key is printed and the loop goes on; a null objLocal returns objNew unchanged.
     */
    public JSONObject compare(JSONObject objNew, JSONObject objLocal) {
    	String key = "";
        Iterator<String> iterator = objNew.keys();
        if(objLocal != null) {
            while (iterator.hasNext()) {
                key = iterator.next();
                try {
                    if(objLocal.has(key)) {
                        if(!(objLocal.get(key).equals(objNew.get(key)))) {
                        	objLocal.put(key, objNew.getString(key));
                        }
                        continue;
                    } else {
                    	objLocal.put(key, objNew.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return objLocal;
        } else {
            return objNew;
        }
    }
}
