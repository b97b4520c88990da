/*
 * Encodes the registration that also reports the client version, the last off and on times, and
 * the network events seen since, in a fixed big-endian layout.
 */
package com.huawei.android.pushagent.datatype.pushmessage;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The registration with history: 0xDE, device id (16 bytes), network type, client version (4),
 * last off, last on and this registration time (8 each, ms), the event count (1), then per event
 * its network type, event and time (8).
 */
public class NewDeviceRegisterReqMessage extends PushMessage {
    private static final long serialVersionUID = 4871375339926414316L;
    private String mDeviceId;
    private byte mNetType;
    private int mClientVersion;
    private long mLastOffTime;
    private long mLastOnTime;
    private long mCurrentRegTime;
    private int mNetEventCount;
    private NetEventInfo[] mNetEvents;

    public NewDeviceRegisterReqMessage(String deviceId, byte netType, int clientVersion, long lastOffTime,
            long lastOnTime, long currentRegTime, int netEventCount, NetEventInfo[] netEvents) {
        super(getID());
        this.mDeviceId = deviceId;
        this.mNetType = netType;
        this.mClientVersion = clientVersion;
        this.mLastOffTime = lastOffTime;
        this.mLastOnTime = lastOnTime;
        this.mCurrentRegTime = currentRegTime;
        this.mNetEventCount = netEventCount;
        this.mNetEvents = netEvents;
    }

    public static byte getID() {
        return PushConst.CmdTypeFromServer.NEW_CMD_DEVICE_REG_REQ;
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes int and long values big-endian, as the protocol requires.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(getCmdID());
        // Same fixed-width, zero-padded id as DeviceRegisterReqMessage.
        out.write(DeviceRegisterReqMessage.deviceIdBytes(this.mDeviceId));
        out.writeByte(this.mNetType);
        out.writeInt(this.mClientVersion);
        out.writeLong(this.mLastOffTime);
        out.writeLong(this.mLastOnTime);
        out.writeLong(this.mCurrentRegTime);
        // Only the low 8 bits of the count are written; the loop below uses the full int.
        out.writeByte(this.mNetEventCount);
        // mNetEvents must hold at least mNetEventCount entries. The body is 31 bytes plus the id
        // width, plus 10 per event, so two events add 20 bytes.
        for (int i = 0; i < this.mNetEventCount; i++) {
            out.writeByte(this.mNetEvents[i].mNetType);
            out.writeByte(this.mNetEvents[i].mNetEvent);
            out.writeLong(this.mNetEvents[i].mNetEventTime);
        }
        return bytes.toByteArray();
    }
}
