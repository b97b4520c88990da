/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.dalmeto.util.protocol.xmpp;

public interface ChatMessageListener {

}
