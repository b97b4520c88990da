/*
 * Holds text statistics for the current push socket in one eagerly created per-process instance.
 * Setters that take a long format milliseconds as FORMAT_TO_SSS text; the others store the given
 * string. An empty string means the value is not set. reset clears the socket fields under the
 * instance lock and keeps the start and end range.
 */
package com.huawei.android.pushagent.model.connectmgr;

import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.PushConst;

/**
 * Statistics of the current push socket, one per process. Times are kept as text in
 * PushConst.TimeFormat.FORMAT_TO_SSS, which sorts as time and which CommFun.getLongTime reads back.
 */
public class SocketInfo {
    /**
     * Created at class load, so getInstance never returns null and needs no lock.
     */
    private static final SocketInfo instance = new SocketInfo();
    private String mSocketId = "";
    private String mCreateSocketTime = "";
    private String mSocketConnectTime = "";
    private String mSocketDisconnectTime = "";
    private String mConnectionDuration = "";
    private String mSocketDisconnExp = "";
    private String mSocketExpType = "";
    private String mCurrentNetworkStatus = "";
    private String mNextConnectTime = "";
    /**
     * The start and end fields hold ready-made text; reset leaves them alone.
     */
    private String mStartTime = "";
    private String mEndTime = "";

    public static SocketInfo getInstance() {
        return instance;
    }

    /**
     * Clears the record of the closed socket; the time range shown by the list screen stays.
     */
    public synchronized void reset() {
        this.mSocketId = "";
        this.mCreateSocketTime = "";
        this.mSocketConnectTime = "";
        this.mSocketDisconnectTime = "";
        this.mConnectionDuration = "";
        this.mSocketDisconnExp = "";
        this.mSocketExpType = "";
        this.mCurrentNetworkStatus = "";
        this.mNextConnectTime = "";
    }

    /**
     * Shared by the three time setters so they all store the same format.
     */
    private static String time(long ms) {
        return CommFun.getTimeString(ms, PushConst.TimeFormat.FORMAT_TO_SSS);
    }

    public String getmSocketId() {
        return this.mSocketId;
    }

    public void setmSocketId(String socketId) {
        this.mSocketId = socketId;
    }

    public String getmCreateSocketTime() {
        return this.mCreateSocketTime;
    }

    /**
     * Takes milliseconds and stores the formatted text, as the connect and disconnect setters do.
     */
    public void setmCreateSocketTime(long ms) {
        this.mCreateSocketTime = time(ms);
    }

    public String getmSocketConnectTime() {
        return this.mSocketConnectTime;
    }

    public void setmSocketConnectTime(long ms) {
        this.mSocketConnectTime = time(ms);
    }

    public String getmSocketDisconnectTime() {
        return this.mSocketDisconnectTime;
    }

    public void setmSocketDisconnectTime(long ms) {
        this.mSocketDisconnectTime = time(ms);
    }

    public String getmConnectionDuration() {
        return this.mConnectionDuration;
    }

    /**
     * Stored as given, without formatting, unlike the time setters.
     */
    public void setmConnectionDuration(String seconds) {
        this.mConnectionDuration = seconds;
    }

    public String getmSocketDisconnExp() {
        return this.mSocketDisconnExp;
    }

    public void setmSocketDisconnExp(String socketDisconnExp) {
        this.mSocketDisconnExp = socketDisconnExp;
    }

    public String getmSocketExpType() {
        return this.mSocketExpType;
    }

    public void setmSocketExpType(String socketExpType) {
        this.mSocketExpType = socketExpType;
    }

    public String getmCurrentNetworkStatus() {
        return this.mCurrentNetworkStatus;
    }

    /**
     * Stores the int as text, for example -1 becomes "-1".
     */
    public void setmCurrentNetworkStatus(int networkStatus) {
        this.mCurrentNetworkStatus = String.valueOf(networkStatus);
    }

    public String getmNextConnectTime() {
        return this.mNextConnectTime;
    }

    public String getmStartTime() {
        return this.mStartTime;
    }

    public void setmStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getmEndTime() {
        return this.mEndTime;
    }

    public void setmEndTime(String endTime) {
        this.mEndTime = endTime;
    }
}
