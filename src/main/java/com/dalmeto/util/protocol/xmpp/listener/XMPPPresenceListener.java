package com.dalmeto.util.protocol.xmpp.listener;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.extension.XMPPPacketExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Listener for the presence packets of the IM connection. A presence is handed to each added
 * extension whose element it carries.
 */
public final class XMPPPresenceListener implements PacketListener {

    private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPPresenceListener.class);

    private static XMPPPresenceListener mListener = new XMPPPresenceListener();

    /**
     * One handler per element name and namespace: XMPPManage adds its extension again on every
     * login, and the later one replaces the earlier, so a presence is processed once.
     */
    private Map<String, XMPPPacketExtension> mExtensions = new ConcurrentHashMap<String, XMPPPacketExtension>();

    private XMPPPresenceListener() {
    }

    public static XMPPPresenceListener getInstance() {
        return mListener;
    }

    public void addExtensions(XMPPPacketExtension... extensions) {
        for (XMPPPacketExtension ext : extensions) {
            mExtensions.put(ext.getElementName() + ":" + ext.getNamespace(), ext);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Presence) {
            logger.d("processPacket presence from==" + packet.getFrom());
            for (XMPPPacketExtension ext : mExtensions.values()) {
                // Only a presence that carries this extension's element goes to its handler.
                if (packet.getExtension(ext.getElementName(), ext.getNamespace()) != null) {
                    ext.process(packet);
                }
            }
        }
    }
}
