/*
 * Holds the server's one-byte answer to a device registration.
 */
package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.IOException;
import java.io.InputStream;

/**
 * The server's answer to a device registration: 0xD3, the result (PushConst.RESULT).
 */
public class DeviceRegisterRspMessage extends PushMessage {
    private static final long serialVersionUID = 1967427624853120712L;
    /**
     * Stays RESULT_FAIL until decode has read a byte.
     */
    private byte mResult = PushConst.RESULT.RESULT_FAIL;

    public DeviceRegisterRspMessage() {
        super(getID());
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.CMD_DEVICE_REG_RSP;
    }

    public PushMessage decode(InputStream in) throws IOException {
        // readByte returns 0..255 and throws EOFException at stream end; the cast keeps the low 8
        // bits, so 200 is stored as -56.
        this.mResult = (byte) readByte(in);
        return this;
    }

    public String toString() {
        return super.toString() + " result:" + this.mResult;
    }
}
