// Stand-in for a SyncML-style contact-sync server, the one GzipTool (com.brivovik.rcs.gzip.tool) replays its steps against.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Bodies both ways are zlib streams (Deflater/Inflater, as GzipUtility). A POST to /sync opens a
 * session; every answer's SyncHdr/RespURI names the next address, /sync/&lt;session&gt;/&lt;next MsgID&gt;.
 * A request to any other path gets 404.
 */
public final class StepServer {

    /** One request as received: its path, inflated body, Content-Type header, and the RespURI answered. */
    public record Step(String path, String body, String contentType, String respUri) {}

    private static final Pattern MSG_ID = Pattern.compile("<MsgID>\\s*([^<]*?)\\s*</MsgID>");

    private final HttpServer http;
    private final List<Step> steps = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> nextMsg = new ConcurrentHashMap<>();
    private int sessions;

    private StepServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/sync", this::handle);
        http.start();
    }

    public static StepServer start() throws IOException {
        return new StepServer(0);
    }

    /** The first step's URL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sync";
    }

    public List<Step> steps() {
        return steps;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(raw))) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log(ex.getRequestMethod() + " " + path + " <- " + raw.length + " B, not zlib: 400");
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        String session;
        int msg;
        if (path.equals("/sync")) {
            session = "S" + (++sessions);
            msg = 1;
        } else {
            String[] p = path.split("/");
            session = p.length == 4 && p[1].equals("sync") ? p[2] : "";
            Integer expected = nextMsg.get(session);
            if (expected == null || !p[3].equals(String.valueOf(expected))) {
                log(ex.getRequestMethod() + " " + path + " <- unknown session or step: 404");
                byte[] page = "unknown session or step".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, page.length);
                ex.getResponseBody().write(page);
                ex.close();
                return;
            }
            msg = expected;
        }
        nextMsg.put(session, msg + 1);
        Matcher m = MSG_ID.matcher(body);
        String msgRef = m.find() ? m.group(1) : "0";
        String respUri = url() + "/" + session + "/" + (msg + 1);
        // Only the SyncHdr gets a Status (always 200). The commands in the body get no answer and
        // nothing is synced, unlike a SyncML server, which returns a Status for each command.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SyncML><SyncHdr><VerDTD>1.2</VerDTD>"
                + "<SessionID>" + session + "</SessionID><MsgID>" + msg + "</MsgID>"
                + "<RespURI>" + respUri + "</RespURI></SyncHdr><SyncBody><Status><MsgRef>" + msgRef
                + "</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status><Final/>"
                + "</SyncBody></SyncML>\n";
        steps.add(new Step(path, body, ex.getRequestHeaders().getFirst("Content-Type"), respUri));
        log(ex.getRequestMethod() + " " + path + " <- " + raw.length + " B zlib, " + body.length()
                + " chars, MsgID " + msgRef);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bout)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        byte[] answer = bout.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/vnd.syncml+xml");
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
        log("200 -> " + answer.length + " B zlib, RespURI " + respUri);
    }

    private static void log(String line) {
        System.out.println("[StepServer] " + line);
    }

    /** Usage: StepServer [port]; 0 or none picks a free port. Runs until killed. */
    public static void main(String[] args) throws IOException {
        StepServer server = new StepServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
