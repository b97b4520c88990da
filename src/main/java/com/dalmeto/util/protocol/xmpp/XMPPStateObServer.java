/*
 * Base observer that turns each XMPPService state notification into a call to one empty hook
 * method, so subclasses override only the hooks they need. A code with no case here falls to
 * default and calls no hook.
 */
package com.dalmeto.util.protocol.xmpp;

import java.util.Observable;
import java.util.Observer;

public class XMPPStateObServer implements Observer {

    @Override
    public  void update(Observable observable, Object data) {
        // The cast relies on data being an XMPPState; every notification from XMPPService passes
        // its shared mFailure object.
        XMPPState xmppState = (XMPPState) data;
        switch (xmppState.mFailureCode) {
            case XMPPState.XMPP_CONFIG_ERROR : {
                configError();
            }
            break;
            case XMPPState.XMPP_CONNECTED : {
                connected();
            }
            break;
            case XMPPState.XMPP_CONNECTING : {
                connectinng();
            }
            break;
            case XMPPState.XMPP_DISCONNECTED : {
                disconnected();
            }
            break;
            case XMPPState.XMPP_DISCONNECTING: {
                disconnecting();
            }
            break;
            default:
        }
    }

    public void connectinng() {

    }

    public void disconnected() {

    }

    public void connected() {

    }

    public void disconnecting() {

    }

    public void xmppError() {

    }

    public void configError() {

    }

}
