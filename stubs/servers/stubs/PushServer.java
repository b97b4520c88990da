// Stand-in for the push server and its TRS (route) server: TLS on 127.0.0.1 with the stand-in CA of stubs/push.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The push server speaks the agent's frames: a command byte, then its body. It answers a device
 * registration (0xD2: device id in 16 bytes, network type) with 0xD3 and the result, then hands the
 * device its token in a push (0xA0: message id 8, token length 1, token, data length 2, data); it
 * answers a heartbeat (0xDA: minutes) with 0xDB. The token of a device is the MD5 of its id.
 * The TRS server answers GET or POST /TRSServer/TRSRequest with one JSON line naming this server.
 */
public final class PushServer {

    /** Keystore of the stand-in (key and self-signed CA certificate; the app's asset trusts it). */
    public static final File KEYSTORE = new File(System.getProperty("user.dir"), "stubs/push/server.p12");

    private final SSLServerSocket pushSocket;
    private final HttpsServer trs;
    private final Map<String, DataOutputStream> devices = new ConcurrentHashMap<String, DataOutputStream>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicLong nextMsgId = new AtomicLong(1);

    /** What the TRS answers: result 0 names this server; the heartbeat limits are in seconds. */
    public volatile int trsResult = 0;
    public volatile int wifiMinHeartbeat = 120;
    public volatile int wifiMaxHeartbeat = 300;
    /** When false, heartbeats go unanswered. */
    public volatile boolean answerHeartbeats = true;
    /** A slow network: a push's data follows its header after this many milliseconds. */
    public volatile int pushDataDelay = 0;

    private PushServer(SSLContext tls) throws IOException {
        pushSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        trs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        trs.setHttpsConfigurator(new HttpsConfigurator(tls));
        trs.createContext("/TRSServer/TRSRequest", exchange -> {
            Map<String, String> query = new ConcurrentHashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String imei = query.getOrDefault("IMEI", "");
            int result = imei.matches("[0-9A-Fa-f]{14,16}") ? trsResult : 2;
            log.add("trs " + exchange.getRequestMethod() + " IMEI=" + imei + " -> " + result);
            String json = result != 0 ? "{\"result\":" + result + "}"
                    : "{\"result\":0,\"serverIp\":\"127.0.0.1\",\"serverPort\":" + pushSocket.getLocalPort()
                    + ",\"belongId\":\"1\",\"wifiMinHeartbeat\":" + wifiMinHeartbeat + ",\"wifiMaxHeartbeat\":" + wifiMaxHeartbeat
                    + ",\"serverRec1_min\":5,\"serverRec2_min\":10,\"serverRec3_min\":20}";
            byte[] body = (json + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Starts both servers on free ports of 127.0.0.1. */
    public static PushServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, "123456".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "123456".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        PushServer server = new PushServer(tls);
        server.trs.start();
        Thread accept = new Thread(server::acceptLoop, "PushServer-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** The value for the agent's config item cloudpush_trsIp. */
    public String trsAddress() {
        return "127.0.0.1:" + trs.getAddress().getPort();
    }

    public static String tokenOf(String deviceId) throws Exception {
        return md5(deviceId.getBytes(StandardCharsets.US_ASCII));
    }

    /** The MD5 of the data in lower-case hex, as a token and as the update file list give it. */
    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** Pushes data to a connected device; false when it is not connected or hangs up during the push. */
    public boolean push(String deviceId, byte[] data) throws Exception {
        DataOutputStream out = devices.get(deviceId);
        if (out == null) {
            return false;
        }
        try {
            sendPush(out, deviceId, data);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean isConnected(String deviceId) {
        return devices.containsKey(deviceId);
    }

    /** What happened so far, one line per event, such as "register 356938035643809 net 1". */
    public List<String> events() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = pushSocket.accept();
                Thread session = new Thread(() -> serve(socket), "PushServer-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String deviceId = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            int cmd;
            while ((cmd = in.read()) != -1) {
                if (cmd == 0xD2) {
                    byte[] id = new byte[16];
                    in.readFully(id);
                    int net = in.readByte();
                    deviceId = new String(id, StandardCharsets.US_ASCII).replace("\0", "");
                    devices.put(deviceId, out);
                    log.add("register " + deviceId + " net " + net);
                    synchronized (out) {
                        out.write(new byte[]{(byte) 0xD3, 0});
                        out.flush();
                    }
                    sendPush(out, deviceId, new byte[0]);
                } else if (cmd == 0xDA) {
                    int minutes = in.readUnsignedByte();
                    log.add("heartbeat " + deviceId + " next " + minutes + "min");
                    if (answerHeartbeats) {
                        synchronized (out) {
                            out.write(0xDB);
                            out.flush();
                        }
                    }
                } else {
                    log.add("unknown command " + Integer.toHexString(cmd) + " from " + deviceId);
                    break;
                }
            }
        } catch (IOException e) {
            log.add("closed " + deviceId + ": " + e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (deviceId != null) {
                devices.remove(deviceId, out);
                log.add("gone " + deviceId);
            }
        }
    }

    private void sendPush(DataOutputStream out, String deviceId, byte[] data) throws Exception {
        byte[] token = tokenOf(deviceId).getBytes(StandardCharsets.US_ASCII);
        synchronized (out) {
            out.write(0xA0);
            out.writeLong(nextMsgId.getAndIncrement());
            out.write(token.length);
            out.write(token);
            out.writeShort(data.length);
            if (pushDataDelay > 0) {
                out.flush();
                Thread.sleep(pushDataDelay);
            }
            out.write(data);
            out.flush();
        }
        log.add("push " + deviceId + " " + data.length + "B");
    }
}
