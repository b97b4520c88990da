package com.huawei.android.pushagent.datatype.pushmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.huawei.android.pushagent.datatype.pushmessage.basic.IDMapMessage;
import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The frames of the push protocol, as the channel writes and reads them. */
public class PushMessageTest {

    @Test
    public void requestsEncodeTheirCommandAndBody() throws Exception {
        byte[] register = new DeviceRegisterReqMessage("356938035643809", (byte) 1).encode();
        assertEquals(18, register.length);
        assertEquals((byte) 0xD2, register[0]);
        assertEquals("356938035643809\0", new String(register, 1, 16, StandardCharsets.US_ASCII));
        assertEquals(1, register[17]);
        // A longer id is cut to the 16 bytes of the field.
        assertEquals("0123456789ABCDEF", new String(new DeviceRegisterReqMessage("0123456789ABCDEFGH", (byte) 0).encode(), 1, 16,
                StandardCharsets.US_ASCII));

        NewHeartBeatReqMessage heartbeat = new NewHeartBeatReqMessage();
        heartbeat.setNextHeartBeatToServer((byte) 5);
        assertArrayEquals(new byte[]{(byte) 0xDA, 5}, heartbeat.encode());
    }

    @Test
    public void serverFramesDecodeOneAfterTheOther() throws Exception {
        byte[] data = new byte[40000];
        data[39999] = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0xD3, 0, (byte) 0xDB});
        out.write(0xA0);
        out.writeLong(42);
        out.write(3);
        out.write("tok".getBytes(StandardCharsets.US_ASCII));
        out.writeShort(data.length);
        out.write(data);
        out.write(0xDB);
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());

        assertEquals(0, ((DeviceRegisterRspMessage) next(in)).getResult());
        assertEquals(NewHeartBeatRspMessage.class, next(in).getClass());
        PushDataReqMessage push = (PushDataReqMessage) next(in);
        assertEquals(42, push.getMsgId());
        assertEquals("tok", push.getToken());
        assertArrayEquals(data, push.getMsgData());
        assertEquals(-1, push.getmNextCMDID());
        assertEquals(NewHeartBeatRspMessage.class, next(in).getClass());
        assertEquals(-1, in.read());
    }

    @Test
    public void anUnknownCommandGivesNoMessageAndACutPushFails() throws Exception {
        assertNull(IDMapMessage.getEntityByCmdId((byte) 0xD5, new ByteArrayInputStream(new byte[0])));
        try {
            IDMapMessage.getEntityByCmdId((byte) 0xA0, new ByteArrayInputStream(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 3, 't'}));
            fail("a cut push decoded");
        } catch (EOFException expected) {
        }
    }

    private static PushMessage next(InputStream in) throws Exception {
        return IDMapMessage.getEntityByCmdId((byte) in.read(), in);
    }
}
