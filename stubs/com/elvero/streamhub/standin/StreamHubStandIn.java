// Stand-in for the StreamHub broadcast server, which can't be had here: the real one relays each channel to
// YouTube, Facebook and others and signs in to them. This plain replacement serves the calls that the app
// makes over HTTPS on loopback, from in-memory state that the app's requests change; every answer is
// computed from that state. Nothing is relayed and no platform is contacted.
package com.elvero.streamhub.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StreamHubStandIn {
    public static final String[][] ACCOUNTS = {
        {"admin", "Admin#2026", "admin"}, {"operator", "Operator#2026", "operator"}, {"viewer", "Viewer#2026", "viewer"}};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[][] PLATFORMS = {
        {"youtube", "YouTube Live", "rtmp://a.rtmp.youtube.com/live2"},
        {"facebook", "Facebook Live", "rtmps://live-api-s.facebook.com:443/rtmp/"},
        {"twitch", "Twitch", "rtmp://live.twitch.tv/app"},
        {"tiktok", "TikTok", ""},
        {"instagram", "Instagram", "rtmps://edgetee-upload.instagram.com:443/rtmp/"}};

    public static final class User {
        public final int id;
        public String username, fullName, phone, role, status = "active", password, avatarType;
        public byte[] avatar;
        public final List<Integer> channelIds = new ArrayList<>();
        User(int id, String username, String fullName, String phone, String role, String password) {
            this.id = id; this.username = username; this.fullName = fullName; this.phone = phone; this.role = role; this.password = password;
        }
        boolean admin() { return "admin".equals(role); }
        boolean manager() { return admin() || "operator".equals(role); }
    }

    public static final class Destination {
        public final int id;
        public String name, platform, url, key, broadcastStatus = "";
        public boolean enabled = true, streamRequested;
        public int broadcasts;
        Destination(int id, String name, String platform, String url, String key) {
            this.id = id; this.name = name; this.platform = platform; this.url = url; this.key = key;
        }
    }

    public static final class Channel {
        public final int id;
        public String name;
        public boolean live, relayAllRequested;
        final String streamKey = token(12), watchToken = token(32);
        final int sourceKbps;
        long liveSince = System.currentTimeMillis();
        public final List<Destination> destinations = new ArrayList<>();
        Channel(int id, String name, boolean live, int sourceKbps) { this.id = id; this.name = name; this.live = live; this.sourceKbps = sourceKbps; }
        public Destination destination(int id) { for (Destination d : destinations) if (d.id == id) return d; return null; }
        boolean running(Destination d) { return d.enabled && d.streamRequested && live; }
    }

    public static final class Integration {
        public String clientId = "", secret = "", account = "";
        public boolean connected;
        public final JSONArray pages = new JSONArray();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Channel> channels = new LinkedHashMap<>();
    public final Map<String, Integration> integrations = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> whepSessions = new HashMap<>();
    private final List<Double> history = new ArrayList<>();
    private final long startedAt = System.currentTimeMillis();
    private int nextUserId = 1, nextDestinationId = 1;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StreamHubStandIn(HttpsServer server) throws Exception {
        this.server = server;
        addUser("admin", "سارة أحمد العلي", "+966500000001", "admin", ACCOUNTS[0][1]);
        addUser("operator", "خالد محمد السالم", "+966500000002", "operator", ACCOUNTS[1][1]).channelIds.addAll(List.of(1, 2));
        addUser("viewer", "ليلى حسن الحربي", "+966500000003", "viewer", ACCOUNTS[2][1]).channelIds.add(1);
        Channel main = new Channel(1, "الاستوديو الرئيسي", true, 4500);
        Destination youtube = addDestination(main, "YouTube - البث الرئيسي", "YouTube", PLATFORMS[0][2], token(16));
        youtube.broadcastStatus = "complete";
        youtube.broadcasts = 1;
        addDestination(main, "Facebook - صفحة الاستوديو", "Facebook", PLATFORMS[1][2], token(16));
        addDestination(main, "خادم احتياطي", "Custom RTMP", "rtmp://backup.streamhub.example/live", token(16)).enabled = false;
        channels.put(1, main);
        channels.put(2, new Channel(2, "قناة الأخبار", false, 3000));
        channels.put(3, new Channel(3, "قناة الرياضة", false, 6000));
        for (String[] platform : PLATFORMS) integrations.put(platform[0], new Integration());
        integrations.get("youtube").clientId = "streamhub-studio.apps.googleusercontent.com";
        integrations.get("youtube").secret = token(24);
        Integration facebook = integrations.get("facebook");
        facebook.clientId = "880044221100";
        facebook.secret = token(24);
        facebook.connected = true;
        facebook.account = "StreamHub Studio";
        facebook.pages.put(new JSONObject().put("id", "1001").put("name", "صفحة الاستوديو"));
        facebook.pages.put(new JSONObject().put("id", "1002").put("name", "صفحة الأخبار"));
    }

    // Starts on a free loopback port with the keystore that the build made (system properties set by surefire).
    public static StreamHubStandIn start() throws Exception {
        char[] password = System.getProperty("streamhub.stub.password", "streamhub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("streamhub.stub.keystore", "target/stub-server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StreamHubStandIn standIn = new StreamHubStandIn(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(standIn.executor);
        server.start();
        return standIn;
    }

    public String url() { return "https://localhost:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized User user(String username) {
        for (User user : users.values()) if (user.username.equals(username)) return user;
        return null;
    }

    // Ends every session, as the real server does when it restarts or an administrator revokes them.
    public synchronized void endSessions() { sessions.clear(); }

    /* ----------------------------- HTTP ----------------------------- */

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body; String location;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply error(int status, String message) {
            return new Reply(status, "application/json; charset=utf-8", ("{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
        }
        static Reply json(JSONObject value) { return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) { reply = route(exchange, new String(body, StandardCharsets.UTF_8)); }
        } catch (Failure failure) {
            reply = Reply.error(failure.status, failure.getMessage());
        } catch (Exception error) {
            reply = Reply.error(400, "طلب غير صالح: " + error.getMessage());
        }
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(reply.body); }
    }

    private Reply route(HttpExchange exchange, String body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ((m = match("/rtc/([^/]+)/(\\d+)/(ice|whep|keepalive|session/[0-9a-f-]+)", path)) != null) return rtc(method, m, body);
        if ((m = match("/snapshot/([^/]+)/(\\d+)\\.jpg", path)) != null) return snapshot(m);
        JSONObject input = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        if (path.equals("/api/auth/login") && method.equals("POST")) return login(input);
        User user = signedInUser(exchange);
        JSONObject out = new JSONObject().put("ok", true);
        String route = method + " " + path;
        if (route.equals("POST /api/auth/logout")) {
            sessions.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
        } else if (route.equals("GET /api/me")) {
            out.put("user", userJson(user));
        } else if (route.equals("GET /api/channels")) {
            JSONArray list = new JSONArray();
            for (Channel channel : visibleChannels(user)) list.put(channelJson(channel));
            out.put("channels", list);
        } else if (route.equals("GET /api/stats")) {
            stats(user, out);
        } else if (route.equals("GET /api/system")) {
            system(out);
        } else if (route.equals("GET /api/platforms")) {
            JSONArray list = new JSONArray();
            for (String[] platform : PLATFORMS) list.put(platformJson(platform));
            out.put("platforms", list);
        } else if (route.equals("GET /api/integrations")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integration> entry : integrations.entrySet()) {
                Integration integration = entry.getValue();
                list.put(new JSONObject().put("provider", entry.getKey()).put("connected", integration.connected)
                        .put("account_name", integration.account).put("pages", integration.pages));
            }
            out.put("integrations", list);
        } else if (path.equals("/api/integrations/config")) {
            config(user, method, input, out);
        } else if ((m = match("POST /api/integrations/(\\w+)/(start|disconnect|prepare|renew)", route)) != null) {
            integration(user, m.group(1), m.group(2), input, out);
        } else if ((m = match("POST /api/channels/(\\d+)/(name|start|stop|destinations)", route)) != null) {
            channelCommand(managedChannel(user, Integer.parseInt(m.group(1))), m.group(2), input);
        } else if ((m = match("POST /api/channels/(\\d+)/destinations/(\\d+)/(update|toggle|delete|start|stop)", route)) != null) {
            destinationCommand(managedChannel(user, Integer.parseInt(m.group(1))), Integer.parseInt(m.group(2)), m.group(3), input);
        } else if (route.equals("GET /api/users")) {
            requireAdmin(user);
            JSONArray list = new JSONArray();
            for (User each : users.values()) list.put(userJson(each));
            out.put("users", list);
        } else if (route.equals("POST /api/users")) {
            requireAdmin(user);
            User created = addUser("", "", "", "viewer", "");
            try { updateUser(user, created, input, true); } catch (Failure failure) { users.remove(created.id); throw failure; }
            created.username = "user" + created.id;
            out.put("user", userJson(created));
        } else if ((m = match("GET /api/users/(\\d+)/avatar", route)) != null) {
            User owner = users.get(Integer.parseInt(m.group(1)));
            if (owner == null || owner.avatar == null) throw new Failure(404, "لا توجد صورة.");
            return new Reply(200, owner.avatarType, owner.avatar);
        } else if ((m = match("POST /api/users/(\\d+)/(update|ban|delete)", route)) != null) {
            userCommand(user, Integer.parseInt(m.group(1)), m.group(2), input, out);
        } else {
            throw new Failure(404, "مسار غير معروف.");
        }
        return Reply.json(out);
    }

    private static Matcher match(String pattern, String value) {
        Matcher m = Pattern.compile(pattern).matcher(value);
        return m.matches() ? m : null;
    }

    private static String token(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    /* ----------------------------- Accounts ----------------------------- */

    private User addUser(String username, String fullName, String phone, String role, String password) {
        User user = new User(nextUserId++, username, fullName, phone, role, password);
        users.put(user.id, user);
        return user;
    }

    private Reply login(JSONObject input) throws Exception {
        String name = input.optString("username", "").trim();
        for (User user : users.values()) {
            if (!name.equalsIgnoreCase(user.username) && !name.equals(user.phone)) continue;
            if (!user.password.equals(input.optString("password", ""))) break;
            if ("banned".equals(user.status)) throw new Failure(403, "هذا الحساب محظور.");
            String session = token(40);
            sessions.put(session, user.id);
            return Reply.json(new JSONObject().put("ok", true).put("session_token", session));
        }
        throw new Failure(401, "اسم المستخدم أو كلمة المرور غير صحيحة.");
    }

    private User signedInUser(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Integer id = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        User user = id == null ? null : users.get(id);
        if (user == null) throw new Failure(401, "انتهت الجلسة؛ سجّل الدخول مجددًا.");
        return user;
    }

    private static void requireAdmin(User user) throws Failure {
        if (!user.admin()) throw new Failure(403, "هذه العملية متاحة للمدير فقط.");
    }

    private JSONObject userJson(User user) throws Exception {
        JSONArray ids = new JSONArray();
        for (Channel channel : visibleChannels(user)) ids.put(channel.id);
        return new JSONObject().put("id", user.id).put("username", user.username).put("full_name", user.fullName)
                .put("phone", user.phone).put("role", user.role).put("status", user.status)
                .put("avatar_url", user.avatar == null ? "" : "/api/users/" + user.id + "/avatar").put("channel_ids", ids)
                .put("permissions", new JSONObject().put("manage_users", user.admin())
                        .put("manage_channels", user.manager()).put("manage_integrations", user.manager()));
    }

    private int activeAdmins() {
        int count = 0;
        for (User user : users.values()) if (user.admin() && "active".equals(user.status)) count++;
        return count;
    }

    private void endSessionsOf(User user) { sessions.values().removeIf(id -> id == user.id); }

    private void userCommand(User actor, int id, String action, JSONObject input, JSONObject out) throws Exception {
        User target = users.get(id);
        if (target == null) throw new Failure(404, "الحساب غير موجود.");
        if (!actor.admin() && !(action.equals("update") && actor.id == id)) throw new Failure(403, "هذه العملية متاحة للمدير فقط.");
        boolean lastAdmin = target.admin() && "active".equals(target.status) && activeAdmins() <= 1;
        if (action.equals("update")) {
            updateUser(actor, target, input, false);
            out.put("user", userJson(target));
        } else if (action.equals("ban")) {
            target.status = input.optBoolean("banned", false) ? "banned" : "active";
            if ("banned".equals(target.status)) endSessionsOf(target);
        } else {
            if (lastAdmin) throw new Failure(409, "لا يمكن حذف آخر مدير نشط.");
            users.remove(id);
            endSessionsOf(target);
        }
    }

    private void updateUser(User actor, User target, JSONObject input, boolean creating) throws Failure {
        String fullName = input.optString("full_name", "").trim();
        String password = input.optString("password", "");
        if (fullName.split("\\s+").length < 3) throw new Failure(400, "أدخل الاسم الثلاثي.");
        if (creating ? password.length() < 8 : !password.isEmpty() && password.length() < 8) throw new Failure(400, "كلمة المرور قصيرة.");
        if (actor.admin() && input.has("role")) {
            String role = input.optString("role", "viewer");
            if (!List.of("admin", "operator", "viewer").contains(role)) throw new Failure(400, "دور غير معروف.");
            if (!creating && target.admin() && !role.equals("admin") && activeAdmins() <= 1) throw new Failure(409, "لا يمكن خفض صلاحية آخر مدير نشط.");
            target.role = role;
            JSONArray ids = input.optJSONArray("channel_ids");
            if (ids != null) {
                target.channelIds.clear();
                for (int i = 0; i < ids.length(); i++) if (channels.containsKey(ids.optInt(i))) target.channelIds.add(ids.optInt(i));
            }
        }
        target.fullName = fullName;
        target.phone = input.optString("phone", target.phone).trim();
        if (!password.isEmpty()) target.password = password;
        String avatar = input.optString("avatar_base64", "");
        if (!avatar.isEmpty()) {
            target.avatar = Base64.getDecoder().decode(avatar);
            target.avatarType = target.avatar.length > 1 && (target.avatar[0] & 0xFF) == 0x89 ? "image/png" : "image/jpeg";
        }
    }

    /* ----------------------------- Channels ----------------------------- */

    private List<Channel> visibleChannels(User user) {
        List<Channel> visible = new ArrayList<>();
        for (Channel channel : channels.values()) if (user.admin() || user.channelIds.contains(channel.id)) visible.add(channel);
        return visible;
    }

    private Channel managedChannel(User user, int id) throws Failure {
        if (!user.manager()) throw new Failure(403, "لا تملك صلاحية إدارة القنوات.");
        Channel channel = channels.get(id);
        if (channel == null || !visibleChannels(user).contains(channel)) throw new Failure(404, "القناة غير موجودة.");
        return channel;
    }

    private Destination addDestination(Channel channel, String name, String platform, String url, String key) {
        Destination destination = new Destination(nextDestinationId++, name, platform, url, key);
        channel.destinations.add(destination);
        return destination;
    }

    private JSONObject channelJson(Channel channel) throws Exception {
        JSONArray destinations = new JSONArray();
        int running = 0;
        boolean requested = false;
        for (Destination d : channel.destinations) {
            boolean runs = channel.running(d);
            if (runs) running++;
            requested |= d.streamRequested;
            boolean youtube = "youtube".equalsIgnoreCase(d.platform);
            destinations.put(new JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform).put("url", d.url)
                    .put("status", runs ? "running" : d.enabled && d.streamRequested ? "waiting" : "idle").put("error", "")
                    .put("broadcast_status", youtube && runs ? "live" : d.broadcastStatus).put("enabled", d.enabled)
                    .put("has_key", !d.key.isEmpty()).put("stream_requested", d.streamRequested));
        }
        String host = "localhost", web = url();
        String rtmp = "rtmp://" + host + ":1935/live";
        int readers = 0;
        for (int id : whepSessions.values()) if (id == channel.id) readers++;
        JSONObject links = new JSONObject().put("rtmp_server", rtmp).put("rtmp_key", channel.streamKey)
                .put("rtmp_url", rtmp + "/" + channel.streamKey).put("rtmp_read_url", rtmp + "/" + channel.streamKey + "?read")
                .put("srt_publish", "srt://" + host + ":8890?streamid=publish:live/" + channel.streamKey)
                .put("srt_read", "srt://" + host + ":8890?streamid=read:live/" + channel.streamKey)
                .put("watch_url", web + "/watch/" + channel.watchToken)
                .put("hls_url", web + "/hls/" + channel.streamKey + "/index.m3u8")
                .put("hls_fhd_url", web + "/hls/" + channel.streamKey + "/1080p.m3u8")
                .put("hls_hd_url", web + "/hls/" + channel.streamKey + "/720p.m3u8")
                .put("snapshot_url", web + "/snapshot/" + channel.watchToken + "/" + channel.id + ".jpg");
        long bytes = channel.live ? (System.currentTimeMillis() - channel.liveSince) * channel.sourceKbps / 8 : 0;
        return new JSONObject().put("id", channel.id).put("name", channel.name).put("live", channel.live).put("readers", readers)
                .put("bytes_received", bytes).put("relay_count", running).put("relay_requested", requested)
                .put("relay_all_requested", channel.relayAllRequested).put("links", links).put("destinations", destinations);
    }

    private void channelCommand(Channel channel, String action, JSONObject input) throws Failure {
        if (action.equals("name")) {
            String name = input.optString("name", "").trim();
            if (name.isEmpty()) throw new Failure(400, "اسم القناة مطلوب.");
            channel.name = name;
        } else if (action.equals("destinations")) {
            addDestination(channel, "", "", "", "");
            updateDestination(channel.destinations.get(channel.destinations.size() - 1), input, channel);
        } else {
            channel.relayAllRequested = action.equals("start");
            for (Destination d : channel.destinations) d.streamRequested = channel.relayAllRequested && d.enabled;
        }
    }

    private void updateDestination(Destination destination, JSONObject input, Channel channel) throws Failure {
        String name = input.optString("name", "").trim(), url = input.optString("url", "").trim();
        if (name.isEmpty() || url.isEmpty()) {
            if (destination.name.isEmpty()) channel.destinations.remove(destination);
            throw new Failure(400, "اسم الوجهة والرابط مطلوبان.");
        }
        destination.name = name;
        destination.url = url;
        destination.platform = input.optString("platform", destination.platform);
        if (!input.optString("key", "").isEmpty()) destination.key = input.optString("key", "");
    }

    private void destinationCommand(Channel channel, int id, String action, JSONObject input) throws Failure {
        Destination d = channel.destination(id);
        if (d == null) throw new Failure(404, "الوجهة غير موجودة.");
        if (action.equals("update")) updateDestination(d, input, channel);
        else if (action.equals("toggle")) { d.enabled = !d.enabled; if (!d.enabled) d.streamRequested = false; }
        else if (action.equals("delete")) channel.destinations.remove(d);
        else if (action.equals("start")) { d.enabled = true; d.streamRequested = true; }
        else { d.streamRequested = false; channel.relayAllRequested = false; }
    }

    private void stats(User user, JSONObject out) throws Exception {
        int live = 0, relays = 0;
        double kbps = 0;
        List<Channel> visible = visibleChannels(user);
        for (Channel channel : visible) {
            if (channel.live) { live++; kbps += channel.sourceKbps; }
            for (Destination d : channel.destinations) if (channel.running(d)) relays++;
        }
        history.add(kbps);
        while (history.size() > 12) history.remove(0);
        JSONArray points = new JSONArray();
        for (double value : history) points.put(new JSONObject().put("incoming_kbps", value));
        out.put("summary", new JSONObject().put("total_channels", visible.size()).put("live_channels", live)
                .put("active_relays", relays).put("incoming_kbps", kbps)).put("history", points);
    }

    // Figures of this machine, where the JDK can read them.
    private void system(JSONObject out) throws Exception {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        double load = Math.max(0, os.getSystemLoadAverage());
        JSONArray loads = new JSONArray().put(load).put(load).put(load);
        try {
            String[] parts = new String(Files.readAllBytes(Paths.get("/proc/loadavg")), StandardCharsets.US_ASCII).trim().split("\\s+");
            loads = new JSONArray().put(Double.parseDouble(parts[0])).put(Double.parseDouble(parts[1])).put(Double.parseDouble(parts[2]));
        } catch (Exception ignored) {}
        File root = new File("/");
        out.put("cpu_percent", Math.round(Math.max(0, os.getCpuLoad()) * 1000) / 10.0)
                .put("memory_percent", Math.round(1000.0 * (os.getTotalMemorySize() - os.getFreeMemorySize()) / os.getTotalMemorySize()) / 10.0)
                .put("disk_percent", Math.round(1000.0 * (root.getTotalSpace() - root.getUsableSpace()) / root.getTotalSpace()) / 10.0)
                .put("load_average", loads).put("media_online", true)
                .put("uptime_seconds", (System.currentTimeMillis() - startedAt) / 1000).put("total_channels", channels.size());
    }

    /* ----------------------------- Platforms ----------------------------- */

    private JSONObject platformJson(String[] platform) throws Exception {
        Integration integration = integrations.get(platform[0]);
        boolean oauth = platform[0].equals("youtube") || platform[0].equals("facebook");
        boolean configured = oauth && !integration.clientId.isEmpty() && !integration.secret.isEmpty();
        String reason = configured ? "جاهز للربط عبر OAuth" : oauth ? "إعداد OAuth مطلوب من المدير" : "أضف وجهة RTMP يدويًا";
        return new JSONObject().put("id", platform[0]).put("name", platform[1]).put("configured", configured)
                .put("oauth_supported", oauth).put("reason", reason).put("manual_server", platform[2]);
    }

    private void config(User user, String method, JSONObject input, JSONObject out) throws Exception {
        requireAdmin(user);
        for (String provider : new String[]{"youtube", "facebook"}) {
            Integration integration = integrations.get(provider);
            JSONObject given = input.optJSONObject(provider);
            if (method.equals("POST") && given != null) {
                integration.clientId = given.optString("client_id", "").trim();
                if (!given.optString("client_secret", "").isEmpty()) integration.secret = given.optString("client_secret", "");
            }
            out.put(provider, new JSONObject().put("client_id", integration.clientId).put("has_secret", !integration.secret.isEmpty()));
        }
    }

    private void integration(User user, String provider, String action, JSONObject input, JSONObject out) throws Exception {
        if (!user.manager()) throw new Failure(403, "لا تملك صلاحية إدارة ربط المنصات.");
        Integration integration = integrations.get(provider);
        if (integration == null) throw new Failure(404, "منصة غير معروفة.");
        if (action.equals("start")) {
            if (!platformJson(new String[]{provider, "", ""}).optBoolean("configured")) throw new Failure(400, "لم يُعدّ OAuth لهذه المنصة.");
            String state = URLEncoder.encode(input.optInt("channel_id") + ":" + token(16), "UTF-8");
            String client = URLEncoder.encode(integration.clientId, "UTF-8");
            String callback = URLEncoder.encode(url() + "/oauth/" + provider + "/callback", "UTF-8");
            out.put("authorization_url", provider.equals("youtube")
                    ? "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&access_type=offline&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube&client_id=" + client + "&redirect_uri=" + callback + "&state=" + state
                    : "https://www.facebook.com/v26.0/dialog/oauth?response_type=code&client_id=" + client + "&redirect_uri=" + callback + "&state=" + state);
            return;
        }
        if (action.equals("disconnect")) {
            integration.connected = false;
            integration.account = "";
            while (integration.pages.length() > 0) integration.pages.remove(0);
            return;
        }
        Channel channel = managedChannel(user, input.optInt("channel_id", -1));
        String title = input.optString("title", "").trim();
        if (action.equals("renew")) {
            Destination d = channel.destination(input.optInt("destination_id", -1));
            if (d == null || !"youtube".equalsIgnoreCase(d.platform)) throw new Failure(404, "وجهة YouTube غير موجودة.");
            newBroadcast(d, title);
            return;
        }
        if (!integration.connected) throw new Failure(400, "الحساب غير مرتبط.");
        String[] platform = PLATFORMS[provider.equals("youtube") ? 0 : provider.equals("facebook") ? 1 : 2];
        String target = title;
        for (int i = 0; i < integration.pages.length(); i++)
            if (integration.pages.getJSONObject(i).optString("id").equals(input.optString("page_id"))) target = integration.pages.getJSONObject(i).optString("name");
        Destination d = addDestination(channel, platform[1].split(" ")[0] + " - " + target, platform[1].split(" ")[0], platform[2], token(16));
        if (provider.equals("youtube")) newBroadcast(d, title);
    }

    // A new private YouTube event on that destination, which then starts alone.
    private static void newBroadcast(Destination d, String title) {
        d.broadcasts++;
        d.broadcastStatus = "ready";
        d.key = token(16);
        if (!title.isEmpty()) d.name = "YouTube - " + title;
        d.enabled = true;
        d.streamRequested = true;
    }

    /* ----------------------------- Preview ----------------------------- */

    private Reply rtc(String method, Matcher m, String body) throws Exception {
        Channel channel = channels.get(Integer.parseInt(m.group(2)));
        if (channel == null || !channel.watchToken.equals(m.group(1))) throw new Failure(403, "رابط مشاهدة غير صالح.");
        String action = m.group(3);
        if (action.equals("ice") && method.equals("GET")) {
            return Reply.json(new JSONObject().put("ice_servers", new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("stun:localhost:3478")))));
        }
        if (action.equals("whep") && method.equals("POST")) {
            if (!channel.live) throw new Failure(409, "المصدر غير متصل.");
            if (!body.startsWith("v=0")) throw new Failure(400, "عرض SDP غير صالح.");
            String session = UUID.randomUUID().toString();
            whepSessions.put(session, channel.id);
            Reply reply = new Reply(201, "application/sdp", answer(body).getBytes(StandardCharsets.UTF_8));
            reply.location = "/rtc/" + channel.watchToken + "/" + channel.id + "/session/" + session;
            return reply;
        }
        if (action.equals("keepalive") && method.equals("POST")) {
            if (!whepSessions.containsValue(channel.id)) throw new Failure(404, "لا توجد جلسة.");
            return Reply.json(new JSONObject().put("ok", true));
        }
        if (action.startsWith("session/") && method.equals("DELETE")) {
            if (whepSessions.remove(action.substring("session/".length())) == null) throw new Failure(404, "لا توجد جلسة.");
            return new Reply(204, null, new byte[0]);
        }
        throw new Failure(405, "طريقة غير مدعومة.");
    }

    // The answer mirrors the offer's media sections: this side sends what the viewer asked to receive.
    private static String answer(String offer) {
        StringBuilder out = new StringBuilder();
        String ufrag = token(8), pwd = token(24);
        // Every line other than the ICE credentials, direction, setup role and origin is copied
        // unchanged, so the answer repeats the offer's own a=fingerprint and drops all candidates.
        // A WHEP endpoint under RFC 9725 answers with its own DTLS fingerprint and candidates,
        // whereas nothing behind this answer runs ICE or DTLS or sends media.
        for (String line : offer.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("a=candidate") || line.startsWith("a=end-of-candidates")) continue;
            if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:" + ufrag;
            else if (line.startsWith("a=ice-pwd:")) line = "a=ice-pwd:" + pwd;
            else if (line.equals("a=recvonly") || line.equals("a=sendrecv")) line = "a=sendonly";
            else if (line.equals("a=setup:actpass")) line = "a=setup:passive";
            else if (line.startsWith("o=")) line = "o=streamhub " + System.currentTimeMillis() + " 1 IN IP4 127.0.0.1";
            out.append(line).append("\r\n");
        }
        return out.toString();
    }

    // A plain generated frame of a live channel.
    private Reply snapshot(Matcher m) throws Exception {
        Channel channel = channels.get(Integer.parseInt(m.group(2)));
        if (channel == null || !channel.watchToken.equals(m.group(1)) || !channel.live) throw new Failure(404, "لا توجد لقطة.");
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(channel.id / 5f, .7f, .5f), 320, 180, Color.getHSBColor(channel.id / 5f + .3f, .8f, .3f)));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect((int) (System.currentTimeMillis() / 1000 % 32) * 10, 150, 10, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray());
    }
}
