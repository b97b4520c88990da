/*
 * Declares the contract of a push connection: open it to an address, send messages, report local
 * and peer addresses and whether a live connection exists, and close it.
 */
package com.huawei.android.pushagent.model.channel;

import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;

import java.net.InetAddress;
import java.net.SocketAddress;

public interface IPushChannel {
    public static enum Status {
        close,
        connecting,
        connected
    }

    void close() throws Exception;

    void connect(SocketAddress socketAddress) throws Exception;

    InetAddress getLocalAddress();

    SocketAddress getPeerAddress();

    boolean hasConnection();

    void send(PushMessage pushMessage) throws Exception;
}
