// Stand-in for the TPF weibo-binding endpoints (getAouthUrl, showSyncAccount, syncAccout, delSyncAccout) and the weibo sign-in service whose page ends on the callback address.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsRoutes {

    private static final String OK = "00000000";
    private static final String REFUSED = "00000001";

    private final Backend backend;
    /** user id -> account type ("sina", "tencent") -> status "1" bound, "2" token expired. */
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<String, Map<String, String>>();
    /** sign-in state -> {user id, type} while the user signs in. */
    private final Map<String, String[]> signIns = new ConcurrentHashMap<String, String[]>();
    /** code the sign-in page issued -> its state; a code binds once. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();

    SettingsRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        backend.route("DSMMessage/getAouthUrl.action", request -> {
            JSONObject body = new JSONObject(request.body);
            String user = body.optString("userID");
            String type = body.optString("type");
            if (user.isEmpty() || !isType(type)) {
                return reply(REFUSED);
            }
            String state = UUID.randomUUID().toString();
            signIns.put(state, new String[] { user, type });
            return Backend.Reply.json(new JSONObject().put("returnCode", OK)
                    .put("url", backend.url() + "weibo/authorize?type=" + type + "&state=" + state)
                    .put("callbackUrl", backend.url() + "weibo/callback").toString());
        });
        backend.route("DSMMessage/showSyncAccount.action", request -> {
            String user = new JSONObject(request.body).optString("userID");
            if (user.isEmpty()) {
                return reply(REFUSED);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> account : accountsOf(user).entrySet()) {
                list.put(new JSONObject().put("type", account.getKey()).put("status", account.getValue()));
            }
            return Backend.Reply.json(new JSONObject().put("returnCode", OK).put("syncAccountList", list).toString());
        });
        backend.route("DSMMessage/syncAccout.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Map<String, String> params = query(body.optString("callbackUrl"));
            String state = codes.remove(params.getOrDefault("code", ""));
            String[] signIn = state == null || !state.equals(params.get("state")) ? null : signIns.remove(state);
            if (signIn == null || !signIn[0].equals(body.optString("userID")) || !signIn[1].equals(body.optString("type"))) {
                return reply(REFUSED);
            }
            accountsOf(signIn[0]).put(signIn[1], "1");
            return reply(OK);
        });
        backend.route("DSMMessage/delSyncAccout.action", request -> {
            JSONObject body = new JSONObject(request.body);
            return reply(accountsOf(body.optString("userID")).remove(body.optString("type")) == null ? REFUSED : OK);
        });
        // The weibo sign-in page: a form whose "Allow" answers with the callback address.
        backend.route("weibo/authorize", request -> {
            String state = request.query.getOrDefault("state", "");
            if (!signIns.containsKey(state)) {
                return Backend.Reply.status(400);
            }
            // The page asks for no account or password: "Allow" alone leads to a code, unlike a
            // weibo sign-in, which has the user sign in first.
            return Backend.Reply.text("text/html; charset=UTF-8", "<html><body><h1>Sign in to " + request.query.get("type")
                    + " weibo</h1><form action=\"allow\" method=\"get\"><input type=\"hidden\" name=\"state\" value=\""
                    + state + "\"/><input type=\"submit\" value=\"Allow\"/></form></body></html>");
        });
        backend.route("weibo/allow", request -> {
            String state = request.query.getOrDefault("state", "");
            if (!signIns.containsKey(state)) {
                return Backend.Reply.status(400);
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, state);
            Backend.Reply reply = Backend.Reply.status(302);
            return reply.header("Location", backend.url() + "weibo/callback?code=" + code + "&state=" + state);
        });
        backend.route("weibo/callback", request -> Backend.Reply.text("text/html; charset=UTF-8",
                "<html><body>Signed in.</body></html>"));
    }

    /** The server finds the weibo token of a bound account expired; returns the type 5 push it sends. */
    public String expire(String user, String type) throws Exception {
        accountsOf(user).replace(type, "2");
        return new JSONObject().put("type", "5").put("networkID", type).toString();
    }

    /** Status of each bound account of a user. */
    public Map<String, String> accountsOf(String user) {
        return accounts.computeIfAbsent(user, u -> new ConcurrentHashMap<String, String>());
    }

    private static boolean isType(String type) {
        return "sina".equals(type) || "tencent".equals(type);
    }

    private static Backend.Reply reply(String code) throws Exception {
        return Backend.Reply.json(new JSONObject().put("returnCode", code).toString());
    }

    private static Map<String, String> query(String url) {
        Map<String, String> params = new ConcurrentHashMap<String, String>();
        String raw = url.isEmpty() ? null : URI.create(url).getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }
}
