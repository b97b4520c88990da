/*
 * Builds the device registration request the agent sends on a new connection: the command byte,
 * the device id as fixed-width ASCII, and one network-type byte.
 */
package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Registers the device on a new connection: 0xD2, the device id in 16 bytes (ASCII, padded with
 * zero bytes), the network type.
 */
public class DeviceRegisterReqMessage extends PushMessage {
    private static final long serialVersionUID = -3447311520286440416L;
    private String mDeviceId;
    private byte mNetType;

    public DeviceRegisterReqMessage(String deviceId, byte netType) {
        super(getID());
        this.mDeviceId = deviceId;
        this.mNetType = netType;
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.CMD_DEVICE_REG_REQ;
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getCmdID());
        // The id always takes exactly MAX_DEVICEID_LEN bytes, so the network type lands at a fixed
        // offset.
        out.write(deviceIdBytes(this.mDeviceId));
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        out.write(this.mNetType);
        return out.toByteArray();
    }

    /**
     * Copies at most MAX_DEVICEID_LEN ASCII bytes into a zeroed array: a shorter id is padded with
     * zero bytes and a longer one is cut. US-ASCII encoding turns a non-ASCII char into '?', and a
     * null id throws NullPointerException. NewDeviceRegisterReqMessage uses the same layout.
     */
    static byte[] deviceIdBytes(String deviceId) throws IOException {
        byte[] id = new byte[PushConst.SERVER.MAX_DEVICEID_LEN];
        byte[] text = deviceId.getBytes("US-ASCII");
        System.arraycopy(text, 0, id, 0, Math.min(text.length, id.length));
        return id;
    }

    public String toString() {
        return super.toString() + " deviceId:" + this.mDeviceId + " netType:" + this.mNetType;
    }
}
