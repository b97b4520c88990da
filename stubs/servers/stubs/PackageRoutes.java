// Stand-in for the TPF trade and download endpoints (createTrade, getDownloadUrl) and the package file
// server. A package is a zip built at run time from the folder stubs/packages/<contentCode>/ (or
// <contentCode>_tel/ for a call-show package asked for with fileType 2), or one a test registers.
package stubs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PackageRoutes {

    /** Folder of package sources, stubs/packages under the project. */
    public static final File SOURCES = new File(System.getProperty("user.dir"), "stubs/packages");

    private final Backend backend;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> trades = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextTrade = new AtomicInteger(1);

    PackageRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        backend.route("DSMMessage/createTrade.action", request -> {
            String code = new JSONObject(request.body).getString("contentCode");
            if (find(code) == null) {
                return Backend.Reply.xml("<createTradeResp><operResultCode>1</operResultCode><tradeID></tradeID></createTradeResp>");
            }
            String trade = "T" + nextTrade.getAndIncrement();
            trades.put(trade, code);
            return Backend.Reply.xml("<createTradeResp><operResultCode>0</operResultCode><tradeID>" + trade
                    + "</tradeID></createTradeResp>");
        });
        backend.route("DSMMessage/getDownloadUrl.action", request -> {
            JSONObject body = new JSONObject(request.body);
            String code = body.getString("contentCode");
            if (body.has("tradeID") && !code.equals(trades.get(body.getString("tradeID")))) {
                return Backend.Reply.xml("<GetDownloadUrlResp><operResultCode>1</operResultCode><downloadURL></downloadURL></GetDownloadUrlResp>");
            }
            String name = "2".equals(body.optString("fileType")) && find(code + "_tel") != null ? code + "_tel" : code;
            byte[] zip = find(name);
            if (zip == null) {
                return Backend.Reply.xml("<GetDownloadUrlResp><operResultCode>1</operResultCode><downloadURL></downloadURL></GetDownloadUrlResp>");
            }
            return Backend.Reply.xml("<GetDownloadUrlResp><operResultCode>0</operResultCode><downloadURL>" + backend.url()
                    + "packages/" + name + ".zip</downloadURL><packageSize>" + zip.length + "</packageSize></GetDownloadUrlResp>");
        });
    }

    /** Serves a file at url()+path, for example "packages/C1.zip" or an image. */
    public String put(String path, byte[] bytes) {
        files.put(path, bytes);
        backend.route(path, request -> serve(request, files.get(path)));
        return backend.url() + path;
    }

    /** The zip of a package: registered, or built from stubs/packages/<name>/. */
    public byte[] find(String name) throws IOException {
        String path = "packages/" + name + ".zip";
        if (!files.containsKey(path)) {
            File folder = new File(SOURCES, name);
            if (!folder.isDirectory()) {
                return null;
            }
            put(path, zip(folder));
        }
        return files.get(path);
    }

    /** Zips a folder, its own name left out of the entry names. */
    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            add(out, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                out.closeEntry();
                add(out, child, prefix + child.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                out.write(Files.readAllBytes(child.toPath()));
                out.closeEntry();
            }
        }
    }

    /** Whole body, or the asked Range for a resumed download. */
    private static Backend.Reply serve(Backend.Request request, byte[] bytes) {
        String range = request.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            byte[] part = java.util.Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
            return Backend.Reply.bytes(part).status(206, "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        return Backend.Reply.bytes(bytes);
    }
}
