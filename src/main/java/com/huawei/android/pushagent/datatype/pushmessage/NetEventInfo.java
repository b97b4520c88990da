package com.huawei.android.pushagent.datatype.pushmessage;

import java.io.Serializable;

/**
 * One network change the device saw while offline: network type, event, time in ms.
 */
public class NetEventInfo implements Serializable {
    private static final long serialVersionUID = -1428531297431961352L;
    byte mNetType;
    byte mNetEvent;
    long mNetEventTime;

    public void setNetType(byte netType) {
        this.mNetType = netType;
    }

    public void setNetEvent(byte netEvent) {
        this.mNetEvent = netEvent;
    }

    public void setNetEventTime(long netEventTime) {
        this.mNetEventTime = netEventTime;
    }
}
