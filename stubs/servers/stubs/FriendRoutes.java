// Stand-in for the TPF user and friend endpoints (friend list, any user's profile and history of shows, remark, head images, material image) over the one user store, the sync server's contact upload, and broken or slow package downloads.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class FriendRoutes {

    /** A user of the service: its profile and shows (ProfileRoutes' routes keep them too), address book and the remarks it gave. */
    public static final class Account extends ProfileRoutes.Profile {
        public final String uid;
        public final String phone;
        /** The numbers of its address book the sync server got. */
        public final Set<String> contacts = ConcurrentHashMap.newKeySet();
        /** Remarks it gave its friends, by friend uid. */
        public final Map<String, String> remarks = new ConcurrentHashMap<String, String>();

        Account(String uid, String phone) {
            this.uid = uid;
            this.phone = phone;
        }

        /** Sets a new current show: type "2" a content code, subType "2" cartoon, "1" business. */
        public Account show(String type, String subType, String photo) {
            history.add(new ProfileRoutes.Show(type, subType, photo));
            return this;
        }
    }

    private final Backend backend;
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

    /** The Range header of every ranged file request, in order. */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    FriendRoutes(Backend backend) {
        this.backend = backend;
    }

    /** The account of a user, made (and its number kept in Backend.phones) when new. */
    public Account account(String uid, String phone) {
        backend.phones.put(uid, phone);
        return accounts.computeIfAbsent(uid, k -> new Account(uid, phone));
    }

    /** The account of a user the backend knows (signed in here or made by account()), else null. */
    public Account account(String uid) {
        String phone = uid == null ? null : backend.phones.get(uid);
        return phone == null ? null : account(uid, phone);
    }

    /** The friends of a user: the users either of whom has the other's number in its address book. */
    public List<String> friendsOf(String uid) {
        Account me = account(uid);
        List<String> friends = new ArrayList<String>();
        for (String other : backend.phones.keySet()) {
            Account them = account(other);
            if (me != null && them != me && (me.contacts.contains(them.phone) || them.contacts.contains(me.phone))) {
                friends.add(other);
            }
        }
        return friends;
    }

    void install() {
        backend.route("DSMMessage/getFriendAndFolloweeList.action", request -> {
            Account me = account(new JSONObject(request.body).optString("userID", null));
            if (me == null) {
                return Backend.Reply.json("{\"resultCode\":\"000001\",\"resultList\":[]}");
            }
            JSONArray list = new JSONArray();
            for (String uid : friendsOf(me.uid)) {
                list.put(item(me, account(uid)));
            }
            return Backend.Reply.json(new JSONObject().put("resultCode", "000000").put("resultList", list).toString());
        });
        backend.route("DSMMessage/getUserInfo.action", request -> {
            Account account = account(request.query.get("uid"));
            if (account == null) {
                return Backend.Reply.xml("<getUserInfoResp><resultCode>10000001</resultCode></getUserInfoResp>");
            }
            ProfileRoutes.Show show = account.current();
            StringBuilder xml = new StringBuilder("<getUserInfoResp><resultCode>00000000</resultCode><userInfo>")
                    .append("<userID>").append(account.uid).append("</userID>")
                    .append("<phoneNumber>0086").append(account.phone).append("</phoneNumber>")
                    .append("<nickname>").append(esc(account.nickname)).append("</nickname>")
                    .append("<sex>").append(account.sex).append("</sex>")
                    .append("<signature>").append(esc(account.signature)).append("</signature><name></name>");
            if (show != null) {
                xml.append("<showType>").append(show.subType).append("</showType>");
                if ("2".equals(show.subType)) {
                    xml.append("<cartonID>").append(esc(show.photo)).append("</cartonID>");
                }
                xml.append("<callerShowList><callerShow>")
                        .append("0".equals(show.type) ? "<photoContentId></photoContentId><photoUrl>" + esc(show.photo) + "</photoUrl>"
                                : "<photoContentId>" + esc(show.photo) + "</photoContentId><photoUrl></photoUrl>")
                        .append("<subType>").append(show.subType).append("</subType><type>").append(show.type)
                        .append("</type></callerShow></callerShowList>");
            }
            return Backend.Reply.xml(xml.append("</userInfo></getUserInfoResp>").toString());
        });
        backend.route("DSMMessage/updateFriendRemark.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Account me = account(body.optString("userID", null));
            JSONObject remark = body.getJSONObject("friendRemark");
            if (me == null || account(remark.optString("friendID", null)) == null || remark.optString("remark").isEmpty()) {
                return Backend.Reply.json("{\"resultCode\":\"000001\"}");
            }
            me.remarks.put(remark.getString("friendID"), remark.getString("remark"));
            return Backend.Reply.json("{\"resultCode\":\"000000\"}");
        });
        backend.route("DSMMessage/queryCallerHistoryImage.action", request -> {
            JSONObject body = new JSONObject(request.body);
            Account account = account(body.optString("userID", null));
            if (account == null) {
                return Backend.Reply.json("{\"returnCode\":\"10000001\"}");
            }
            List<ProfileRoutes.Show> shows;
            synchronized (account.history) {
                shows = new ArrayList<ProfileRoutes.Show>(account.history);
            }
            Collections.reverse(shows);
            int from = Math.min(Math.max(body.optInt("startNum", 1), 1) - 1, shows.size());
            int to = Math.min(shows.size(), from + body.optInt("length", 20));
            JSONArray list = new JSONArray();
            for (ProfileRoutes.Show show : shows.subList(from, to)) {
                JSONObject item = new JSONObject().put("type", show.type).put("subType", show.subType).put("createDate", show.createDate);
                list.put("0".equals(show.type) ? item.put("photoUrl", show.photo)
                        : item.put("photoContentId", show.photo).put("url", picture("shots/", show.photo, still(show.photo))));
            }
            return Backend.Reply.json(new JSONObject().put("returnCode", "00000000").put("resultList", list).toString());
        });
        backend.route("DSMMessage/downloadMaterialImage.action", request -> {
            byte[] still = still(new JSONObject(request.body).optString("contentCode"));
            return still == null ? Backend.Reply.status(404) : Backend.Reply.bytes(still);
        });
        backend.route("v1/contacts/me", request -> {
            JSONObject body = new JSONObject(request.body);
            Account me = account(body.optString("userID", null));
            JSONArray contacts = body.optJSONArray("contacts");
            if (me == null || contacts == null) {
                return Backend.Reply.json("{\"resultCode\":\"000001\"}");
            }
            for (int i = 0; i < contacts.length(); i++) {
                me.contacts.add(contacts.getJSONObject(i).getString("phoneNumber"));
            }
            return Backend.Reply.json("{\"resultCode\":\"000000\"}");
        });
    }

    /** One entry of a friend list, as me sees the other account. */
    private JSONObject item(Account me, Account other) throws Exception {
        JSONObject item = new JSONObject().put("userAccount", "0086" + other.phone).put("userID", other.uid)
                .put("appID", "5").put("nickName", other.nickname).put("sex", other.sex)
                .put("userStatus", other.signature);
        if (me.remarks.containsKey(other.uid)) {
            item.put("remark", me.remarks.get(other.uid));
        }
        ProfileRoutes.Show show = other.current();
        if (show != null) {
            JSONObject info = new JSONObject().put("type", show.type).put("subType", show.subType);
            if ("0".equals(show.type)) {
                info.put("photoUrl", show.photo);
            } else {
                info.put("photoContentId", show.photo);
                item.put("photo", new JSONObject().put("url", picture("heads/", show.photo, head(show.photo))));
                if ("2".equals(show.subType)) {
                    item.put("cartonID", show.photo);
                }
            }
            item.put("callerShowInfo", info);
        }
        return item;
    }

    /** Serves a picture of a package at heads/ or shots/ (application/octet-stream); "" when there is none. */
    private String picture(String folder, String code, byte[] bytes) {
        return bytes == null ? "" : backend.packages.put(folder + code + ".lp", bytes);
    }

    /** A package's head: a cartoon's common/head.lp, a business image/head.lp. */
    private static byte[] head(String code) throws IOException {
        return file(code, "common/head.lp", "image/head.lp");
    }

    /** A package's still: a cartoon's common/first.lp, a business image/0001.lp. */
    private static byte[] still(String code) throws IOException {
        return file(code, "common/first.lp", "image/0001.lp");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] file(String code, String... names) throws IOException {
        if (code == null || code.isEmpty() || code.contains("/") || code.contains("..")) {
            return null;
        }
        for (String name : names) {
            File file = new File(new File(PackageRoutes.SOURCES, code), name);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        }
        return null;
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
