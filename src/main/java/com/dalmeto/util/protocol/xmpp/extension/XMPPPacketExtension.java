package com.dalmeto.util.protocol.xmpp.extension;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A packet extension that also handles the packet carrying it. XMPPPresenceListener calls process
 * for each received presence that contains the extension's element.
 */
public interface XMPPPacketExtension extends PacketExtension {

    public void process(Packet packet);

}
