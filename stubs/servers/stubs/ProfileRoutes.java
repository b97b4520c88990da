// Stand-in for the TPF profile, picture and history endpoints (getUpdateUserInfo, uploadImg2UGC, updateCallerShow, removeHistoryShows) over FriendRoutes' user store.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** A user's profile as the server keeps it (a FriendRoutes.Account); sex in the app's cached form (0 secret, 1 man, 2 woman). */
    public static class Profile {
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
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger nextPicture = new AtomicInteger(1);

    ProfileRoutes(Backend backend) {
        this.backend = backend;
    }

    /** The profile of a user the backend knows (has a phone number for), created on first use; else null. */
    public Profile profile(String uid) {
        return backend.friends.account(uid);
    }

    void install() {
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
    }

    /** The bytes of an uploaded picture, by the name its URL gives after fileUrl=. */
    public byte[] picture(String url) {
        return pictures.get(pictureName(url));
    }

    private static String pictureName(String url) {
        return url.substring(url.lastIndexOf('=') + 1);
    }
}
