// Stand-in for the TPF friend endpoints (friend list, a user's profile, remark, a friend's history, head images, material image), the sync server's contact upload, and broken or slow package downloads.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class FriendRoutes {

    /** A user of the service: its profile, current show, address book and the remarks it gave. */
    public static final class Account {
        public final String uid;
        public final String phone;
        public volatile String nickname = "";
        /** 0 secret, 1 man, 2 woman */
        public volatile String sex = "0";
        public volatile String signature = "";
        /** Shows set so far, oldest first, each {type, subType, photo, createDate}: type "2" a content code, subType "2" cartoon, "1" business. */
        public final List<String[]> shows = Collections.synchronizedList(new ArrayList<String[]>());
        /** The numbers of its address book the sync server got. */
        public final Set<String> contacts = ConcurrentHashMap.newKeySet();
        /** Remarks it gave its friends, by friend uid. */
        public final Map<String, String> remarks = new ConcurrentHashMap<String, String>();

        Account(String uid, String phone) {
            this.uid = uid;
            this.phone = phone;
        }

        /** Sets a new current show. */
        public Account show(String type, String subType, String photo) {
            shows.add(new String[] { type, subType, photo,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
            return this;
        }

        String[] current() {
            synchronized (shows) {
                return shows.isEmpty() ? null : shows.get(shows.size() - 1);
            }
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

    void install() {
        backend.route("DSMMessage/getFriendAndFolloweeList.action", request -> {
            Account me = account(new JSONObject(request.body).optString("userID", null));
            if (me == null) {
                return Backend.Reply.json("{\"resultCode\":\"000001\",\"resultList\":[]}");
            }
            JSONArray list = new JSONArray();
            for (String uid : backend.phones.keySet()) {
                Account other = account(uid);
                if (other != me && (me.contacts.contains(other.phone) || other.contacts.contains(me.phone))) {
                    list.put(item(me, other));
                }
            }
            return Backend.Reply.json(new JSONObject().put("resultCode", "000000").put("resultList", list).toString());
        });
        backend.route("DSMMessage/getUserInfo.action", request -> {
            Account account = account(request.query.get("uid"));
            if (account == null) {
                return Backend.Reply.xml("<getUserInfoResp><resultCode>10000001</resultCode></getUserInfoResp>");
            }
            String[] show = account.current();
            StringBuilder xml = new StringBuilder("<getUserInfoResp><resultCode>00000000</resultCode><userInfo>")
                    .append("<userID>").append(account.uid).append("</userID>")
                    .append("<phoneNumber>0086").append(account.phone).append("</phoneNumber>")
                    .append("<nickname>").append(esc(account.nickname)).append("</nickname>")
                    .append("<sex>").append(account.sex).append("</sex>")
                    .append("<signature>").append(esc(account.signature)).append("</signature><name></name>");
            if (show != null) {
                xml.append("<showType>").append(show[1]).append("</showType>");
                if ("2".equals(show[1])) {
                    xml.append("<cartonID>").append(esc(show[2])).append("</cartonID>");
                }
                xml.append("<callerShowList><callerShow>")
                        .append("0".equals(show[0]) ? "<photoContentId></photoContentId><photoUrl>" + esc(show[2]) + "</photoUrl>"
                                : "<photoContentId>" + esc(show[2]) + "</photoContentId><photoUrl></photoUrl>")
                        .append("<subType>").append(show[1]).append("</subType><type>").append(show[0])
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
            List<String[]> shows;
            synchronized (account.shows) {
                shows = new ArrayList<String[]>(account.shows);
            }
            Collections.reverse(shows);
            int from = Math.min(Math.max(body.optInt("startNum", 1), 1) - 1, shows.size());
            int to = Math.min(shows.size(), from + body.optInt("length", 20));
            JSONArray list = new JSONArray();
            for (String[] show : shows.subList(from, to)) {
                JSONObject item = new JSONObject().put("type", show[0]).put("subType", show[1]).put("createDate", show[3]);
                list.put("0".equals(show[0]) ? item.put("photoUrl", show[2])
                        : item.put("photoContentId", show[2]).put("url", picture("shots/", show[2], still(show[2]))));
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
        String[] show = other.current();
        if (show != null) {
            JSONObject info = new JSONObject().put("type", show[0]).put("subType", show[1]);
            if ("0".equals(show[0])) {
                info.put("photoUrl", show[2]);
            } else {
                info.put("photoContentId", show[2]);
                item.put("photo", new JSONObject().put("url", picture("heads/", show[2], head(show[2]))));
                if ("2".equals(show[1])) {
                    item.put("cartonID", show[2]);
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
