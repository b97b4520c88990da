// Stand-in for the account (sign-in) server, the TPF login chain, the IM push registration and message fetch, and the TSS client update check with its APK.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Accounts are keyed by their account name ("0086" + mobile number). A login (userSMSAuth) checks the
 * code the server texted (getSMSAuthCode) or the code of the uplink SMS the phone sent (the test hands
 * the sent SMS over as the operator's network would), and issues a service token. The TPF endpoints
 * other than serviceTokenAuth need the session cookie that serviceTokenAuth sets; without a known
 * session they answer with the header sessionStatu: Error.
 */
public final class AccountRoutes {

    /** The number the uplink login SMS is sent to. */
    public static final String GATEWAY = "10657500";

    private static final String ACCOUNT = "AccountServer/IUserInfoMng/";

    private static final String SERVICE_FLAG_OFF = "00000000000";

    private static final String SERVICE_FLAG_ON = "00000100000";

    private static final int MAX_CODES = 5;

    private static final int MAX_WRONG_CODES = 3;

    private static final Pattern UPLINK = Pattern.compile("2:(\\d{4}):([^:]*):([^:]*):(\\d+):\\[huawei\\]");

    private final Backend backend;

    /** The last code texted to each account, kept where the test reads it as the user would. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();

    private final Map<String, AtomicInteger> codeCount = new ConcurrentHashMap<String, AtomicInteger>();

    private final Map<String, AtomicInteger> wrongCount = new ConcurrentHashMap<String, AtomicInteger>();

    /** Uplink SMS received, by the device id it names: {serialID, code, account}. */
    private final Map<String, String[]> uplinks = new ConcurrentHashMap<String, String[]>();

    /** account -> user id */
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();

    private final AtomicInteger nextUser = new AtomicInteger(100001);

    /** Users who opened the service (serviceFlag bit 5) and who subscribed the app (reqClientType 1003). */
    private final Set<String> serviceOpen = ConcurrentHashMap.newKeySet();

    private final Set<String> appSubscribed = ConcurrentHashMap.newKeySet();

    /** user id -> nick name given by replenishAccountSyn */
    public final Map<String, String> nickNames = new ConcurrentHashMap<String, String>();

    /** session id -> user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    /** user id -> push device token registered through IM registerpush */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();

    /** user id -> friends' show changes waiting for IM getmessage: {from, showtype, cartonid, showurl} */
    private final Map<String, List<String[]>> presences = new ConcurrentHashMap<String, List<String[]>>();

    /** The published client: latest version, lowest version still allowed, where its APK is. */
    private volatile String latestVersion;

    private volatile String lowestVersion;

    private volatile String apkFolder;

    /** While true the account server is unreachable (503); while busy, serviceTokenAuth answers busy. */
    public volatile boolean down;

    public volatile boolean busy;

    private final SecureRandom random = new SecureRandom();

    AccountRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        backend.route(ACCOUNT + "getSMSAuthCode", this::getSMSAuthCode);
        backend.route(ACCOUNT + "getUpSMSAccessCode", this::getUpSMSAccessCode);
        backend.route(ACCOUNT + "chkUpSMSAuth", this::chkUpSMSAuth);
        backend.route(ACCOUNT + "userSMSAuth", this::userSMSAuth);
        backend.route(ACCOUNT + "getUserInfo", this::getUserInfo);
        backend.route(ACCOUNT + "chgSubscription", this::chgSubscription);
        backend.route("DSMMessage/serviceTokenAuth.action", this::serviceTokenAuth);
        backend.route("DSMMessage/getUserAppSubInfo.action", this::getUserAppSubInfo);
        backend.route("DSMMessage/replenishAccountSyn.action", this::replenishAccountSyn);
        backend.route("DSMMessage/subscribeApplication.action", this::subscribeApplication);
        backend.route("plugins/aimi/registerpush", this::registerPush);
        backend.route("plugins/aimi/getmessage", this::getMessage);
        backend.route("OUS/webService/checkVersion.action", this::checkVersion);
    }

    // ---- what the test sees or does as the user, the operator's network or the server's owner ----

    /** The code last texted to the account ("0086" + number), or null. */
    public String codeSentTo(String account) {
        return codes.get(account);
    }

    /** The operator's network delivers an SMS that the phone with number from sent to number to. */
    public void uplink(String from, String to, String text) {
        Matcher m = UPLINK.matcher(text);
        if (GATEWAY.equals(to) && m.matches()) {
            uplinks.put(m.group(2), new String[] {m.group(4), m.group(1), "0086" + from});
        }
    }

    /** An account made earlier (for example on another phone): its user id and a fresh service token. */
    public String[] signUp(String account) {
        String user = users.computeIfAbsent(account, a -> String.valueOf(nextUser.getAndIncrement()));
        backend.phones.put(user, account.startsWith("0086") ? account.substring(4) : account);
        return new String[] {user, newToken(user)};
    }

    /** The server no longer accepts the token. */
    public void expire(String token) {
        backend.tokens.remove(token);
    }

    public boolean serviceOpen(String user) {
        return serviceOpen.contains(user);
    }

    public boolean appSubscribed(String user) {
        return appSubscribed.contains(user);
    }

    /** A friend changed their call show: the change waits for the user's next IM getmessage. */
    void showChanged(String user, String friend, String showType, String cartonId, String showUrl) {
        presences.computeIfAbsent(user, u -> new ArrayList<String[]>())
                .add(new String[] {friend, showType, cartonId, showUrl});
    }

    /** Publishes a client version; clients older than lowest must update. Returns the APK's URL. */
    public String publishClient(String latest, String lowest) throws IOException {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.dalmeto\" android:versionName=\"" + latest + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        latestVersion = latest;
        lowestVersion = lowest;
        apkFolder = "OUS/apk/" + latest + "/";
        return backend.packages.put(apkFolder + "ttshow.apk", apk.toByteArray());
    }

    // ---- account server ----

    private Backend.Reply getSMSAuthCode(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        Element req = xml(request.body);
        String account = text(req, "userAccount");
        String resultCode;
        if (account.isEmpty() || !md5(account + ":Realm").equalsIgnoreCase(text(req, "verifyCode"))) {
            resultCode = "70001201";
        } else if (codeCount.computeIfAbsent(account, a -> new AtomicInteger()).incrementAndGet() > MAX_CODES) {
            resultCode = "70002030";
        } else {
            codes.put(account, String.format(Locale.US, "%04d", random.nextInt(10000)));
            wrongCount.remove(account);
            resultCode = "0";
        }
        return Backend.Reply.xml("<SMSAuthCodeRsp resultCode=\"" + resultCode + "\"/>");
    }

    private Backend.Reply getUpSMSAccessCode(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        // Uplink login is offered for SIM cards of the home operators (MCC 460) only.
        String plmn = text(xml(request.body), "plmn");
        String rsp = plmn.startsWith("460")
                ? "<GetUpSMSAccessCodeRsp><smsAccessCode>" + GATEWAY + "</smsAccessCode></GetUpSMSAccessCodeRsp>"
                : "";
        return Backend.Reply.xml("<Rsp resultCode=\"0\">" + rsp + "</Rsp>");
    }

    private Backend.Reply chkUpSMSAuth(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        String[] uplink = uplinks.get(text(xml(request.body), "deviceId"));
        String rsp = uplink == null ? "<existFlag>0</existFlag>"
                : "<existFlag>1</existFlag><serialID>" + uplink[0] + "</serialID>";
        return Backend.Reply.xml("<Rsp resultCode=\"0\"><ChkUpSMSAuthRsp>" + rsp + "</ChkUpSMSAuthRsp></Rsp>");
    }

    private Backend.Reply userSMSAuth(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        Element req = xml(request.body);
        String phone = text(req, "mobilePhone");
        String code = text(req, "smsAuthCode");
        String account;
        String expected;
        if (phone.startsWith("virtualphone=")) {
            String[] uplink = uplinks.get(phone.substring("virtualphone=".length()));
            account = uplink == null ? phone : uplink[2];
            expected = uplink == null ? null : uplink[1];
        } else {
            account = phone;
            expected = codes.get(phone);
        }
        if (expected == null || !expected.equals(code)) {
            int wrong = wrongCount.computeIfAbsent(account, a -> new AtomicInteger()).incrementAndGet();
            return Backend.Reply.xml("<Rsp resultCode=\"" + (wrong > MAX_WRONG_CODES ? "70002044" : "70002039") + "\"/>");
        }
        codes.remove(phone);
        uplinks.remove(phone.substring(phone.indexOf('=') + 1));
        wrongCount.remove(account);
        String[] user = signUp(account);
        return Backend.Reply.xml("<Rsp resultCode=\"0\"><UserSMSAuthRsp><version>02.01</version><userID>" + user[0]
                + "</userID><ServiceToken>" + user[1] + "</ServiceToken><siteID>1</siteID></UserSMSAuthRsp></Rsp>");
    }

    private Backend.Reply getUserInfo(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        String user = digestUser(request, "getUserInfo");
        if (user == null || !user.equals(text(xml(request.body), "userID"))) {
            return Backend.Reply.xml("<Rsp resultCode=\"70002016\"/>");
        }
        return Backend.Reply.xml("<Rsp resultCode=\"0\"><GetUserInfoRsp><userID>" + user + "</userID><userInfo><serviceFlag>"
                + (serviceOpen.contains(user) ? SERVICE_FLAG_ON : SERVICE_FLAG_OFF)
                + "</serviceFlag></userInfo><userAcctInfoList size=\"1\"><userAcctInfo><userAccount>" + account(user)
                + "</userAccount><accountType>2</accountType></userAcctInfo></userAcctInfoList></GetUserInfoRsp></Rsp>");
    }

    private Backend.Reply chgSubscription(Backend.Request request) throws Exception {
        if (down) {
            return Backend.Reply.status(503);
        }
        String user = digestUser(request, "chgSubscription");
        Element req = xml(request.body);
        if (user == null || !user.equals(text(req, "userID"))) {
            return Backend.Reply.xml("<Rsp resultCode=\"70002016\"/>");
        }
        if ("5".equals(text(req, "serviceID")) && "1".equals(text(req, "subscriptionFlag"))) {
            serviceOpen.add(user);
        }
        return Backend.Reply.xml("<Rsp resultCode=\"0\"><ChgSubscriptionRsp><ServiceFlag>"
                + (serviceOpen.contains(user) ? SERVICE_FLAG_ON : SERVICE_FLAG_OFF) + "</ServiceFlag></ChgSubscriptionRsp></Rsp>");
    }

    // ---- TPF login chain ----

    private Backend.Reply serviceTokenAuth(Backend.Request request) throws Exception {
        if (busy) {
            return Backend.Reply.json("{\"returnCode\":\"70001105\"}");
        }
        String user = backend.tokens.get(new JSONObject(request.body).optString("serviceToken"));
        if (user == null) {
            return Backend.Reply.json("{\"returnCode\":\"70002016\"}");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        return Backend.Reply.json("{\"returnCode\":\"00000000\"}").header("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    private Backend.Reply getUserAppSubInfo(Backend.Request request) throws Exception {
        if (session(request) == null) {
            return sessionError();
        }
        String user = new JSONObject(request.body).optString("userID");
        JSONArray list = new JSONArray();
        if (appSubscribed.contains(user)) {
            list.put(new JSONObject().put("userID", user).put("reqClientType", "1003").put("serviceID", "5"));
        }
        return Backend.Reply.json(new JSONObject().put("resultCode", "000000").put("resultList", list).toString());
    }

    private Backend.Reply replenishAccountSyn(Backend.Request request) throws Exception {
        if (session(request) == null) {
            return sessionError();
        }
        JSONObject body = new JSONObject(request.body);
        String user = body.optString("userID");
        if (!users.containsValue(user)) {
            return Backend.Reply.json("{\"returnCode\":\"70002003\"}");
        }
        nickNames.put(user, body.getJSONObject("userInfo").optString("nickName"));
        return Backend.Reply.json("{\"returnCode\":\"00000000\"}");
    }

    private Backend.Reply subscribeApplication(Backend.Request request) throws Exception {
        if (session(request) == null) {
            return sessionError();
        }
        JSONObject body = new JSONObject(request.body);
        JSONObject sub = body.getJSONObject("appSubInfo");
        if (!"5".equals(sub.optString("serviceID")) || !"1003".equals(sub.optString("reqClientType"))) {
            return Backend.Reply.json("{\"resultCode\":\"000001\"}");
        }
        appSubscribed.add(body.optString("userID"));
        return Backend.Reply.json("{\"resultCode\":\"000000\"}");
    }

    // ---- IM push bridge ----

    private Backend.Reply registerPush(Backend.Request request) throws Exception {
        Element req = xml(request.body);
        String user = text(req, "jid").split("@")[0];
        String token = text(req, "deviceToken");
        if (!users.containsValue(user) || token.isEmpty()) {
            return Backend.Reply.xml("<push><resultCode>0001</resultCode></push>");
        }
        pushTokens.put(user, token);
        return Backend.Reply.xml("<push><resultCode>0000</resultCode></push>");
    }

    private Backend.Reply getMessage(Backend.Request request) throws Exception {
        String jid = text(xml(request.body), "jid");
        String user = jid.split("@")[0];
        if (!users.containsValue(user)) {
            return Backend.Reply.xml("<body><resultCode>0001</resultCode></body>");
        }
        StringBuilder out = new StringBuilder("<body><resultCode>0000</resultCode><presences>");
        List<String[]> waiting = presences.remove(user);
        if (waiting != null) {
            String domain = jid.substring(jid.indexOf('@') + 1).split("/")[0];
            for (String[] p : waiting) {
                out.append("<presence from=\"").append(p[0]).append('@').append(domain).append("\"><showtype>").append(p[1])
                        .append("</showtype><cartonid>").append(p[2]).append("</cartonid><showurl>").append(p[3])
                        .append("</showurl></presence>");
            }
        }
        return Backend.Reply.xml(out.append("</presences></body>").toString());
    }

    // ---- TSS client update ----

    private Backend.Reply checkVersion(Backend.Request request) throws Exception {
        String version = "";
        NodeList rules = xml(request.body).getElementsByTagName("rule");
        for (int i = 0; i < rules.getLength(); i++) {
            Element rule = (Element) rules.item(i);
            if ("Version".equals(rule.getAttribute("name"))) {
                version = rule.getTextContent().trim();
            }
        }
        String latest = latestVersion;
        if (latest == null || compare(version, latest) >= 0) {
            return Backend.Reply.xml("<root><status>1</status></root>");
        }
        boolean forced = lowestVersion != null && compare(version, lowestVersion) < 0;
        return Backend.Reply.xml("<root><status>" + (forced ? "3" : "0") + "</status><name>Dalmeto</name><version>" + latest
                + "</version><versionID>" + latest.replace(".", "") + "</versionID><description>Dalmeto " + latest
                + "</description><filetype>apk</filetype><url>" + backend.url() + apkFolder + "</url><forcedupdate>"
                + (forced ? "1" : "0") + "</forcedupdate></root>");
    }

    // ---- helpers ----

    private String newToken(String user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        backend.tokens.put(token.toString(), user);
        return token.toString();
    }

    private String account(String user) {
        String phone = backend.phones.get(user);
        return phone == null ? "" : "0086" + phone;
    }

    /** The user of a valid "Digest user=U,nonce=T:R,response=MD5(token:T:R:action)" header, or null. */
    private String digestUser(Backend.Request request, String action) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return null;
        }
        Map<String, String> parts = new ConcurrentHashMap<String, String>();
        for (String part : header.substring(7).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        String user = parts.get("user");
        for (Map.Entry<String, String> token : backend.tokens.entrySet()) {
            if (token.getValue().equals(user)
                    && md5(token.getKey() + ":" + parts.get("nonce") + ":" + action).equalsIgnoreCase(parts.get("response"))) {
                return user;
            }
        }
        return null;
    }

    private String session(Backend.Request request) {
        String cookie = request.header("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "JSESSIONID".equals(kv[0])) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private static Backend.Reply sessionError() {
        return Backend.Reply.json("{}").header("sessionStatu", "Error");
    }

    private static Element xml(String body) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return doc.getDocumentElement();
    }

    /** Text of the first element of that name at or under root, "" when absent. */
    private static String text(Element root, String name) {
        if (name.equals(root.getTagName())) {
            return root.getTextContent().trim();
        }
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares dotted version numbers part by part ("1.0" < "1.2" < "1.10"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
