package com.dalmeto.util.protocol.xmpp.extension;

import org.jivesoftware.smack.provider.PacketExtensionProvider;

/**
 * A packet extension provider that names the element and namespace it parses, so that
 * XMPPService.addExtensionProviders can register it with Smack's ProviderManager.
 */
public interface XMPPExtensionProvider extends PacketExtensionProvider {

    public String getElementname();

    public String getNamespace();

}
