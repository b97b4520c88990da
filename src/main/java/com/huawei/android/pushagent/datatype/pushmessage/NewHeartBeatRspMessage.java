/*
 * Represents the server's bodyless heartbeat answer; it inherits PushMessage's encode and decode,
 * which read no body.
 */
package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

/**
 * The server's answer to a heartbeat: 0xDB alone.
 */
public class NewHeartBeatRspMessage extends PushMessage {
    private static final long serialVersionUID = -6045937113521797541L;

    /**
     * IDMapMessage creates this class with newInstance, which needs this public no-argument
     * constructor.
     */
    public NewHeartBeatRspMessage() {
        super(getID());
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.NEW_CMD_HEARTBEAT_RSP;
    }
}
