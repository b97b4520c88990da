/*
 * Static facade over the XMPPService singleton for the IM channel. login first builds a connection
 * configuration from ServerUrl and AppContext, then installs the token-based auth mechanism, the
 * presence extension provider and the message and presence listeners, and only then calls isStart.
 * isConnected and disConnect delegate straight to the singleton. sendMessageToIM builds a chat
 * Message addressed to user@IM_DOMAIN and sends it only when the singleton already holds a
 * connection, so nothing goes out before login has run.
 */
package com.dalmeto.server.im;

import com.dalmeto.account.login.model.DeviceInfo;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.XMPPService;
import com.dalmeto.util.protocol.xmpp.listener.PacketListenerEntity;
import com.dalmeto.util.protocol.xmpp.listener.XMPPMessageListener;
import com.dalmeto.util.protocol.xmpp.listener.XMPPPresenceListener;
import com.huawei.termcloud.uniaccount.crypt.CryptUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.MessageEventManager;

public class XMPPManage {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPManage.class);
	
	/**
	 * 功能描述：判断im是否登录
	 *
	 * @return
	 * 返回类型：boolean
	 */
	public static boolean isConnected(){
		return XMPPService.getInstance().isConnectedIM();
	}
	
	/**
	 * 功能描述：断开连接
	 * 返回类型：void
	 */
	public static void disConnect(){
		XMPPService.getInstance().dissConnection();
	}
	
	public static void login()
	{
		//初始化配置
		initXMPPServiceConfig();

		XMPPService.getInstance().isStart();
	}
	
	private static void initXMPPServiceConfig() {
		
		// Integer.parseInt throws NumberFormatException if IM_PORT is not a decimal number.
		ConnectionConfiguration config = new ConnectionConfiguration(	ServerUrl.IM_HOST,
																		Integer.parseInt(ServerUrl.IM_PORT),
																		ServerUrl.IM_DOMAIN);
		
		// The credential is a query-style string of service token, DeviceType 0, device ID and app
		// ID. It is Base64-encoded and passed with mechanism name SERVICETOKEN and
		// ServiceTokenMechanism as its handler.
		String serviceToken = "serviceToken=" + AppContext.getInstance().getServiceToken() + "&DeviceType=0&DeviceID=" + DeviceInfo.getDeviceId() +"&appID=com.huawei.AimiShow";
		XMPPService.getInstance().initXMPPServiceConfig(	config,
															AppContext.getInstance().getLoginUserId(),
															CryptUtil.encodeToBase64(serviceToken),
															AppContext.getInstance().getResource(),
															"SERVICETOKEN",
															ServiceTokenMechanism.class);
		//配置extensionProvider
		XMPPService.getInstance().addExtensionProviders(new XMPPPresenceProvider());
		
		/**
		 * 添加可接收的extension
		 */
		XMPPPresenceListener.getInstance().addExtensions(new XMPPReceivePacket());
		
		/**
		 * 注册listener
		 */
		XMPPService.getInstance().registerPacketListener(
				new PacketListenerEntity(XMPPMessageListener.getInstance(), Message.class),
				new PacketListenerEntity(XMPPPresenceListener.getInstance(), Presence.class)
				);
	}
	
	/**
	 * 功能描述：发送消息给im server
	 *
	 * @param toUid
	 * @param msg
	 * 返回类型：void
	 */
	public static void sendMessageToIM(String toUid, String msg) {
		Message mmessage = new Message(createJid(toUid), Message.Type.chat);
		mmessage.setFrom(AppContext.getInstance().getLoginUserId());
        mmessage.setBody(msg);

        XMPPConnection mXmppConnection = XMPPService.getInstance().getConnection();
        // With no connection the message is dropped without error or log.
        if (mXmppConnection != null) {
        	// Smack's four flags ask for offline, delivered, displayed and composing event
        	// notifications.
        	MessageEventManager.addNotificationsRequests(mmessage, true, true, true, true);
        	mmessage.getPacketID();
        	mXmppConnection.sendPacket(mmessage);
        	logger.d("sendMessageToIM The im message is sent:" + mmessage.getBody());
        }
    }
	
	private static String createJid(String to) {
    	// For "42" this gives "42@" plus IM_DOMAIN; a null id becomes "null@" plus the domain.
    	return new StringBuilder(String.valueOf(to)).append("@").append(ServerUrl.IM_DOMAIN).toString();
    }
	
}
