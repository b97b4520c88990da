// Stand-in for the TPF endpoints of the call show: getUserExistInfo (a number's user and call show), sendMessage (invite SMS) and the company-number data (getContentByType category 630, getUpdateApps).
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CallRoutes {

    /** Market category and subcategory of the company-number data packages. */
    static final String COMPANY_CATEGORY = "630";
    static final String COMPANY_SUBCATEGORY = "63103";

    /** A user's profile and call show as getUserExistInfo gives them (type 0 photoUrl; type 2 photoContentId). */
    public static final class Show {
        public String nickname = "";
        public String signature = "";
        public String cartonID = "";
        public int type;
        public int subType;
        public String photoContentId = "";
        public String photoUrl = "";
    }

    /** Call shows by user id; a user is an entry of Backend.phones. */
    public final Map<String, Show> shows = new ConcurrentHashMap<String, Show>();
    /** Text messages sent through sendMessage, by receiver ("86" and the number). */
    public final Map<String, List<String>> messages = new ConcurrentHashMap<String, List<String>>();
    /** Company data packages by content code, with their current version. */
    public final Map<String, String> companies = new ConcurrentHashMap<String, String>();

    private final Backend backend;

    CallRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        File[] folders = PackageRoutes.SOURCES.listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            if (new File(folder, "resources.txt").isFile()) {
                companies.put(folder.getName(), "1");
            }
        }
        backend.route("DSMMessage/getUserExistInfo.action", this::userExist);
        backend.route("DSMMessage/sendMessage.action", this::sendMessage);
        backend.route("DSMMessage/getUpdateApps.action", this::updateApps);
    }

    /** Puts a new version of a company package on the server, its resources.txt in the given text and charset. */
    public void publishCompany(String code, String version, String resources, Charset charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("resources.txt"));
            out.write(resources.getBytes(charset));
            out.closeEntry();
        }
        backend.packages.put("packages/" + code + ".zip", bytes.toByteArray());
        companies.put(code, version);
    }

    private Backend.Reply userExist(Backend.Request request) throws Exception {
        String account = new JSONObject(request.body).getString("userAccount");
        String user = null;
        for (Map.Entry<String, String> entry : backend.phones.entrySet()) {
            if (entry.getValue().equals(account)) {
                user = entry.getKey();
            }
        }
        if (user == null) {
            return Backend.Reply.xml("<getUserExistInfoResp><resultCode>001</resultCode></getUserExistInfoResp>");
        }
        Show show = shows.containsKey(user) ? shows.get(user) : new Show();
        return Backend.Reply.xml("<getUserExistInfoResp><resultCode>000</resultCode><userInfo>"
                + tag("userID", user) + tag("nickname", show.nickname) + tag("sex", "0")
                + tag("signature", show.signature) + tag("phoneNumber", "0086" + account)
                + tag("cartonID", show.cartonID) + tag("showType", String.valueOf(show.type))
                + tag("name", show.nickname) + "<callerShowList><callerShow>" + tag("type", String.valueOf(show.type))
                + tag("subType", String.valueOf(show.subType)) + tag("photoContentId", show.photoContentId)
                + tag("photoUrl", show.photoUrl) + "</callerShow></callerShowList></userInfo></getUserExistInfoResp>");
    }

    /** Sent for a user's own number to numbers of 86 and eleven digits; anything else is refused. */
    private Backend.Reply sendMessage(Backend.Request request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        JSONArray receivers = body.getJSONArray("receiver");
        boolean valid = backend.phones.containsValue(body.optString("sender")) && receivers.length() > 0;
        for (int i = 0; i < receivers.length(); i++) {
            valid &= receivers.getString(i).matches("86\\d{11}");
        }
        if (!valid) {
            return Backend.Reply.json("{\"resultCode\":\"10000001\"}");
        }
        for (int i = 0; i < receivers.length(); i++) {
            messages.computeIfAbsent(receivers.getString(i), k -> Collections.synchronizedList(new ArrayList<String>()))
                    .add(body.getString("message"));
        }
        return Backend.Reply.json("{\"resultCode\":\"00000000\"}");
    }

    /** The company data packages; MarketRoutes answers getContentByType and hands category 630 on to this. */
    Backend.Reply companyList(Backend.Request request) throws Exception {
        JSONObject body = new JSONObject(request.body);
        boolean company = COMPANY_CATEGORY.equals(body.optString("category"));
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, String> entry : company ? companies.entrySet() : Collections.<String, String>emptyMap().entrySet()) {
            items.append("<contentItem>").append(tag("contentCode", entry.getKey()))
                    .append(tag("applicationVersion", entry.getValue())).append(tag("contentName", entry.getKey()))
                    .append(tag("applicationSubCategory", COMPANY_SUBCATEGORY)).append("</contentItem>");
            count++;
        }
        return Backend.Reply.xml("<getContentByTypeResp><operResultCode>0</operResultCode><count>" + count + "</count>"
                + items + "</getContentByTypeResp>");
    }

    /** Of the packages asked about, those with another version on the server. */
    private Backend.Reply updateApps(Backend.Request request) throws Exception {
        JSONArray asked = new JSONObject(request.body).getJSONArray("appVersionList");
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < asked.length(); i++) {
            String id = asked.getJSONObject(i).getString("appID");
            String version = companies.get(id);
            if (version != null && !version.equals(asked.getJSONObject(i).optString("appVersion"))) {
                items.append("<appVersionItem>").append(tag("appID", id)).append(tag("appVersion", version))
                        .append("</appVersionItem>");
            }
        }
        return Backend.Reply.xml("<getUpdateAppsResp><operResultCode>0</operResultCode><appVersionList>" + items
                + "</appVersionList></getUpdateAppsResp>");
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
