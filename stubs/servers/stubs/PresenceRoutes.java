// Stand-in for the IM server's HTTP plugin updateImage/updateservice: a user's new show, kept as a notice, queued for
// each friend's IM getmessage and relayed by XmppServer to the friends online.
package stubs;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class PresenceRoutes {

    /** Where a show change goes: the XMPP stand-in, once started. */
    public interface Relay {
        void showChanged(String userId, String showType, String cartonId);
    }

    private final Backend backend;
    volatile Relay relay;

    /** "uid showtype cartonid" of every updateservice notice, in order. */
    public final List<String> notices = Collections.synchronizedList(new ArrayList<String>());

    PresenceRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        // Body: <presence from="uid@domain/show"><tiantianhome><showtype>S</showtype><cartonid>C</cartonid></tiantianhome></presence>
        backend.route("plugins/updateImage/updateservice", request -> {
            Element presence = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request.body))).getDocumentElement();
            String from = presence.getAttribute("from");
            String showType = text(presence, "showtype");
            String cartonId = text(presence, "cartonid");
            if (!from.contains("@") || showType.isEmpty() || cartonId.isEmpty()) {
                return Backend.Reply.status(400);
            }
            notices.add(from.substring(0, from.indexOf('@')) + " " + showType + " " + cartonId);
            showChanged(from.substring(0, from.indexOf('@')), showType, cartonId);
            return Backend.Reply.xml("<result><resultCode>0000</resultCode></result>");
        });
    }

    /** A user's show changed: each friend's IM getmessage gets it, and the friends online get it at once. */
    private void showChanged(String userId, String showType, String cartonId) {
        for (String friend : backend.friends.friendsOf(userId)) {
            backend.account.showChanged(friend, userId, showType, cartonId, "");
        }
        Relay to = relay;
        if (to != null) {
            to.showChanged(userId, showType, cartonId);
        }
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).getLength() == 0 ? ""
                : parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
