package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A push from the server: 0xA0, the message id (8), the token length (1) and the device token
 * (ASCII), the data length (2, unsigned) and the data. An empty data part only hands the device
 * its token. The body carries its own lengths, so nothing past it is read and there is no next
 * command id to hand back.
 */
public class PushDataReqMessage extends PushMessage {
    private static final long serialVersionUID = -4839260712049180723L;
    private long mMsgId;
    private String mToken = "";
    private byte[] mMsgData = new byte[0];
    private int mNextCMDID = -1;

    public PushDataReqMessage() {
        super(getID());
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.CMD_PUSH_REQ;
    }

    public String getToken() {
        return this.mToken;
    }

    public byte[] getMsgData() {
        return this.mMsgData;
    }

    /**
     * The command byte read past this message, 0..255, or -1 when none was read.
     */
    public int getmNextCMDID() {
        return this.mNextCMDID;
    }

    public PushMessage decode(InputStream in) throws IOException {
        this.mMsgId = new DataInputStream(in).readLong();
        this.mToken = new String(readBytes(in, readByte(in)), "US-ASCII");
        this.mMsgData = readBytes(in, (readByte(in) << 8) | readByte(in));
        return this;
    }

    public String toString() {
        return super.toString() + " msgId:" + this.mMsgId + " token:" + this.mToken + " data:" + this.mMsgData.length + "B";
    }
}
