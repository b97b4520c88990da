package com.huawei.android.pushagent.datatype.pushmessage.basic;

import com.huawei.android.pushagent.datatype.pushmessage.DeviceRegisterRspMessage;
import com.huawei.android.pushagent.datatype.pushmessage.NewHeartBeatRspMessage;
import com.huawei.android.pushagent.datatype.pushmessage.PushDataReqMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the command byte of a message the server sends to its class.
 */
public class IDMapMessage {
    private static final Map<Byte, Class<? extends PushMessage>> ID_MAP = new HashMap<Byte, Class<? extends PushMessage>>();

    static {
        ID_MAP.put(DeviceRegisterRspMessage.getID(), DeviceRegisterRspMessage.class);
        ID_MAP.put(NewHeartBeatRspMessage.getID(), NewHeartBeatRspMessage.class);
        ID_MAP.put(PushDataReqMessage.getID(), PushDataReqMessage.class);
    }

    /**
     * Decodes the message whose command byte was just read from in; null for an unknown command.
     */
    public static PushMessage getEntityByCmdId(byte cmdId, InputStream in) throws InstantiationException,
            IllegalAccessException, IOException {
        Class<? extends PushMessage> msgClass = ID_MAP.get(cmdId);
        if (msgClass == null) {
            return null;
        }
        return msgClass.newInstance().decode(in);
    }
}
