// Stand-in for the XMPP server (IM_HOST:IM_PORT): stream, SERVICETOKEN login, bind, session, roster, presence, and the relay of show changes to friends online.
package stubs;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XmppServer {

    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

    private final Backend backend;
    private final ServerSocket server;
    private final AtomicInteger nextStream = new AtomicInteger(1);
    /** User id -> its stream, once it has sent its available presence. */
    private final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private XmppServer(Backend backend, ServerSocket server) {
        this.backend = backend;
        this.server = server;
    }

    /** Starts on the port of the setting dalmeto.im.port when it is set, else on a free port. */
    public static XmppServer start(Backend backend) throws IOException {
        int port = Integer.parseInt(System.getProperty("dalmeto.im.port", "0"));
        XmppServer xmpp = new XmppServer(backend, new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        backend.presence.relay = xmpp::showChanged;
        Thread accept = new Thread(xmpp::accept, "XmppServer");
        accept.setDaemon(true);
        accept.start();
        return xmpp;
    }

    public boolean online(String user) {
        return online.containsKey(user);
    }

    /** What happened so far, one line each, e.g. "auth 1001", "bind 1001/show", "presence 1001 available". */
    public List<String> events() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** Sends the user's new show to each friend online. */
    void showChanged(String user, String showType, String cartonId) {
        for (String friend : backend.friends.friendsOf(user)) {
            Session session = online.get(friend);
            if (session != null) {
                session.send("<presence from='" + esc(user) + "@" + session.domain + "/show' to='" + session.jid
                        + "'><tiantianhome showtype='" + esc(showType) + "' cartonid='" + esc(cartonId) + "'/></presence>");
                log.add("relay " + user + " -> " + friend);
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> new Session(socket).run(), "XmppSession");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One client stream. */
    private final class Session {
        private final Socket socket;
        private String domain;
        private String user;
        private String jid;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                StanzaReader in = new StanzaReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String item; (item = in.next()) != null && !item.startsWith("</stream:stream"); ) {
                    if (item.startsWith("<stream:stream")) {
                        open(item);
                    } else if (!handle(parse(item))) {
                        break;
                    }
                }
                send("</stream:stream>");
            } catch (Exception e) {
                // the client went away
            } finally {
                if (user != null) {
                    online.remove(user, this);
                    log.add("closed " + user);
                }
            }
        }

        /** Answers a stream header: before login SERVICETOKEN is offered, after it bind and session. */
        private void open(String header) throws Exception {
            domain = parse(header.replaceFirst(">$", "/>")).getAttribute("to");
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='s" + nextStream.getAndIncrement() + "' from='" + esc(domain) + "' version='1.0'><stream:features>"
                    + (user == null ? "<mechanisms xmlns='" + SASL + "'><mechanism>SERVICETOKEN</mechanism></mechanisms>"
                            : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                    + "</stream:features>");
        }

        /** Handles one stanza; false ends the stream. */
        private boolean handle(Element stanza) {
            String name = stanza.getLocalName();
            if ("auth".equals(name)) {
                return auth(stanza);
            }
            if (user == null) {
                // A stanza other than auth before login ends the stream with only a closing tag,
                // where a standard XMPP server first sends a not-authorized stream error.
                return false;
            }
            if ("iq".equals(name)) {
                iq(stanza);
            } else if ("presence".equals(name)) {
                String type = stanza.getAttribute("type");
                if (type.isEmpty() || "available".equals(type)) {
                    // Presence is only recorded here and not passed on to roster contacts, as a
                    // standard XMPP server would do; friends hear only show changes, through
                    // showChanged.
                    online.put(user, this);
                } else if ("unavailable".equals(type)) {
                    online.remove(user, this);
                }
                log.add("presence " + user + " " + (type.isEmpty() ? "available" : type));
            }
            return true;
        }

        /** SERVICETOKEN: Base64 of "serviceToken=T&DeviceType=..&DeviceID=..&appID=.."; T must be a token the backend issued. */
        private boolean auth(Element auth) {
            String token = null;
            if ("SERVICETOKEN".equals(auth.getAttribute("mechanism"))) {
                try {
                    String text = new String(Base64.getMimeDecoder().decode(auth.getTextContent().trim()), StandardCharsets.UTF_8);
                    for (String pair : text.split("&")) {
                        if (pair.startsWith("serviceToken=")) {
                            token = pair.substring("serviceToken=".length());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    token = null;
                }
            }
            String id = token == null ? null : backend.tokens.get(token);
            if (id == null) {
                log.add("auth failed");
                send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                // The stream stays open for another try, as XMPP servers keep it after a refusal.
                return true;
            }
            user = id;
            log.add("auth " + user);
            send("<success xmlns='" + SASL + "'/>");
            return true;
        }

        private void iq(Element iq) {
            String type = iq.getAttribute("type");
            String id = esc(iq.getAttribute("id"));
            Element query = first(iq);
            String ns = query == null ? "" : query.getNamespaceURI();
            if ("set".equals(type) && "urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
                Element resource = first(query);
                // With no resource requested, the resource is always "show", where a standard XMPP
                // server makes up a resource of its own.
                jid = user + "@" + domain + "/" + (resource == null ? "show" : resource.getTextContent().trim());
                log.add("bind " + jid.replace("@" + domain, ""));
                send("<iq type='result' id='" + id + "'><bind xmlns='" + ns + "'><jid>" + esc(jid) + "</jid></bind></iq>");
            } else if ("set".equals(type) && "urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
                send("<iq type='result' id='" + id + "'/>");
            } else if ("get".equals(type) && "jabber:iq:roster".equals(ns)) {
                StringBuilder items = new StringBuilder();
                for (String friend : backend.friends.friendsOf(user)) {
                    // Every friend is listed with subscription 'both' whatever was agreed, unlike
                    // a roster kept by a standard XMPP server.
                    items.append("<item jid='").append(esc(friend)).append('@').append(esc(domain)).append("' subscription='both'/>");
                }
                log.add("roster " + user);
                send("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
            } else if ("get".equals(type) || "set".equals(type)) {
                send("<iq type='error' id='" + id + "'><error type='cancel'><service-unavailable"
                        + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        synchronized void send(String xml) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the client went away
            }
        }
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static Element first(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Splits the stream into its header, its stanzas and its end; whitespace between stanzas (keep-alives) is skipped. */
    private static final class StanzaReader {
        private final Reader in;

        StanzaReader(Reader in) {
            this.in = in;
        }

        String next() throws IOException {
            StringBuilder stanza = new StringBuilder();
            int depth = 0;
            for (int c; (c = in.read()) != -1; ) {
                if (c != '<') {
                    if (depth > 0) {
                        stanza.append((char) c);
                    }
                    continue;
                }
                String tag = tag();
                if (tag.startsWith("<?")) {
                    continue;
                }
                if (tag.startsWith("<stream:stream") || tag.startsWith("</stream:stream")) {
                    return tag;
                }
                stanza.append(tag);
                depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1;
                if (depth == 0) {
                    return stanza.toString();
                }
            }
            return null;
        }

        /** The rest of a tag whose '<' was read, up to its '>' outside quotes. */
        private String tag() throws IOException {
            StringBuilder tag = new StringBuilder("<");
            char quote = 0;
            for (int c; (c = in.read()) != -1; ) {
                tag.append((char) c);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    return tag.toString();
                }
            }
            throw new IOException("stream ended inside a tag");
        }
    }
}
