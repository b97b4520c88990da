package com.dalmeto.util.protocol.xmpp.listener;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Listener for the message packets of the IM connection. The app has no chat screen, so a received
 * message is only logged.
 */
public final class XMPPMessageListener implements PacketListener {

    private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPMessageListener.class);

    private static XMPPMessageListener mListener = new XMPPMessageListener();

    private XMPPMessageListener() {
    }

    public static XMPPMessageListener getInstance() {
        return mListener;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            logger.d("processPacket message from==" + message.getFrom() + " body==" + message.getBody());
        }
    }
}
