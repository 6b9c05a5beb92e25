package org.privevio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend and its Qiniu-style storage (test scope; one JDK HTTP server).
 * The app reaches it unchanged through the JVM proxy setting: every host is answered by path, state is
 * kept in memory (users and tokens, folders, notes with file, images, labels and see count, labels,
 * messages, feedback, orders, stored objects). Billing answers unpaid; a user is VIP only through
 * {@link #setVip}. Storage (on the host named by the app's storage setting): form upload with an upload
 * token signed by the key pair qiniu/cinfo hands out, download by key on the file and image hosts, batch
 * delete signed with the same pair.
 */
public class StandInServer {

    public static final String API_URL = "http://api.stand-in.example/";
    public static final String FILE_URL = "http://files.stand-in.example/";
    public static final String IMG_URL = "http://img.stand-in.example/";
    public static final String SHARE_URL = "http://share.stand-in.example/";
    public static final String PAY_URL = "http://pay.stand-in.example/order/";
    /** The app's versionCode (manifest): app.qqone, never lower, and app/version's vCode. */
    public static final int VERSION_CODE = 1;
    public static final String ACCESS_KEY = "stand-in-access-key";
    public static final String SECRET_KEY = "stand-in-secret-key";
    public static final int ST_OK = 0, ST_NO_CHAPTER = 20000, ST_NEWER = 20005, ST_GONE = 20018,
            ST_FAIL = 40000, ST_EXPIRED = 80013;

    public static class User {
        public long id;
        public String unionid, token, nickname, imgUrl, mobile, email;
        public int userType, sex = 1, status = 1;
        /** VIP end, epoch seconds; 0 = never VIP. Only {@link #setVip} sets it. */
        public long vipEnd;
        public List<Integer> labelIds = new ArrayList<>();
    }

    public static class Chapter {
        public long id, userId, contentsId = 1, createTime, updateTime;
        public String title, fileUrl, imgUrl, imgUrls, imgSizes, fileBase = FILE_URL;
        public int titleStatus, see, type, broNum, recoveries, shares, exports;
        public List<Integer> labelIds = new ArrayList<>();
    }

    public static class Contents {
        public long id, userId;
        public String name;
    }

    public static class Message {
        public int id, isRead;
        public long userId, chapterId, updateTime;
        public String title, content, imgUrl;
    }

    public static class Order {
        public int id, keyId;
        public long userId;
        public String type, source, payWay;
        public boolean paid;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Long, Chapter> chapters = new LinkedHashMap<>();
    public final Map<Long, Contents> contents = new LinkedHashMap<>();
    public final Map<Integer, Message> messages = new LinkedHashMap<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    public final Map<Integer, String> labels = new LinkedHashMap<>();
    public final List<String[]> feedback = new ArrayList<>();
    public final List<String> editImages = new ArrayList<>(), deletedImageKeys = new ArrayList<>();
    /** Stored objects by bucket, then key. */
    public final Map<String, Map<String, byte[]>> buckets = new HashMap<>();
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Hosts that got a request carrying a user's token header. */
    public final Set<String> tokenHosts = Collections.synchronizedSet(new HashSet<>());
    public String fileBucket = "privevioHtml", imgBucket = "privevioImg";
    /** What app/version answers (a test may announce a newer version or the end of service, repair 0),
     *  and the config's upgrade switch (1: the move-to-the-new-app prompt). */
    public int versionCode = VERSION_CODE, repair = 1, upgrade;
    public String versionDesc = "", repairDesc = "";

    private final HttpServer server;
    private final Gson gson = new Gson();
    private long nextId;

    public StandInServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Forgets everything and seeds the system data: folders 1 and 2, labels, the system chapters 1 and 2
     *  (sent ahead of Home's first page) and the agreement chapter 3. */
    public synchronized void reset() {
        users.clear(); chapters.clear(); contents.clear(); messages.clear(); orders.clear(); labels.clear();
        feedback.clear(); editImages.clear(); deletedImageKeys.clear(); buckets.clear(); requests.clear(); tokenHosts.clear();
        nextId = 100;
        versionCode = VERSION_CODE; repair = 1; upgrade = 0; versionDesc = repairDesc = "";
        addContents(1, 0, "笔记");
        addContents(2, 0, "回收站");
        String[] names = {"工作", "学习", "生活", "旅行", "读书", "灵感"};
        for (int i = 0; i < names.length; i++) labels.put(i + 1, names[i]);
        systemChapter(1, "欢迎使用", "<div>欢迎使用云端笔记，点右下角的按钮写下第一篇笔记</div>");
        systemChapter(2, "使用指南", "<div>长按笔记可以删除、移动和重命名</div>");
        systemChapter(3, "用户协议", "<div>用户协议与隐私政策</div>");
    }

    /** A chapter of no user (userId 0) with its .wl file in the file bucket. */
    private void systemChapter(long id, String title, String html) {
        Chapter c = new Chapter();
        c.id = id;
        c.title = title;
        c.fileUrl = "system" + id + ".wl";
        c.createTime = c.updateTime = now();
        chapters.put(id, c);
        bucket(fileBucket).put(c.fileUrl, gson.toJson(map("html", html)).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- test-side calls

    /** The user of this unionid (made if new, userType 1 = qq) as login answers it, in JSON. */
    public synchronized String login(String unionid) {
        User u = users.get(unionid);
        if (u == null) u = newUser(unionid, 1, unionid, "");
        u.token = token();
        return gson.toJson(userJson(u));
    }

    public synchronized User user(String unionid) {
        return users.get(unionid);
    }

    /** The only way to make a user VIP: v1/user/vip, login, start and session report it from then on. */
    public synchronized void setVip(String unionid, long vipEndSeconds) {
        users.get(unionid).vipEnd = vipEndSeconds;
    }

    /** The user's token becomes unknown: the next request with it answers stateCode 80013. */
    public synchronized void expireToken(String unionid) {
        users.get(unionid).token = token();
    }

    public synchronized Message addMessage(String unionid, String title, String content, long chapterId) {
        Message m = new Message();
        m.id = (int) nextId++;
        m.userId = users.get(unionid).id;
        m.title = title;
        m.content = content;
        m.chapterId = chapterId;
        m.updateTime = now();
        messages.put(m.id, m);
        return m;
    }

    public synchronized Map<String, byte[]> bucket(String name) {
        return buckets.computeIfAbsent(name, k -> new HashMap<>());
    }

    public Map<String, byte[]> files() {
        return bucket(fileBucket);
    }

    public Map<String, byte[]> images() {
        return bucket(imgBucket);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Req {
        String method, host, path;
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body;
        String token, auth, contentType;
        User user;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        try {
            Req r = read(ex);
            requests.add(r.method + " " + r.path);
            if (r.token != null && !r.token.isEmpty()) tokenHosts.add(r.host);
            Object reply;
            synchronized (this) {
                reply = route(r);
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = r.path.endsWith(".html") || r.host.startsWith("pay.") ? "text/html;charset=utf-8"
                        : "application/octet-stream";
            } else if (reply instanceof Integer) {
                status = (Integer) reply;
                out = gson.toJson(Collections.singletonMap("error", status == 401 ? "bad token"
                        : status == 614 ? "file exists" : "Document not found")).getBytes(StandardCharsets.UTF_8);
            } else {
                out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Reqid", token()); // the storage SDKs take a reply without it for a stranger's
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.method = ex.getRequestMethod();
        r.host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        r.path = uri.getRawPath();
        r.token = ex.getRequestHeaders().getFirst("token");
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        r.body = readAll(ex.getRequestBody());
        parseForm(uri.getRawQuery(), r.p);
        if (r.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.p);
        } else if (r.contentType.startsWith("multipart/form-data")) {
            parseMultipart(r);
        }
        return r;
    }

    private Object route(Req r) throws Exception {
        String path = URLDecoder.decode(r.path, "UTF-8");
        // the editor fetches a file on the old notes-api host raw (EditorActivity.getHtml)
        if (r.host.startsWith("files.") || r.host.startsWith("api.notes-api.")) return object(fileBucket, path);
        if (r.host.startsWith("img.")) return object(imgBucket, path);
        if (r.host.startsWith("pay.")) return ("<html><head><title>订单</title></head><body>订单未支付</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        if (path.equals("/") && r.method.equals("POST")) return upload(r);
        if (path.equals("/batch")) return batch(r);
        switch (path) {
            case "/app/baseUrl": return appBase();
            case "/app/version": return reply(ST_OK, "ok", map("vCode", versionCode, "description", versionDesc,
                    "repair", repair, "repairDesc", repairDesc));
            case "/qiniu/cinfo": return qiniuInfo(r);
            case "/v1/user/start": return start(r);
            case "/v1/user/session": return session(r);
            case "/v1/labels": return reply(ST_OK, "ok", labelList());
            case "/v1/vips": return reply(ST_OK, "ok", list(map("id", 1, "price", 12.0, "unit", "月"),
                    map("id", 2, "price", 60.0, "unit", "半年"), map("id", 3, "price", 98.0, "unit", "年")));
            case "/v1/chapter/qiniu/key/add":
                if (r.p.get("keys") != null) Collections.addAll(deletedImageKeys, r.p.get("keys").split(","));
                return reply(ST_OK, "ok", null);
            case "/v1/chapter/details": return details(r);
            default:
        }
        if (path.startsWith("/v1/user/") && path.endsWith("/login")) return login(r);
        if (!path.startsWith("/v1/")) return 404;
        // a guest (empty token header) gets Home's system chapters and no user notes
        if (path.equals("/v1/chapter/getChapters") && "".equals(r.token)) return chapterPage(null, r);
        // everything else belongs to a user: the token header (api client) or unionid (sync client)
        r.user = r.token != null ? byToken(r.token) : byUnion(r);
        if (r.user == null) return reply(ST_EXPIRED, "登录已过期", null);
        return r.token == null ? syncCall(path, r) : userCall(path, r);
    }

    private Object userCall(String path, Req r) {
        User u = r.user;
        Chapter c = r.p.containsKey("id") && path.startsWith("/v1/chapter/") ? own(u, num(r, "id")) : null;
        if (path.equals("/v1/chapter/history/recovery")) c = own(u, num(r, "chapterId"));
        switch (path) {
            case "/v1/user/binding":
                if (r.p.containsKey("mobile")) u.mobile = r.p.get("mobile");
                if (r.p.containsKey("email")) u.email = r.p.get("email");
                return reply(ST_OK, "绑定成功", null);
            case "/v1/user/quit":
                u.token = token();
                return reply(ST_OK, "退出成功", null);
            case "/v1/user/feedback":
                feedback.add(new String[]{u.unionid, r.p.get("description"), r.p.get("contactUs")});
                return reply(ST_OK, "感谢您的反馈", null);
            case "/v1/user/customer": return reply(ST_OK, "ok", map("pre_sale", "800012345"));
            case "/v1/user/vip": return reply(ST_OK, "ok", vipJson(u));
            case "/v1/user/contents/lists": return reply(ST_OK, "ok", contentsList(u, (int) num(r, "midden")));
            case "/v1/user/contents/add": {
                Contents f = addContents(nextId++, u.id, r.p.get("name"));
                return reply(ST_OK, "创建成功", contentsJson(f));
            }
            case "/v1/user/contents/save": {
                Contents f = contents.get(num(r, "id"));
                if (f == null || f.userId != u.id) return reply(ST_FAIL, "文件不存在", null);
                f.name = r.p.get("name");
                return reply(ST_OK, "修改成功", contentsJson(f));
            }
            case "/v1/user/contents/del": {
                Contents f = contents.get(num(r, "id"));
                if (f == null || f.userId != u.id) return reply(ST_FAIL, "文件不存在", null);
                for (Chapter ch : chapters.values()) {
                    if (ch.contentsId == f.id) return reply(ST_FAIL, "无法删除含内容的文件", null);
                }
                contents.remove(f.id);
                return reply(ST_OK, "删除成功", null);
            }
            case "/v1/user/label/lists": return reply(ST_OK, "ok", userLabels(u));
            case "/v1/user/label/save":
                u.labelIds = ids(r.p.get("labelIds"));
                u.labelIds.retainAll(labels.keySet());
                return reply(ST_OK, "保存成功", userLabels(u));
            case "/v1/user/label/del": {
                Integer id = (int) num(r, "labelId");
                if (!u.labelIds.remove(id)) return reply(ST_FAIL, "标签不存在", null);
                return reply(ST_OK, "删除成功", map("labelId", id));
            }
            case "/v1/user/chapter/msgs": return messageList(u, r);
            case "/v1/user/chapter/msg/read": {
                Message m = messages.get((int) num(r, "id"));
                if (m == null || m.userId != u.id) return reply(ST_FAIL, "消息不存在", null);
                m.isRead = 1;
                return reply(ST_OK, "ok", null);
            }
            case "/v1/order/create": {
                Order o = new Order();
                o.id = (int) nextId++;
                o.userId = u.id;
                o.type = r.p.get("type");
                o.keyId = (int) num(r, "keyId");
                o.source = r.p.get("source");
                orders.put(o.id, o);
                return reply(ST_OK, "ok", map("id", o.id));
            }
            case "/v1/order/pay": {
                Order o = orders.get((int) num(r, "id"));
                if (o == null || o.userId != u.id) return reply(ST_FAIL, "订单不存在", null);
                o.payWay = r.p.get("type");
                return reply(ST_OK, "ok", map("msg", "success", "url", PAY_URL + o.id));
            }
            case "/v1/chapter/getChapters": return chapterPage(u, r);
            case "/v1/chapter/label/chapter/lists": {
                List<Object> list = new ArrayList<>();
                int label = (int) num(r, "labelId");
                for (Chapter ch : sorted(u, -1, "updateTime")) {
                    if (ch.contentsId != 2 && ch.labelIds.contains(label)) list.add(chapterJson(ch, true));
                }
                return reply(ST_OK, "ok", page(list, (int) num(r, "start"), (int) num(r, "num")));
            }
            case "/v1/chapter/create": {
                Chapter ch = new Chapter();
                ch.id = nextId++;
                ch.userId = u.id;
                ch.createTime = ch.updateTime = now();
                fill(ch, r.p);
                chapters.put(ch.id, ch);
                return reply(ST_OK, "ok", map("id", ch.id));
            }
            case "/v1/chapter/label/lists": {
                Chapter ch = own(u, num(r, "chapterId"));
                return ch == null ? reply(ST_NO_CHAPTER, "笔记不存在", null) : reply(ST_OK, "ok", ch.labelIds);
            }
            case "/v1/chapter/label/save": {
                Chapter ch = own(u, num(r, "chapterId"));
                if (ch == null) return reply(ST_NO_CHAPTER, "笔记不存在", null);
                ch.labelIds = ids(r.p.get("labelIds"));
                return reply(ST_OK, "保存成功", null);
            }
            case "/v1/chapter/exist":
                return c == null ? reply(ST_GONE, "笔记不存在", null) : reply(ST_OK, "ok", null);
            default:
        }
        if (c == null) return reply(ST_NO_CHAPTER, "笔记不存在", null);
        switch (path) {
            case "/v1/chapter/del":
                c.contentsId = 2;
                return reply(ST_OK, "删除成功", null);
            case "/v1/chapter/destroy":
                chapters.remove(c.id);
                return reply(ST_OK, "ok", null);
            case "/v1/chapter/recovery":
                c.contentsId = 1;
                return reply(ST_OK, "恢复成功", chapterJson(c, false));
            case "/v1/chapter/move": {
                long to = num(r, "contentsId");
                Contents f = contents.get(to);
                if (f == null || to == 2 || f.userId != u.id && to != 1) return reply(ST_FAIL, "文件不存在", null);
                c.contentsId = to;
                return reply(ST_OK, "转移成功", null);
            }
            case "/v1/chapter/rename":
                c.title = r.p.get("title");
                c.titleStatus = 1;
                return reply(ST_OK, "修改成功", chapterJson(c, false));
            case "/v1/chapter/see":
                c.see = (int) num(r, "see");
                return reply(ST_OK, "设置成功", null);
            case "/v1/chapter/edit/details": return reply(ST_OK, "ok", chapterJson(c, false));
            case "/v1/chapter/save/edit": return reply(save(c, r.p), "ok", null);
            case "/v1/chapter/history/recovery":
                c.recoveries++;
                return reply(ST_OK, "ok", null);
            case "/v1/chapter/export":
                c.exports++;
                return reply(ST_OK, "ok", null);
            case "/v1/chapter/share":
                c.shares++;
                return reply(ST_OK, "ok", null);
            default:
                return 404;
        }
    }

    /** Calls of the sync service: no token, the user is named by unionid and userType. */
    private Object syncCall(String path, Req r) {
        User u = r.user;
        switch (path) {
            case "/v1/chapter/creates": {
                List<Object> made = new ArrayList<>();
                for (JsonElement e : JsonParser.parseString(r.p.get("noteJsons")).getAsJsonArray()) {
                    Chapter ch = new Chapter();
                    ch.id = nextId++;
                    ch.userId = u.id;
                    ch.createTime = ch.updateTime = now();
                    fill(ch, strings(e.getAsJsonObject()));
                    chapters.put(ch.id, ch);
                    made.add(map("id", ch.id, "localId", e.getAsJsonObject().get("localId").getAsLong()));
                }
                return reply(ST_OK, "ok", made);
            }
            case "/v1/chapter/save/edits": {
                int state = ST_OK;
                for (JsonElement e : JsonParser.parseString(r.p.get("noteJsons")).getAsJsonArray()) {
                    Map<String, String> p = strings(e.getAsJsonObject());
                    Chapter ch = own(u, Long.parseLong(p.get("id")));
                    int s = ch == null ? ST_NO_CHAPTER : save(ch, p);
                    if (s != ST_OK) state = s;
                }
                return reply(state, "ok", null);
            }
            case "/v1/chapter/destroys": {
                String[] ids = r.p.get("ids").split(","), times = r.p.get("updateTimes").split(",");
                List<Object> gone = new ArrayList<>();
                for (int i = 0; i < ids.length; i++) {
                    Chapter ch = chapters.get(Long.parseLong(ids[i]));
                    if (ch != null && ch.userId != u.id) continue;
                    if (ch != null && ch.updateTime > Long.parseLong(times[i])) continue; // the server copy is newer
                    chapters.remove(Long.parseLong(ids[i]));
                    gone.add(map("id", Long.parseLong(ids[i])));
                }
                return reply(ST_OK, "ok", gone);
            }
            case "/v1/user/edit/images":
                editImages.add(r.p.get("editJsons"));
                return reply(ST_OK, "ok", null);
            default:
                return 404;
        }
    }

    // ---------------------------------------------------------------- users

    private Object login(Req r) {
        String kind = r.p.get("userType");
        String unionid = "wx".equals(kind) ? "wx-" + r.p.get("code") : r.p.get("unionid");
        if (unionid == null || unionid.isEmpty()) return reply(ST_FAIL, "登录失败", null);
        User u = users.get(unionid);
        if (u == null) {
            u = newUser(unionid, "wx".equals(kind) ? 2 : 1, r.p.getOrDefault("nickname", unionid),
                    r.p.getOrDefault("imgUrl", ""));
            if (r.p.containsKey("sex")) u.sex = (int) num(r, "sex");
        }
        u.token = token();
        return reply(ST_OK, u.status == 1 ? "登录成功" : "账号已被禁用", userJson(u));
    }

    /** Device start: the stored user (unionid, userType) comes back with its current token. */
    private Object start(Req r) {
        User u = byUnion(r);
        if (u == null && r.p.get("unionid") != null && !r.p.get("unionid").isEmpty()) {
            u = newUser(r.p.get("unionid"), (int) Math.max(1, num(r, "userType")), r.p.get("unionid"), "");
        }
        if (u != null && u.token == null) u.token = token();
        // the session goes on only with its token: a login the app dropped (empty token header) is not renewed
        if (u != null && r.token != null && !u.token.equals(r.token)) u = null;
        return reply(ST_OK, "ok", u == null ? null : userJson(u));
    }

    /** A new token after 80013; the old one is forgotten. */
    private Object session(Req r) {
        User u = byUnion(r);
        if (u == null) return reply(ST_FAIL, "用户不存在", null);
        // the user's current session token (a new one once the old expired), the same for every asker,
        // since several replies of one screen may expire together
        return reply(ST_OK, "ok", userJson(u));
    }

    private User newUser(String unionid, int userType, String nickname, String imgUrl) {
        User u = new User();
        u.id = nextId++;
        u.unionid = unionid;
        u.userType = userType;
        u.nickname = nickname;
        u.imgUrl = imgUrl;
        users.put(unionid, u);
        addMessage(unionid, "欢迎使用", "欢迎使用云端笔记", 3);
        return u;
    }

    private User byToken(String token) {
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    private User byUnion(Req r) {
        User u = users.get(r.p.get("unionid"));
        String type = r.p.get("userType");
        if (u != null && type != null && !type.isEmpty() && !type.equals(u.userType + "")
                && !type.equals(u.userType == 2 ? "wx" : "qq")) return null;
        return u;
    }

    private Map<String, Object> userJson(User u) {
        return map("id", u.id, "unionid", u.unionid, "userType", u.userType, "token", u.token,
                "nickname", u.nickname, "sex", u.sex, "status", u.status, "timestamp", now(),
                "header", map("imgUrl", u.imgUrl), "user_binding", map("mobile", u.mobile, "email", u.email),
                "user_vip", vipJson(u));
    }

    private Map<String, Object> vipJson(User u) {
        return u.vipEnd == 0 ? null : map("vipEndTime", u.vipEnd);
    }

    private List<Object> userLabels(User u) {
        List<Object> list = new ArrayList<>();
        for (Integer id : u.labelIds) list.add(map("labelId", id, "name", labels.get(id)));
        return list;
    }

    private List<Object> labelList() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, String> e : labels.entrySet()) list.add(map("id", e.getKey(), "name", e.getValue()));
        return list;
    }

    private Object messageList(User u, Req r) {
        List<Message> mine = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.userId == u.id) mine.add(0, m);
        }
        List<Object> list = new ArrayList<>();
        for (Message m : mine) {
            list.add(map("id", m.id, "isRead", m.isRead, "title", m.title, "content", m.content,
                    "chapterId", m.chapterId, "updateTime", date(m.updateTime),
                    "cover", map("imgUrl", m.imgUrl == null ? "" : m.imgUrl)));
        }
        int num = (int) num(r, "num");
        return reply(ST_OK, "ok", page(list, (int) (num(r, "page") - 1) * num, num));
    }

    // ---------------------------------------------------------------- folders and chapters

    private Contents addContents(long id, long userId, String name) {
        Contents f = new Contents();
        f.id = id;
        f.userId = userId;
        f.name = name;
        contents.put(id, f);
        return f;
    }

    /** midden 1: the folders screen, the user's folders, newest first, with the recycle bin last;
     *  midden 2: folders a note can move to, the default folder first. */
    private List<Object> contentsList(User u, int midden) {
        List<Object> list = new ArrayList<>();
        if (midden == 2) list.add(contentsJson(contents.get(1L)));
        List<Object> own = new ArrayList<>();
        for (Contents f : contents.values()) {
            if (f.userId == u.id) own.add(0, contentsJson(f));
        }
        list.addAll(own);
        if (midden != 2) list.add(contentsJson(contents.get(2L)));
        return list;
    }

    private Map<String, Object> contentsJson(Contents f) {
        return map("id", f.id, "name", f.name);
    }

    private Chapter own(User u, long id) {
        Chapter c = chapters.get(id);
        return c != null && c.userId == u.id ? c : null;
    }

    private List<Chapter> sorted(User u, long contentsId, String order) {
        List<Chapter> list = new ArrayList<>();
        for (Chapter c : chapters.values()) {
            if (c.userId == u.id && (contentsId < 0 || c.contentsId == contentsId)) list.add(c);
        }
        boolean created = "createTime".equals(order);
        list.sort((a, b) -> Long.compare(created ? b.createTime : b.updateTime, created ? a.createTime : a.updateTime));
        return list;
    }

    /** The user's page (none for a guest); sys=1 puts the system chapters 1 and 2 ahead of it. */
    private Object chapterPage(User u, Req r) {
        List<Object> list = new ArrayList<>();
        if (u != null) {
            for (Chapter c : sorted(u, r.p.containsKey("contentsId") ? num(r, "contentsId") : 1, r.p.get("order"))) {
                list.add(chapterJson(c, false));
            }
        }
        list = page(list, (int) num(r, "start"), (int) num(r, "num"));
        if ("1".equals(r.p.get("sys"))) {
            list.add(0, chapterJson(chapters.get(1L), false));
            list.add(1, chapterJson(chapters.get(2L), false));
        }
        int unread = 0;
        for (Message m : messages.values()) {
            if (u != null && m.userId == u.id && m.isRead == 0) unread++;
        }
        return reply(ST_OK, "ok", map("chapters", list, "msgNum", unread));
    }

    /** Public preview of a chapter: the owner's, or anyone's that is not private; counts one view. */
    private Object details(Req r) {
        User u = r.token == null ? null : byToken(r.token);
        Chapter c = chapters.get(num(r, "id"));
        if (c == null || c.contentsId == 2 || c.see == 1 && (u == null || u.id != c.userId)) {
            return reply(ST_NO_CHAPTER, "笔记不存在", null);
        }
        c.broNum++;
        return reply(ST_OK, "ok", chapterJson(c, false));
    }

    private void fill(Chapter c, Map<String, String> p) {
        if (p.containsKey("title")) c.title = p.get("title");
        if (p.containsKey("fileUrl")) c.fileUrl = p.get("fileUrl");
        if (p.containsKey("contentsId")) c.contentsId = Long.parseLong(p.get("contentsId"));
        if (p.containsKey("see")) c.see = Integer.parseInt(p.get("see"));
        if (p.containsKey("titleStatus")) c.titleStatus = Integer.parseInt(p.get("titleStatus"));
        if (p.containsKey("type")) c.type = Integer.parseInt(p.get("type"));
        c.imgUrl = p.get("imgUrl");
        c.imgUrls = p.get("imgUrls");
        c.imgSizes = p.get("imgSizes");
    }

    /** Saves an edit unless the server copy is newer (20005). */
    private int save(Chapter c, Map<String, String> p) {
        long time = p.containsKey("updateTime") ? Long.parseLong(p.get("updateTime")) : now();
        if (time < c.updateTime) return ST_NEWER;
        fill(c, p);
        c.updateTime = time;
        return ST_OK;
    }

    private Map<String, Object> chapterJson(Chapter c, boolean epochTimes) {
        List<Object> imgs = new ArrayList<>();
        if (c.imgUrls != null && !c.imgUrls.isEmpty()) {
            String[] keys = c.imgUrls.split(","), sizes = c.imgSizes == null ? new String[0] : c.imgSizes.split(",");
            for (int i = 0; i < keys.length; i++) {
                imgs.add(map("img", map("imgUrl", keys[i], "imgSize", i < sizes.length ? Long.parseLong(sizes[i]) : 0,
                        "base_url", map("baseUrl", IMG_URL))));
            }
        }
        return map("id", c.id, "userId", c.userId, "title", c.title, "titleStatus", c.titleStatus, "see", c.see,
                "contentsId", c.contentsId, "type", c.type, "broNum", c.broNum,
                "updateTime", epochTimes ? c.updateTime + "" : date(c.updateTime),
                "createTime", epochTimes ? c.createTime + "" : date(c.createTime),
                "cover", map("imgUrl", c.imgUrl == null ? "" : c.imgUrl), // always an object: the lists set its url
                "file", map("fileUrl", c.fileUrl, "base_url", map("baseUrl", c.fileBase)), "imgs", imgs);
    }

    // ---------------------------------------------------------------- configuration

    private Object appBase() {
        return reply(ST_OK, "ok", map("baseUrl", API_URL, "asKey", "stand-in-as-key",
                "defalutImgUrl", IMG_URL + "default.png", "shareBaseUrl", SHARE_URL, "shareNum", 100,
                "upgrade", upgrade, "app", map("qqone", VERSION_CODE)));
    }

    /** The storage key pair, in the form the native stand-in passes through, and the two buckets. */
    private Object qiniuInfo(Req r) {
        if (r.p.get("bucket") != null) fileBucket = r.p.get("bucket");
        if (r.p.get("imgBucket") != null) imgBucket = r.p.get("imgBucket");
        return reply(ST_OK, "ok", map("asKey", map("accessKey", ACCESS_KEY, "secretKey", SECRET_KEY),
                "file", map("bucket", fileBucket, "time", 0), "img", map("bucket", imgBucket, "url", IMG_URL, "time", 0)));
    }

    // ---------------------------------------------------------------- storage

    private Object object(String bucket, String path) {
        byte[] data = bucket(bucket).get(path.substring(1));
        return data == null ? (Object) 404 : data;
    }

    /** Form upload: token = AK:sign(policy):policy, policy scope "bucket" or "bucket:key". */
    private Object upload(Req r) throws Exception {
        String token = r.p.get("token"), key = r.p.get("key");
        byte[] file = r.parts.get("file");
        String[] t = token == null ? new String[0] : token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(hmac(t[2].getBytes(StandardCharsets.UTF_8)))) {
            return 401;
        }
        JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t[2]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < now()) return 401;
        String[] scope = policy.get("scope").getAsString().split(":", 2);
        if (!scope[0].equals(fileBucket) && !scope[0].equals(imgBucket)) return 401;
        // A form with no key gets 401 here, while Qiniu stores such an object under its hash.
        if (file == null || key == null || scope.length == 2 && !scope[1].equals(key)) return 401;
        Map<String, byte[]> b = bucket(scope[0]);
        // Qiniu answers 614 only when the stored content differs and accepts an identical
        // re-upload; this stub refuses any key that is already stored.
        if (scope.length == 1 && b.containsKey(key)) return 614;
        b.put(key, file);
        return map("key", key, "hash", etag(file));
    }

    /** Batch delete: body op=delete/base64url(bucket:key)&...; Authorization "QBox AK:sign(path\nbody)". */
    private Object batch(Req r) throws Exception {
        String sign = hmac(concat((r.path + "\n").getBytes(StandardCharsets.UTF_8), r.body));
        String sign2 = hmac(concat(("POST " + r.path + "\nHost: " + r.host + "\nContent-Type: " + r.contentType
                + "\n\n").getBytes(StandardCharsets.UTF_8), r.body));
        if (r.auth == null || !(r.auth.equals("QBox " + ACCESS_KEY + ":" + sign)
                || r.auth.equals("Qiniu " + ACCESS_KEY + ":" + sign2))) return 401;
        List<Object> results = new ArrayList<>();
        for (String op : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            String[] parts = URLDecoder.decode(op.substring(op.indexOf('=') + 1), "UTF-8").replaceFirst("^/", "")
                    .split("/");
            String[] entry = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).split(":", 2);
            // Only delete runs here. Any other op, such as Qiniu's stat, move or copy, reports 612
            // without acting.
            boolean had = parts[0].equals("delete") && bucket(entry[0]).remove(entry[1]) != null;
            results.add(had ? map("code", 200, "data", map()) : map("code", 612,
                    "data", map("error", "no such file or directory")));
        }
        // The HTTP status is always 200 here, whereas Qiniu answers 298 when some of a batch's
        // operations fail.
        return results;
    }

    private static String hmac(byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data));
    }

    /** Qiniu etag of a small object: 0x16 + SHA-1, URL-safe base64. */
    private static String etag(byte[] data) throws Exception {
        // For data over 4 MiB, Qiniu hashes 4 MiB blocks and uses the prefix 0x96; this stub uses
        // the small-object form for every size.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
        return Base64.getUrlEncoder().encodeToString(concat(new byte[]{0x16}, sha));
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> reply(int stateCode, String msg, Object data) {
        return map("stateCode", stateCode, "msg", msg, "data", data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }

    private static List<Object> page(List<Object> all, int start, int num) {
        int from = Math.max(0, Math.min(start, all.size()));
        return new ArrayList<>(all.subList(from, num <= 0 ? all.size() : Math.min(all.size(), from + num)));
    }

    private static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        if (s != null) {
            for (String id : s.split(",")) {
                if (!id.trim().isEmpty() && !l.contains(Integer.parseInt(id.trim()))) l.add(Integer.parseInt(id.trim()));
            }
        }
        return l;
    }

    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getValue().isJsonNull()) m.put(e.getKey(), e.getValue().getAsString());
        }
        return m;
    }

    private static long num(Req r, String name) {
        try {
            return Long.parseLong(r.p.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static String token() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text fields into p, every field's bytes into parts. */
    private static void parseMultipart(Req r) {
        String boundary = "--" + r.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            r.parts.put(name, bytes);
            if (!headers.contains("filename=")) r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
