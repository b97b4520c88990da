// Stand-in for the TPF friend endpoints (friend list, remark, a friend's history, head images), the sync server's contact upload, and broken or slow package downloads.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class FriendRoutes {

    private final Backend backend;

    /** The Range header of every ranged file request, in order. */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    FriendRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
    }

    /**
     * Serves bytes at path (for a package "packages/<code>.zip", whose zip PackageRoutes.find gives);
     * each request waits for one permit of the returned semaphore (at most 20 s).
     */
    public Semaphore gate(String path, byte[] bytes) {
        Semaphore gate = new Semaphore(0);
        backend.route(path, request -> {
            gate.tryAcquire(20, TimeUnit.SECONDS);
            return serve(request, bytes);
        });
        return gate;
    }

    /**
     * Serves bytes at path; the first request is sent on to a connection that gives a 200 with the
     * full length, sends the first cut bytes and then breaks (reset). Later requests get the
     * bytes, or the asked Range with 206.
     */
    public void cutOnce(String path, byte[] bytes, int cut) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.ISO_8859_1));
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // the request head
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes, 0, cut);
                out.flush();
                Thread.sleep(500);
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "broken-connection");
        thread.setDaemon(true);
        thread.start();
        String broken = "http://127.0.0.1:" + server.getLocalPort() + "/" + path;
        boolean[] first = { true };
        backend.route(path, request -> {
            synchronized (first) {
                if (first[0]) {
                    first[0] = false;
                    return Backend.Reply.status(307).header("Location", broken);
                }
            }
            return serve(request, bytes);
        });
    }

    /** Whole body, or the asked Range with 206. */
    private Backend.Reply serve(Backend.Request request, byte[] bytes) {
        String range = request.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return Backend.Reply.bytes(bytes);
        }
        ranges.add(range);
        int from = Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), bytes.length);
        return Backend.Reply.bytes(Arrays.copyOfRange(bytes, from, bytes.length))
                .status(206, "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
    }
}
