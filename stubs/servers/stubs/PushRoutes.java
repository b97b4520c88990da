// Stand-in for the push agent's update server (check.action, filelist.xml, changelog, the package) and the push server.
package stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The update server answers under PushService/v2/, the path of the agent's update URL; the agent
 * reaches it through the HTTP proxy the device names (the backend's port). It offers one newer
 * version of the agent when the check names an older version code; the package is a file made at
 * run time. The push server (TLS) starts when first asked for.
 */
public final class PushRoutes {

    public static final int VERSION_CODE = 1200;
    public static final String VERSION_NAME = "1.2.0";
    public static final String FILE = "PushAgent.apk";
    private static final String BASE = "PushService/v2/";

    private final Backend backend;
    private final byte[] apk = new byte[100 * 1024];
    private PushServer server;

    PushRoutes(Backend backend) {
        this.backend = backend;
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) ("PushAgent " + VERSION_NAME + "\n").charAt(i % 16);
        }
    }

    /** The push and TRS stand-in of this backend, started on first use. */
    public synchronized PushServer server() throws Exception {
        if (server == null) {
            server = PushServer.start();
        }
        return server;
    }

    void install() {
        backend.route(BASE + "check.action", request -> {
            JSONObject rules = new JSONObject(request.body).getJSONObject("rules");
            if (Integer.parseInt(rules.getString("PackageVersionCode")) >= VERSION_CODE) {
                return Backend.Reply.json("{\"status\":\"1\"}");
            }
            String url = "http://" + request.header("Host") + "/" + BASE;
            return Backend.Reply.json("{\"status\":\"0\",\"components\":[{\"name\":\"PushAgent\",\"description\":\"Push agent "
                    + VERSION_NAME + "\",\"version\":\"" + VERSION_NAME + "\",\"versionID\":\"" + VERSION_CODE
                    + "\",\"createTime\":\"20240101\",\"url\":\"" + url + "\"}]}");
        });
        backend.route(BASE + "full/filelist.xml", request -> Backend.Reply.xml(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelist><file><spath>" + FILE + "</spath><dpath>" + FILE
                + "</dpath><size>" + apk.length + "</size><md5>" + PushServer.md5(apk) + "</md5><operation>install</operation>"
                + "<packageName>com.huawei.android.pushagent</packageName><versionName>" + VERSION_NAME
                + "</versionName><versionCode>" + VERSION_CODE + "</versionCode></file><file><spath>changelog</spath>"
                + "<dpath>changelog</dpath></file></filelist>"));
        backend.route(BASE + "full/changelog", request -> Backend.Reply.text("text/plain; charset=UTF-8",
                VERSION_NAME + ": steadier push connection"));
        backend.route(BASE + "full/" + FILE, request -> Backend.Reply.bytes(apk));
    }

    /** The package the update server hands out. */
    public byte[] apk() {
        return apk.clone();
    }
}
