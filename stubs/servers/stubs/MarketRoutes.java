// Stand-in for the market and magic endpoints: TPF categoryAjax, getContentByType, getContentDetailView, getCategory, the icon and screenshot images, IM interactservice and getinteractmessages.
package stubs;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Contents and categories come from stubs/market/catalogue.txt. Lists are paged and sorted as the
 * requests ask; images are drawn at run time, one solid colour per code. Magic messages are kept
 * per receiver and handed out once.
 */
public final class MarketRoutes {

    /** The catalogue the answers are computed from. */
    public static final File CATALOGUE = new File(System.getProperty("user.dir"), "stubs/market/catalogue.txt");

    /** One content of the catalogue. */
    public static final class Content {
        public String code;
        public String name;
        public String category;
        public String subCategory;
        public List<String> lists;
        public int downloads;
        public String description;
    }

    private final Backend backend;
    /** applicationCategory -> {superCategory, name}, in catalogue order. */
    private final Map<String, String[]> categories = new LinkedHashMap<String, String[]>();
    /** Contents, newest first. */
    public final List<Content> contents = new ArrayList<Content>();
    /** Magic messages waiting for each receiver, oldest first. */
    public final Map<String, List<String>> inbox = new ConcurrentHashMap<String, List<String>>();
    private final AtomicInteger nextMessage = new AtomicInteger(1);

    MarketRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() throws IOException {
        for (String line : Files.readAllLines(CATALOGUE.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if ("category".equals(f[0])) {
                categories.put(f[2], new String[] {f[1], f[3]});
            } else if ("content".equals(f[0])) {
                Content c = new Content();
                c.code = f[1];
                c.name = f[2];
                c.subCategory = f[3];
                c.category = categories.get(f[3])[0];
                c.lists = Arrays.asList(f[4].split(","));
                c.downloads = Integer.parseInt(f[5]);
                c.description = f[6];
                contents.add(c);
                image("market/icon/" + c.code + ".png", c.code, 48, 48, "png");
                image("market/shot/" + c.code + "_shot.png", c.code + "shot", 60, 90, "png");
                image("market/shot/" + c.code + "_big.jpg", c.code + "big", 120, 180, "jpg");
            }
        }
        for (String category : categories.keySet()) {
            image("market/icon/" + category + ".png", category, 48, 48, "png");
        }
        backend.route("DSMMessage/categoryAjax.action", request -> {
            JSONObject body = new JSONObject(request.body);
            List<Content> list = new ArrayList<Content>();
            for (Content c : contents) {
                if (c.lists.contains(body.getString("categoryid"))) {
                    list.add(c);
                }
            }
            StringBuilder xml = new StringBuilder("<categoryAjaxResp><operResultCode>0</operResultCode><count>")
                    .append(list.size()).append("</count>");
            for (Content c : page(list, body)) {
                xml.append("<categoryItem><contentCode>").append(c.code).append("</contentCode>").append(item(c))
                        .append("</categoryItem>");
            }
            return Backend.Reply.xml(xml.append("</categoryAjaxResp>").toString());
        });
        backend.route("DSMMessage/getContentByType.action", request -> {
            JSONObject body = new JSONObject(request.body);
            if (CallRoutes.COMPANY_CATEGORY.equals(body.optString("category"))) {
                return backend.call.companyList(request);
            }
            List<Content> list = new ArrayList<Content>();
            for (Content c : contents) {
                if (c.category.equals(body.getString("category"))
                        && (!body.has("subcategory") || c.subCategory.equals(body.getString("subcategory")))) {
                    list.add(c);
                }
            }
            if ("totalClick".equals(body.optString("sortField"))) {
                list.sort(Comparator.comparingInt((Content c) -> c.downloads).reversed());
            }
            StringBuilder xml = new StringBuilder("<getContentByTypeResp><operResultCode>0</operResultCode><count>")
                    .append(list.size()).append("</count>");
            for (Content c : page(list, body)) {
                xml.append("<contentItem><contentCode>").append(c.code)
                        .append("</contentCode><applicationVersion>1.0</applicationVersion>").append(item(c))
                        .append("</contentItem>");
            }
            return Backend.Reply.xml(xml.append("</getContentByTypeResp>").toString());
        });
        backend.route("DSMMessage/getContentDetailView.action", request -> {
            Content c = find(new JSONObject(request.body).getString("contentCode"));
            if (c == null) {
                return Backend.Reply.xml("<contentDetailViewResp><operResultCode>1</operResultCode></contentDetailViewResp>");
            }
            return Backend.Reply.xml("<contentDetailViewResp><operResultCode>0</operResultCode><contentCode>" + c.code
                    + "</contentCode><contentName>" + esc(c.name) + "</contentName><contentDesc>" + esc(c.description)
                    + "</contentDesc><iconPath>" + backend.url() + "market/icon/" + c.code + ".png</iconPath><screenshot>"
                    + backend.url() + "market/shot/" + c.code + "_shot.png</screenshot><screenshot>" + backend.url()
                    + "market/shot/" + c.code + "_big.jpg</screenshot><applicationSubCategory>" + c.subCategory
                    + "</applicationSubCategory></contentDetailViewResp>");
        });
        backend.route("DSMMessage/getCategory.action", request -> {
            JSONObject body = new JSONObject(request.body);
            List<String> list = new ArrayList<String>();
            for (Map.Entry<String, String[]> e : categories.entrySet()) {
                if (e.getValue()[0].equals(body.getString("superCategory"))) {
                    list.add(e.getKey());
                }
            }
            StringBuilder xml = new StringBuilder("<getCategoryResp><operResultCode>0</operResultCode><count>")
                    .append(list.size()).append("</count>");
            for (String category : list) {
                int count = 0;
                for (Content c : contents) {
                    count += c.subCategory.equals(category) ? 1 : 0;
                }
                xml.append("<categoryItem><categoryName>").append(esc(categories.get(category)[1]))
                        .append("</categoryName><iconPath>").append(backend.url()).append("market/icon/").append(category)
                        .append(".png</iconPath><applicationCategory>").append(category)
                        .append("</applicationCategory><contentCount>").append(count).append("</contentCount></categoryItem>");
            }
            return Backend.Reply.xml(xml.append("</getCategoryResp>").toString());
        });
        backend.route("plugins/aimi/interactservice", request -> {
            Matcher to = Pattern.compile("<message[^>]*\\sto=\"([^\"@]*)@").matcher(request.body);
            if (!to.find() || to.group(1).isEmpty() || "null".equals(to.group(1))) {
                return Backend.Reply.xml("<rsp><resultCode>1001</resultCode></rsp>");
            }
            String message = request.body.replaceFirst("\\sid=\"[^\"]*\"", " id=\"m" + nextMessage.getAndIncrement() + "\"");
            inbox.computeIfAbsent(to.group(1), k -> Collections.synchronizedList(new ArrayList<String>())).add(message);
            return Backend.Reply.xml("<rsp><resultCode>0000</resultCode></rsp>");
        });
        backend.route("plugins/aimi/getinteractmessages", request -> {
            Matcher jid = Pattern.compile("<jid>([^@<]*)@").matcher(request.body);
            Matcher length = Pattern.compile("<length>(\\d+)</length>").matcher(request.body);
            if (!jid.find() || jid.group(1).isEmpty() || !length.find()) {
                return Backend.Reply.xml("<rsp><resultCode>1001</resultCode></rsp>");
            }
            List<String> waiting = inbox.getOrDefault(jid.group(1), new ArrayList<String>());
            StringBuilder messages = new StringBuilder();
            synchronized (waiting) {
                for (int i = Integer.parseInt(length.group(1)); i > 0 && !waiting.isEmpty(); i--) {
                    messages.append(waiting.remove(0));
                }
                return Backend.Reply.xml("<rsp><resultCode>0000</resultCode><remaining>" + waiting.size()
                        + "</remaining><messages>" + messages + "</messages></rsp>");
            }
        });
    }

    /** The content of a code, or null. */
    public Content find(String code) {
        for (Content c : contents) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** The asked page of a list; pageNo and pageSize may be numbers or strings. */
    private static List<Content> page(List<Content> list, JSONObject body) throws org.json.JSONException {
        int size = Integer.parseInt(String.valueOf(body.get("pageSize")));
        int from = Math.min(list.size(), (Integer.parseInt(String.valueOf(body.get("pageNo"))) - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    /** The fields of a list item after its code; applicationSubCategory closes it. */
    private String item(Content c) {
        return "<contentName>" + esc(c.name) + "</contentName><iconPath>"
                + backend.url() + "market/icon/" + c.code + ".png</iconPath><downloadTimes>" + c.downloads
                + "</downloadTimes><applicationSubCategory>" + c.subCategory + "</applicationSubCategory>";
    }

    /** Serves a solid image of the colour of a seed; as application/octet-stream, so the app reads the bytes as they are. */
    private void image(String path, String seed, int width, int height, String format) {
        backend.route(path, request -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(seed.hashCode() * 0x9E3779B1 & 0xFFFFFF));
            g.fillRect(0, 0, width, height);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return Backend.Reply.bytes(out.toByteArray());
        });
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
