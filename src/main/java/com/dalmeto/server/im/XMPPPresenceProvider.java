/*
 * Parses the tiantianhome element inside incoming packets into an XMPPReceivePacket by reading its
 * showtype, cartonid and showurl attributes. Namespace and element name come from that class's
 * constants, so parser and consumer stay matched.
 */
package com.dalmeto.server.im;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.extension.XMPPExtensionProvider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public class XMPPPresenceProvider implements XMPPExtensionProvider {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPPresenceProvider.class);

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		logger.d("parseExtension parser=="+parser.getName()+parser.toString());
		XMPPReceivePacket imUpdateFriendEvent = new XMPPReceivePacket();
		// If the parser is not on a start tag named tiantianhome, an empty packet with null fields
		// is still returned.
		if(parser.getEventType()==XmlPullParser.START_TAG)
		{
			if (parser.getName().equals(XMPPReceivePacket.ELEMENTNAME))
			{
				// The empty namespace reads unprefixed attributes; an absent attribute leaves that
				// field null.
				imUpdateFriendEvent.setShowType(parser.getAttributeValue("",XMPPReceivePacket.SHOWTPYE));
				imUpdateFriendEvent.setCartonId(parser.getAttributeValue("",XMPPReceivePacket.CARTONID));
				imUpdateFriendEvent.setmShowUrl(parser.getAttributeValue("",XMPPReceivePacket.SHOWURL));
			}
		}
		
		return imUpdateFriendEvent;
	}

	public String getNamespace() {
		return XMPPReceivePacket.NAMESPACE;
	}

	public String getElementname() {
		return XMPPReceivePacket.ELEMENTNAME;
	}

}
