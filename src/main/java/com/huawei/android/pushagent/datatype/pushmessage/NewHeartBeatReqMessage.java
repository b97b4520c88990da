/*
 * Encodes a two-byte heartbeat: the command byte and the minutes until the next heartbeat.
 */
package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.IOException;

/**
 * A heartbeat: 0xDA, the minutes until the next one, so the server knows when to expect it.
 */
public class NewHeartBeatReqMessage extends PushMessage {
    private static final long serialVersionUID = 2317429718359520433L;
    /**
     * Is 0 until setNextHeartBeatToServer is called.
     */
    private byte mNextHeartBeatToServer;

    public NewHeartBeatReqMessage() {
        super(getID());
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.NEW_CMD_HEARTBEAT_REQ;
    }

    public void setNextHeartBeatToServer(byte minutes) {
        this.mNextHeartBeatToServer = minutes;
    }

    public byte[] encode() throws IOException {
        // The minutes go out as one byte, so the value must fit in a byte.
        return new byte[]{getCmdID(), this.mNextHeartBeatToServer};
    }

    public String toString() {
        return super.toString() + " next:" + this.mNextHeartBeatToServer + "min";
    }
}
