package com.huawei.android.pushagent.datatype.pushmessage.basic;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A message of the push protocol. On the wire every message is one command byte followed by its
 * body; numbers are big-endian. Messages travel inside Intents (extra push_msg), so they are
 * Serializable. A message without a body uses the defaults below.
 */
public abstract class PushMessage implements Serializable {
    private static final long serialVersionUID = 5184219347410473386L;
    private byte mCmdId;

    protected PushMessage(byte cmdId) {
        this.mCmdId = cmdId;
    }

    public byte getCmdID() {
        return this.mCmdId;
    }

    /**
     * The bytes to send: the command byte, then the body.
     */
    public byte[] encode() throws IOException {
        return new byte[]{this.mCmdId};
    }

    /**
     * Reads the body; the command byte has already been read.
     */
    public PushMessage decode(InputStream in) throws IOException {
        return this;
    }

    protected static int readByte(InputStream in) throws IOException {
        int read = in.read();
        if (read == -1) {
            throw new EOFException("stream ended inside a message");
        }
        return read;
    }

    protected static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] data = new byte[len];
        int off = 0;
        while (off < len) {
            int count = in.read(data, off, len - off);
            if (count == -1) {
                throw new EOFException("stream ended inside a message");
            }
            off += count;
        }
        return data;
    }

    public String toString() {
        return getClass().getSimpleName() + "[cmd:" + Integer.toHexString(this.mCmdId & 0xFF) + "]";
    }
}
