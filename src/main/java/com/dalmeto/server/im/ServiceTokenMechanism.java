package com.dalmeto.server.im;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * SASL mechanism "SERVICETOKEN": the client proves itself with the service token of the account
 * login instead of a password. XMPPService registers it under that name before connecting.
 *
 * The password handed to login is already the Base64 text of
 * "serviceToken=...&DeviceType=0&DeviceID=...&appID=..." (XMPPManage), so it is sent unchanged as
 * the initial response: {@code <auth mechanism="SERVICETOKEN" xmlns="urn:ietf:params:xml:ns:xmpp-sasl">BASE64</auth>}.
 * The mechanism has no javax.security.sasl client, so the base class's SaslClient is never used.
 */
public class ServiceTokenMechanism extends SASLMechanism {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(ServiceTokenMechanism.class);

	public ServiceTokenMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "SERVICETOKEN";
	}

	@Override
	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		this.authenticationId = username;
		this.hostname = host;
		this.password = password;
		authenticate();
	}

	@Override
	protected void authenticate() throws IOException, XMPPException {
		logger.d("authenticate SERVICETOKEN user==" + authenticationId);
		getSASLAuthentication().send(new AuthMechanism(getName(), password));
	}

	/**
	 * The token says all there is to say in the initial response, so a challenge gets an empty
	 * response.
	 */
	@Override
	public void challengeReceived(String challenge) throws IOException {
		getSASLAuthentication().send(new Response());
	}
}
