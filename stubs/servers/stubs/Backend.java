// Stand-in for the app's backend servers (TPF, TPFS, IM HTTP, TSS, sync and the account server), all on
// one plain-HTTP port of 127.0.0.1 that the setting dalmeto.server points at. State is kept in memory.
// Each group of endpoints is a Routes class beside this file that registers its paths here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class Backend {

    /** One endpoint: answers a request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** What arrived: method, path (without leading or doubled slashes), query, headers, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final byte[] bytes;
        public final String body;

        Request(HttpExchange exchange, String path, byte[] bytes) {
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** What goes back. */
    public static final class Reply {
        public int status = 200;
        public String contentType = "text/plain; charset=UTF-8";
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        public static Reply text(String contentType, String text) {
            Reply reply = new Reply();
            reply.contentType = contentType;
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply json(String json) {
            return text("application/json; charset=UTF-8", json);
        }

        public static Reply xml(String xml) {
            return text("text/xml; charset=UTF-8", xml);
        }

        public static Reply bytes(byte[] bytes) {
            Reply reply = new Reply();
            reply.contentType = "application/octet-stream";
            reply.body = bytes;
            return reply;
        }

        public static Reply status(int status) {
            Reply reply = new Reply();
            reply.status = status;
            return reply;
        }

        Reply status(int status, String contentRange) {
            this.status = status;
            return header("Content-Range", contentRange);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

    /** State the endpoint groups share: service token -> user id, and user id -> phone number. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    public final Map<String, String> phones = new ConcurrentHashMap<String, String>();

    /** The endpoint groups, each a Routes class beside this one. */
    public final PackageRoutes packages = new PackageRoutes(this);
    public final AccountRoutes account = new AccountRoutes(this);
    public final SettingsRoutes settings = new SettingsRoutes(this);
    public final PresenceRoutes presence = new PresenceRoutes(this);
    public final PushRoutes push = new PushRoutes(this);
    public final CallRoutes call = new CallRoutes(this);
    public final FriendRoutes friends = new FriendRoutes(this);
    public final ProfileRoutes profiles = new ProfileRoutes(this);
    public final MarketRoutes market = new MarketRoutes(this);
    public final MonitorRoutes monitor = new MonitorRoutes(this);

    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /** Registers a route for a path such as "DSMMessage/serviceTokenAuth.action". */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts on the port of the setting dalmeto.server when it is set, else on a free port. */
    public static Backend start() throws IOException {
        String setting = System.getProperty("dalmeto.server");
        int port = setting == null ? 0 : java.net.URI.create(setting).getPort();
        Backend backend = new Backend();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        backend.server.start();
        backend.packages.install();
        backend.account.install();
        backend.settings.install();
        backend.presence.install();
        backend.push.install();
        backend.call.install();
        backend.friends.install();
        backend.profiles.install();
        backend.market.install();
        backend.monitor.install();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD path" of every request so far, in order. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        java.net.URI uri = exchange.getRequestURI();
        // A path that starts with "//" (a base ending in "/" joined to "/DSMMessage/...") parses as an authority;
        // a request through a proxy names its scheme and host, which are not part of the path.
        String host = uri.getScheme() == null ? uri.getRawAuthority() : null;
        String path = ((host == null ? "" : host + "/") + uri.getPath())
                .replaceAll("/+", "/").replaceFirst("^/", "");
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                bytes = in.readAllBytes();
            }
        }
        Request request = new Request(exchange, path, bytes);
        log.add(request.method + " " + path);
        Route route = routes.get(path);
        Reply reply;
        try {
            reply = route == null ? Reply.status(404) : route.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        System.out.println("[Backend] " + request.method + " /" + path + " -> " + reply.status + " "
                + reply.body.length + " B");
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
