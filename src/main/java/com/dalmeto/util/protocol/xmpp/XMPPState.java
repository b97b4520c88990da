/*
 * Status codes carried in the mFailureCode of the shared object that XMPPService sends to
 * observers. The service sets all of these except XMPP_ERROR and XMPP_NOT_CONNECTION.
 */
package com.dalmeto.util.protocol.xmpp;

import com.dalmeto.util.protocol.failure.Failure;

public class XMPPState extends Failure {

    // XMPP连接状态
    public static final int XMPP_CONNECTED = 0;
    // xmpp配置出错状态
    public static final int XMPP_CONFIG_ERROR = 1;
    // 连接XMPP连接中状态
    public static final int XMPP_CONNECTING = 2;
    // 断开XMPP连接中状态
    public static final int XMPP_DISCONNECTING = 3;
    // XMPP断开状态
    public static final int XMPP_DISCONNECTED = 4;
    // XMPP连接出错状态
    public static final int XMPP_ERROR = 5;
    // xmpp没有连接状态
    public static final int XMPP_NOT_CONNECTION = 6;

}
