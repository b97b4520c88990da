package com.dalmeto.util.protocol.xmpp.listener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Pairs a listener with the packet class it is added for. XMPPService adds each pair to the
 * connection after login, with a PacketTypeFilter on mPaketClass.
 */
public class PacketListenerEntity {

    public final PacketListener mPacketListener;

    public final Class<? extends Packet> mPaketClass;

    public PacketListenerEntity(PacketListener packetListener, Class<? extends Packet> paketClass) {
        this.mPacketListener = packetListener;
        this.mPaketClass = paketClass;
    }
}
