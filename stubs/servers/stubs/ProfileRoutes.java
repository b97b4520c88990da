// Stand-in for the TPF profile, picture and history endpoints (getUserInfo, getUpdateUserInfo, uploadImg2UGC, updateCallerShow, queryCallerHistoryImage, removeHistoryShows, downloadMaterialImage) and the IM updateservice notice.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProfileRoutes {

    /** One call show a user has set: type "0" a picture URL, "2" a content code; subType "2" cartoon. */
    public static final class Show {
        public final String type;
        public final String subType;
        public final String photo;
        public final String createDate;

        public Show(String type, String subType, String photo) {
            this.type = type;
            this.subType = subType;
            this.photo = photo;
            this.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
    }

    /** A user's profile as the server keeps it; sex in the app's cached form (0 secret, 1 man, 2 woman). */
    public static final class Profile {
        public volatile String nickname = "";
        public volatile String sex = "0";
        public volatile String signature = "";
        /** Shows set so far, oldest first; the last one is the current show. */
        public final List<Show> history = Collections.synchronizedList(new ArrayList<Show>());

        public Show current() {
            synchronized (history) {
                return history.isEmpty() ? null : history.get(history.size() - 1);
            }
        }
    }

    private static final String OK = "00000000";

    private final Backend backend;
    private final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger nextPicture = new AtomicInteger(1);

    /** "uid showtype cartonid" of every IM updateservice notice, in order. */
    public final List<String> notices = Collections.synchronizedList(new ArrayList<String>());

    ProfileRoutes(Backend backend) {
        this.backend = backend;
    }

    /** The profile of a user the backend knows (has a phone number for), created on first use; else null. */
    public Profile profile(String uid) {
        if (uid == null || !backend.phones.containsKey(uid)) {
            return null;
        }
        return profiles.computeIfAbsent(uid, k -> new Profile());
    }

    void install() {
        backend.route("DSMMessage/getUserInfo.action", request -> {
            String uid = request.query.get("uid");
            Profile p = profile(uid);
            if (p == null) {
                return Backend.Reply.xml("<getUserInfoResp><resultCode>10000001</resultCode></getUserInfoResp>");
            }
            Show show = p.current();
            StringBuilder xml = new StringBuilder("<getUserInfoResp><resultCode>" + OK + "</resultCode><userInfo>");
            xml.append("<userID>").append(esc(uid)).append("</userID>");
            xml.append("<phoneNumber>0086").append(esc(backend.phones.get(uid))).append("</phoneNumber>");
            xml.append("<nickname>").append(esc(p.nickname)).append("</nickname>");
            xml.append("<sex>").append(p.sex).append("</sex>");
            xml.append("<signature>").append(esc(p.signature)).append("</signature>");
            xml.append("<name></name>");
            if (show != null) {
                xml.append("<showType>").append(show.subType).append("</showType><callerShowList><callerShow>");
                xml.append("0".equals(show.type) ? "<photoContentId></photoContentId><photoUrl>" + esc(show.photo) + "</photoUrl>"
                        : "<photoContentId>" + esc(show.photo) + "</photoContentId><photoUrl></photoUrl>");
                xml.append("<subType>").append(show.subType).append("</subType><type>").append(show.type).append("</type>");
                xml.append("</callerShow></callerShowList>");
            }
            return Backend.Reply.xml(xml.append("</userInfo></getUserInfoResp>").toString());
        });
        backend.route("DSMMessage/getUpdateUserInfo.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Profile p = profile(body.optString("userID", null));
            if (p == null) {
                return Backend.Reply.json("{\"returnCode\":\"10000001\"}");
            }
            JSONObject info = body.optJSONObject("userInfoList");
            if (info != null) {
                // blank fields leave what is stored
                if (!info.optString("nickName").isEmpty()) {
                    p.nickname = info.getString("nickName");
                }
                if (!info.optString("userStatus").isEmpty()) {
                    p.signature = info.getString("userStatus");
                }
                String gender = info.optString("gender");
                if (gender.matches("[012]")) {
                    // sent as 0 man, 1 woman, 2 secret; kept and answered as 1 man, 2 woman, 0 secret
                    p.sex = "2".equals(gender) ? "0" : String.valueOf(Integer.parseInt(gender) + 1);
                }
            }
            return Backend.Reply.json("{\"returnCode\":\"" + OK + "\"}");
        });
        backend.route("DSMMessage/uploadImg2UGC.action", request -> {
            if (request.bytes.length == 0 || !"lp".equals(request.header("type"))) {
                return Backend.Reply.json("{\"msg\":\"fail\"}");
            }
            String name = "U" + nextPicture.getAndIncrement() + ".lp";
            pictures.put(name, request.bytes);
            return Backend.Reply.json("{\"msg\":\"success\",\"callbackImgUrl\":\"DSMMessage/UGCPicServlet?fileUrl=" + name + "\"}");
        });
        Backend.Route picture = request -> {
            byte[] bytes = pictures.get(String.valueOf(request.query.get("fileUrl")));
            return bytes == null ? Backend.Reply.status(404) : Backend.Reply.bytes(bytes);
        };
        backend.route("DSMMessage/UGCPicServlet", picture);
        backend.route("DSMMessage/SmallUGCPicServlet", picture);
        backend.route("DSMMessage/updateCallerShow.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Profile p = profile(body.optString("userID", null));
            String photo = body.has("photoUrl") ? body.getString("photoUrl") : body.optString("photoContentId");
            String type = body.optString("type");
            boolean known = "0".equals(type) ? pictures.containsKey(pictureName(photo)) : backend.packages.find(photo) != null;
            if (p == null || photo.isEmpty() || !known) {
                return Backend.Reply.json("{\"returnCode\":\"10000002\"}");
            }
            synchronized (p.history) {
                p.history.removeIf(s -> s.photo.equals(photo));
                p.history.add(new Show(type, body.optString("subType"), photo));
            }
            return Backend.Reply.json("{\"returnCode\":\"" + OK + "\"}");
        });
        backend.route("DSMMessage/queryCallerHistoryImage.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Profile p = profile(body.optString("userID", null));
            if (p == null) {
                return Backend.Reply.json("{\"returnCode\":\"10000001\"}");
            }
            List<Show> shows;
            synchronized (p.history) {
                shows = new ArrayList<Show>(p.history);
            }
            Collections.reverse(shows);
            int from = Math.max(body.optInt("startNum", 1), 1) - 1;
            int to = Math.min(shows.size(), from + body.optInt("length", 20));
            JSONArray list = new JSONArray();
            for (Show s : shows.subList(Math.min(from, to), to)) {
                JSONObject item = new JSONObject().put("type", s.type).put("subType", s.subType).put("createDate", s.createDate);
                if ("0".equals(s.type)) {
                    item.put("photoUrl", s.photo);
                } else {
                    item.put("photoContentId", s.photo).put("url", screenshotUrl(s.photo));
                }
                list.put(item);
            }
            return Backend.Reply.json(new JSONObject().put("returnCode", OK).put("resultList", list).toString());
        });
        backend.route("DSMMessage/removeHistoryShows.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Profile p = profile(body.optString("userID", null));
            JSONArray records = body.getJSONObject("delShowsInfo").optJSONArray("historyRecords");
            boolean removed = false;
            for (int i = 0; p != null && records != null && i < records.length(); i++) {
                String photo = records.getJSONObject(i).optString("photoUrl");
                removed |= p.history.removeIf(s -> s.photo.equals(photo));
            }
            return Backend.Reply.json("{\"resultCode\":\"" + (removed ? "000000" : "000001") + "\"}");
        });
        backend.route("DSMMessage/downloadMaterialImage.action", request -> {
            byte[] shot = screenshot(new JSONObject(request.body).optString("contentCode"));
            return shot == null ? Backend.Reply.status(404) : Backend.Reply.bytes(shot);
        });
        backend.route("plugins/updateImage/updateservice", request -> {
            Matcher m = Pattern.compile("from=\"([^@\"]*)@.*<showtype>(.*)</showtype><cartonid>(.*)</cartonid>").matcher(request.body);
            if (!m.find()) {
                return Backend.Reply.status(400);
            }
            notices.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
            return Backend.Reply.text("text/xml; charset=UTF-8", "<result>ok</result>");
        });
    }

    /** The bytes of an uploaded picture, by the name its URL gives after fileUrl=. */
    public byte[] picture(String url) {
        return pictures.get(pictureName(url));
    }

    private static String pictureName(String url) {
        return url.substring(url.lastIndexOf('=') + 1);
    }

    /** URL of a package's still picture, served from the package file server. */
    private String screenshotUrl(String code) throws IOException {
        byte[] shot = screenshot(code);
        return shot == null ? "" : backend.packages.put("shots/" + code + ".jpg", shot);
    }

    /** A package's still: a cartoon's common/first.lp, else the first frame under image/. */
    private static byte[] screenshot(String code) throws IOException {
        if (code == null || code.isEmpty() || code.contains("..") || code.contains("/")) {
            return null;
        }
        File folder = new File(PackageRoutes.SOURCES, code);
        File first = new File(folder, "common/first.lp");
        if (!first.isFile()) {
            String[] frames = new File(folder, "image").list();
            if (frames == null || frames.length == 0) {
                return null;
            }
            java.util.Arrays.sort(frames);
            first = new File(folder, "image/" + frames[0]);
        }
        return Files.readAllBytes(first.toPath());
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
