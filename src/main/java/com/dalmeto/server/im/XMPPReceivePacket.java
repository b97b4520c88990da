/*
 * Holds the showtype, cartonid and showurl attributes of a tiantianhome presence extension and
 * serialises them back to XML. In process it reacts to a received Presence: it takes the sender's
 * user id, looks up the parsed extension on that packet, and passes id, cartonid and showtype to
 * UpdateFriendLogic. The instance registered with the presence listener acts as the handler, while
 * the data it forwards come from the extension instance the provider created for that packet.
 */
package com.dalmeto.server.im;

import com.dalmeto.logic.updatefriend.UpdateFriendLogic;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.extension.XMPPPacketExtension;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class XMPPReceivePacket implements XMPPPacketExtension{

	public static final String ELEMENTNAME = "tiantianhome";

	public static final String NAMESPACE = "jabber:client";

	public static final String SHOWTPYE = "showtype";

    public static final String CARTONID = "cartonid";

    public static final String SHOWURL = "showurl";

	private String mShowType;

	private String mCartonId;

	private String mShowUrl;

	/**
	 * Overwritten by each process call, so it reflects only the latest presence handled.
	 */
	private String mUid = "";

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPReceivePacket.class);

	public String getShowType() {
		return mShowType;
	}

	public void setShowType(String showType) {
		this.mShowType = showType;
	}

	public String getCartonId() {
		return mCartonId;
	}

	public void setCartonId(String cartonId) {
		this.mCartonId = cartonId;
	}

	public String getmShowUrl() {
		return mShowUrl;
	}

	public void setmShowUrl(String mShowUrl) {
		this.mShowUrl = mShowUrl;
	}

	public String getElementName() {
		return ELEMENTNAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Example: showtype "1", cartonid "7", showurl "u" gives <tiantianhome
		// xmlns="jabber:client" showtype="1" cartonid="7" showurl="u"/>; a null field is written
		// as the text null.
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"").append(" showtype=\"").append(getShowType()).append("\"").append(" cartonid=\"").append(getCartonId())
		.append("\"").append(" showurl=\"").append(getmShowUrl())
		.append("\"").append("/>");
		return buf.toString();
	}
	
    @Override
	public String toString() {
		return "IMUpdateFriendEvent [ showtype = "
				+ mShowType + " ,cartonid=" + mCartonId
				+ " ,showurl=" + mShowUrl+ " ]";
	}

	public void process(Packet packet) {
		
		// The cast assumes only Presence packets are delivered here.
		Presence p = (Presence)packet;
		logger.d("process Presence getFrom()==" + p.getFrom());
		// A sender such as "42@domain/res" yields uid "42".
		mUid = p.getFrom().split("@")[0];
		
		// Element name and namespace must match the provider's, so the object it parsed is the one
		// found here.
		XMPPReceivePacket imUpdateFriendEvent = (XMPPReceivePacket) p.getExtension( 
				XMPPReceivePacket.ELEMENTNAME,XMPPReceivePacket.NAMESPACE);

		String imgid = imUpdateFriendEvent.getCartonId();

		String showtype = imUpdateFriendEvent.getShowType();
		logger.d("process uid==" + mUid  + "  imgid==" + imgid + "  showtype==" + showtype);
		// showurl is not forwarded.
		UpdateFriendLogic.receiveImgupdate(mUid, imgid, showtype);
	}
}
