// Stands in for the app's server: the JSON API the app posts to under AppManager.BASE_URL
// (every call a POST of JSON answered {"status_code", "msg", "response"}), the picture upload
// and the picture / thumbnail downloads. All data is kept in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on the JDK's com.sun.net.httpserver, with a single handler for every path.
 * /picture and /thumbnail return stored PNG bytes looked up by the name query parameter.
 * /upload_picture takes the image out of a multipart body and stores it by file name. Each action
 * name is parsed as a JSON body and run by call. All state lives in instance fields, and changes
 * go through the synchronized call, upload, reset and addUser methods. Any status other than 200
 * comes from a thrown Answer, which handle wraps in the same JSON envelope sent with HTTP 200.
 * Other exceptions become status_code 500.
 */
public class StandInServer {

    private static final Set<String> ACTIONS = Set.of("login", "registration", "forget_password",
            "update_location", "radar", "user_networks", "add_network", "update_user", "update_password",
            "update_follow", "fav_search", "add_drink", "dislike", "accept_drink", "chat_decline",
            "chat_accept", "chat_create", "notifications", "chat_messages", "chat_send", "block_user",
            "block_list", "report_user", "chat_list", "search_user");
    private static final Pattern PICTURE_NAME = Pattern.compile("([^_/\\\\]+)_(\\d+)\\.png");

    static class User {
        final String id;
        String email, password, fbId, name, token, gender = "", interest = "", about = "", deviceId = "", device = "";
        Double lat, log;
        final Map<String, Network> networks = new LinkedHashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    record Network(String status, String user1, String user2) {
    }

    record Pair(String a, String b) {
    }

    enum ChatState {INVITE, PENDING, ACCEPTED}

    /** A drink invite, a chat request or an accepted chat; a drink id is the chat id it becomes. */
    static class Chat {
        final String id, from, to;
        ChatState state;
        long last;

        Chat(String id, String from, String to, ChatState state, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.state = state;
            this.last = time;
        }

        boolean has(String user) {
            return from.equals(user) || to.equals(user);
        }
    }

    record Msg(String id, String chatId, String userId, String text, long time) {
    }

    /** action: "1" follow, "2" social network, "4" drink accepted (invites, "3", are live chats). */
    record Notice(String to, String from, String action, long date, String network, String drinkId) {
    }

    record Report(String user, String reported, String reason, long time) {
    }

    /** An answer other than a plain success, thrown out of an action. */
    static class Answer extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final Object response;

        Answer(int code, String msg, Object response) {
            super(msg);
            this.code = code;
            this.response = response;
        }

        Answer(int code, String msg) {
            this(code, msg, new JSONArray());
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Set<Pair> follows = new LinkedHashSet<>();   // a follows b
    private final Set<Pair> blocks = new LinkedHashSet<>();    // a blocked b
    private final Set<Pair> dislikes = new LinkedHashSet<>();  // a disliked b
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextUser, nextChat, nextMsg;
    private long lastTime;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The port actually listened on (useful when started on port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void reset() {
        users.clear();
        chats.clear();
        messages.clear();
        notices.clear();
        follows.clear();
        blocks.clear();
        dislikes.clear();
        reports.clear();
        pictures.clear();
        nextUser = nextChat = nextMsg = 0;
    }

    /** Registers an account as "registration" does, then sets its gender and interest; returns its user id. */
    public synchronized String addUser(String email, String password, String name, String token, String gender, String interest) {
        if (byEmail(email) != null || byToken(token) != null)
            throw new IllegalArgumentException("Email or token already registered: " + email + " / " + token);
        User u = new User(String.valueOf(++nextUser));
        u.email = email;
        u.password = password;
        u.name = name;
        u.token = token;
        u.gender = gender == null ? "" : gender;
        u.interest = interest == null ? "" : interest;
        users.put(u.id, u);
        return u.id;
    }

    /** The reasons given in reports against a user, in the order they came. */
    public synchronized List<String> reportReasons(String userId) {
        List<String> out = new ArrayList<>();
        for (Report r : reports) if (r.reported.equals(userId)) out.add(r.reason);
        return out;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8099;
        StandInServer s = start(port);
        System.out.println("Stand-in server listening on http://localhost:" + s.port() + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/picture") || path.equals("/thumbnail")) {
                byte[] data;
                synchronized (this) {
                    data = pictures.get(query(ex.getRequestURI().getRawQuery()).getOrDefault("name", ""));
                }
                if (data == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", data);
            } else if (path.equals("/upload_picture") || ACTIONS.contains(path.substring(1))) {
                byte[] body = ex.getRequestBody().readAllBytes();
                JSONObject reply;
                try {
                    reply = path.equals("/upload_picture")
                            ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
                            : call(path.substring(1), parse(body));
                } catch (Answer a) {
                    reply = envelope(a.code, a.getMessage(), a.response);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = envelope(500, "Server error: " + e, new JSONArray());
                }
                send(ex, 200, "application/json; charset=utf-8", ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    /** Non-ASCII characters (only ever inside JSON strings) as backslash-u escapes, whatever charset the client reads with. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x7f) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject parse(byte[] body) throws Answer {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Answer(400, "Malformed JSON");
        }
    }

    private static JSONObject envelope(int code, String msg, Object response) {
        try {
            JSONObject o = new JSONObject();
            o.put("status_code", code);
            o.put("msg", msg);
            o.put("response", response);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String msg, Object response) throws Exception {
        return envelope(200, msg, response);
    }

    private static JSONObject ok(String msg) throws Exception {
        return envelope(200, msg, new JSONArray());
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    /** A field as trimmed text; "" when absent or null. */
    private static String str(JSONObject b, String key) {
        Object o = b.opt(key);
        return o == null || o == JSONObject.NULL ? "" : o.toString().trim();
    }

    /** A field the app may send as "null" when its preference was never set. */
    private static String setting(JSONObject b, String key) {
        String s = str(b, key);
        return s.equals("null") ? "" : s;
    }

    private static String required(JSONObject b, String key) throws Answer {
        String s = str(b, key);
        if (s.isEmpty()) throw new Answer(201, key + " is required");
        return s;
    }

    private static double number(JSONObject b, String key) throws Answer {
        try {
            Object o = b.opt(key);
            return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(b, key));
        } catch (NumberFormatException e) {
            throw new Answer(201, key + " must be a number");
        }
    }

    private static int integer(JSONObject b, String key, int absent) throws Answer {
        return str(b, key).isEmpty() ? absent : (int) number(b, key);
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    // ---------------------------------------------------------------- data helpers

    private User user(JSONObject b, String key) throws Answer {
        User u = users.get(str(b, key));
        if (u == null) throw new Answer(201, "User not found");
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byToken(String token) {
        for (User u : users.values()) if (u.token.equalsIgnoreCase(token)) return u;
        return null;
    }

    private boolean blockedEitherWay(String a, String b) {
        return blocks.contains(new Pair(a, b)) || blocks.contains(new Pair(b, a));
    }

    private int followers(String id) {
        int n = 0;
        for (Pair p : follows) if (p.b.equals(id)) n++;
        return n;
    }

    private int following(String id) {
        int n = 0;
        for (Pair p : follows) if (p.a.equals(id)) n++;
        return n;
    }

    private Chat acceptedChat(String a, String b) {
        Chat found = null;
        for (Chat c : chats.values())
            if (c.state == ChatState.ACCEPTED && c.has(a) && c.has(b) && (found == null || c.last > found.last)) found = c;
        return found;
    }

    private Chat chat(JSONObject b) throws Answer {
        Chat c = chats.get(str(b, "chat_id"));
        if (c == null) throw new Answer(201, "Chat not found");
        return c;
    }

    /** An accepted chat that user takes part in. */
    private Chat openChat(JSONObject b, String user) throws Answer {
        Chat c = chat(b);
        if (c.state != ChatState.ACCEPTED || !c.has(user)) throw new Answer(201, "Chat not found");
        return c;
    }

    private String newChat(String from, String to, ChatState state) {
        Chat c = new Chat(String.valueOf(++nextChat), from, to, state, now());
        chats.put(c.id, c);
        return c.id;
    }

    private static double km(User a, User b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLog = Math.toRadians(b.log - a.log);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLog / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double round3(double d) {
        return Math.round(d * 1000) / 1000.0;
    }

    private static final Comparator<User> BY_NAME = Comparator
            .comparing((User u) -> u.name.toLowerCase(Locale.ROOT))
            .thenComparing(u -> Integer.parseInt(u.id));

    private static JSONObject contact(User u) throws Exception {
        return obj("user_id", u.id, "name", u.name, "email", u.email, "token", u.token);
    }

    private JSONObject notice(User from, String action, long date) throws Exception {
        return obj("user_id", from.id, "name", from.name, "action", action, "date", String.valueOf(date), "token", from.token);
    }

    // ---------------------------------------------------------------- actions

    private synchronized JSONObject call(String action, JSONObject b) throws Exception {
        switch (action) {
            case "login": {
                String email = str(b, "email"), pass = str(b, "password");
                boolean fb = str(b, "is_fb").equalsIgnoreCase("Y");
                User u = email.isEmpty() ? null : byEmail(email);
                if (u == null) throw fb ? new Answer(202, "Facebook account not registered") : new Answer(201, "Email not registered");
                if (fb) {
                    // The password field carries the Facebook id; an account made by e-mail is linked on first use.
                    if (pass.isEmpty() || (u.fbId != null && !u.fbId.equals(pass))) throw new Answer(201, "Wrong Password");
                    u.fbId = pass;
                } else if (!u.password.equals(pass)) throw new Answer(201, "Wrong Password");
                u.deviceId = str(b, "device_id");
                u.device = str(b, "device");
                return ok("Login successful", arr(obj("user_id", u.id, "token", u.token, "email", u.email,
                        "name", u.name, "gender", u.gender, "interest", u.interest)));
            }
            case "registration": {
                String email = required(b, "email"), pass = required(b, "password"), token = required(b, "token"),
                        name = required(b, "name");
                if (byEmail(email) != null) throw new Answer(201, "Email already registered");
                if (byToken(token) != null) throw new Answer(201, "Token already registered");
                User u = new User(String.valueOf(++nextUser));
                u.email = email;
                u.password = pass;
                u.token = token;
                u.name = name;
                if (str(b, "is_fb").equalsIgnoreCase("Y")) u.fbId = pass;
                users.put(u.id, u);
                return ok("Registration successful", arr(obj("user_id", u.id, "token", u.token)));
            }
            case "forget_password": {
                if (byEmail(str(b, "email")) == null || str(b, "email").isEmpty()) throw new Answer(201, "Email not registered");
                return ok("Password reset mail sent");
            }
            case "update_location": {
                User u = user(b, "user_id");
                u.lat = number(b, "lat");
                u.log = number(b, "log");
                return ok("Location updated");
            }
            case "radar": {
                User me = user(b, "user_id");
                double range = number(b, "distance");
                String interest = str(b, "interest");
                JSONArray out = new JSONArray();
                if (me.lat == null) return ok("Location not known yet", out);
                List<User> found = new ArrayList<>();
                Map<User, Double> dist = new HashMap<>();
                for (User u : users.values()) {
                    if (u == me || u.lat == null || u.gender.isEmpty() || !u.gender.equals(interest) || blockedEitherWay(me.id, u.id)
                            || dislikes.contains(new Pair(me.id, u.id))) continue;
                    double d = km(me, u);
                    if (d <= range) {
                        found.add(u);
                        dist.put(u, d);
                    }
                }
                found.sort(Comparator.comparingDouble(dist::get));
                for (User u : found)
                    out.put(obj("user_id", u.id, "name", u.name, "distance", round3(dist.get(u)), "follower_count", followers(u.id)));
                return ok(found.size() + " users found", out);
            }
            case "user_networks": {
                User u = user(b, "user_id");
                String myId = str(b, "my_id");
                JSONObject info = obj("user_id", u.id, "name", u.name, "email", u.email, "token", u.token,
                        "gender", u.gender, "interest", u.interest, "follower", followers(u.id), "following", following(u.id),
                        "about", u.about, "is_follow", follows.contains(new Pair(myId, u.id)) ? "1" : "0");
                JSONArray nets = new JSONArray();
                for (Map.Entry<String, Network> e : u.networks.entrySet())
                    nets.put(obj("network_name", e.getKey(), "status", e.getValue().status,
                            "network_username1", e.getValue().user1, "network_username2", e.getValue().user2));
                return ok("User details", arr(obj("user_info", info, "network_info", nets)));
            }
            case "add_network": {
                User u = user(b, "user_id");
                String name = required(b, "network_name");
                Network n = new Network(str(b, "status").equals("1") ? "1" : "0", str(b, "network_username1"), str(b, "network_username2"));
                Network old = u.networks.put(name, n);
                // Followers hear of a network when it becomes visible or its account changes while visible.
                if (n.status.equals("1") && !n.equals(old)) {
                    long date = now();
                    for (Pair p : follows) if (p.b.equals(u.id)) notices.add(new Notice(p.a, u.id, "2", date, name, null));
                }
                return ok("Network updated successfully");
            }
            case "update_user": {
                User u = user(b, "user_id");
                String email = str(b, "email");
                if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
                    if (byEmail(email) != null) throw new Answer(201, "Email already registered");
                    u.email = email;
                }
                if (!str(b, "name").isEmpty()) u.name = str(b, "name");
                if (b.has("gender")) u.gender = setting(b, "gender");
                if (b.has("interest")) u.interest = setting(b, "interest");
                if (b.has("about")) u.about = str(b, "about");
                return ok("User updated successfully");
            }
            case "update_password": {
                User u = user(b, "user_id");
                if (!u.password.equals(str(b, "old_password"))) throw new Answer(201, "Old Password not matched");
                u.password = required(b, "password");
                return ok("Password updated successfully");
            }
            case "update_follow": {
                User me = user(b, "user_id"), f = user(b, "friend_id");
                Pair p = new Pair(me.id, f.id);
                boolean followed = !follows.remove(p);
                if (followed) {
                    follows.add(p);
                    notices.add(new Notice(f.id, me.id, "1", now(), null, null));
                }
                return ok(followed ? "Followed" : "Unfollowed");
            }
            case "fav_search": {
                User me = user(b, "user_id");
                List<User> fr = new ArrayList<>(), fg = new ArrayList<>();
                for (Pair p : follows) {
                    if (p.b.equals(me.id)) fr.add(users.get(p.a));
                    if (p.a.equals(me.id)) fg.add(users.get(p.b));
                }
                fr.sort(BY_NAME);
                fg.sort(BY_NAME);
                JSONArray a = new JSONArray(), c = new JSONArray();
                for (User u : fr) a.put(contact(u));
                for (User u : fg) c.put(contact(u));
                return ok("Favourites", arr(obj("follower", a, "following", c)));
            }
            case "add_drink": {
                User me = user(b, "user_id"), f = user(b, "friend_id");
                Chat open = acceptedChat(me.id, f.id);
                if (open != null) throw new Answer(204, "Chat already open", arr(obj("chat_id", open.id)));
                for (Chat c : chats.values())
                    if (c.state == ChatState.INVITE && c.from.equals(me.id) && c.to.equals(f.id))
                        return ok("Drink request already sent", arr(obj("drink_id", c.id)));
                return ok("Drink request sent", arr(obj("drink_id", newChat(me.id, f.id, ChatState.INVITE))));
            }
            case "dislike": {
                User me = user(b, "user_id"), f = user(b, "friend_id");
                Chat open = acceptedChat(me.id, f.id);
                if (open != null) throw new Answer(204, "Chat already open", arr(obj("chat_id", open.id)));
                dislikes.add(new Pair(me.id, f.id));
                return ok("Dislike recorded");
            }
            case "accept_drink": {
                User me = user(b, "user_id");
                Chat c = chats.get(str(b, "chat_id"));
                String friend = str(b, "friend_id");
                if (c == null || c.state != ChatState.INVITE || !c.to.equals(me.id) || !(friend.isEmpty() || friend.equals(c.from)))
                    throw new Answer(201, "Drink request not found");
                // The chat keeps the drink id: the app opens the chat with the id from the notification.
                c.state = ChatState.ACCEPTED;
                c.last = now();
                notices.add(new Notice(c.from, me.id, "4", c.last, null, c.id));
                return ok("Drink request accepted", arr(obj("chat_id", c.id)));
            }
            case "chat_decline": {
                Chat c = chat(b);
                if (c.state == ChatState.ACCEPTED) throw new Answer(201, "Chat request not found");
                chats.remove(c.id);
                return ok("Request declined");
            }
            case "chat_accept": {
                Chat c = chat(b);
                if (c.state != ChatState.PENDING) throw new Answer(201, "Chat request not found");
                c.state = ChatState.ACCEPTED;
                c.last = now();
                return ok("Chat request accepted", arr(obj("chat_id", c.id)));
            }
            case "chat_create": {
                User me = user(b, "user_id"), f = user(b, "friend_id");
                Chat open = acceptedChat(me.id, f.id);
                if (open != null) throw new Answer(204, "Chat already open", arr(obj("chat_id", open.id)));
                for (Chat c : chats.values())
                    if (c.state == ChatState.PENDING && c.has(me.id) && c.has(f.id))
                        return ok("Chat request already sent", arr(obj("chat_id", c.id)));
                return ok("Chat request sent", arr(obj("chat_id", newChat(me.id, f.id, ChatState.PENDING))));
            }
            case "notifications": {
                User me = user(b, "user_id");
                int count = integer(b, "count", Integer.MAX_VALUE);
                JSONArray social = new JSONArray(), follow = new JSONArray(), invite = new JSONArray(), accept = new JSONArray();
                for (int i = notices.size() - 1; i >= 0; i--) {
                    Notice n = notices.get(i);
                    if (!n.to.equals(me.id)) continue;
                    JSONArray into = n.action.equals("2") ? social : n.action.equals("1") ? follow : accept;
                    if (into.length() >= count) continue;
                    JSONObject o = notice(users.get(n.from), n.action, n.date);
                    if (n.network != null) o.put("network_name", n.network);
                    if (n.drinkId != null) o.put("drink_id", n.drinkId);
                    into.put(o);
                }
                List<Chat> invites = new ArrayList<>();
                for (Chat c : chats.values()) if (c.state == ChatState.INVITE && c.to.equals(me.id)) invites.add(c);
                invites.sort(Comparator.comparingLong((Chat c) -> c.last).reversed());
                for (Chat c : invites) invite.put(notice(users.get(c.from), "3", c.last).put("drink_id", c.id));
                return ok("Notifications", obj("social_media_notification", social, "follow_notification", follow,
                        "invite_drink_notification", invite, "accept_drink_notification", accept));
            }
            case "chat_messages": {
                Chat c = openChat(b, str(b, "user_id"));
                JSONArray out = new JSONArray();
                for (Msg m : messages)
                    if (m.chatId.equals(c.id))
                        out.put(obj("user_id", m.userId, "name", users.get(m.userId).name, "message", m.text,
                                "time", String.valueOf(m.time), "msg_id", m.id));
                return ok("Messages", out);
            }
            case "chat_send": {
                User me = user(b, "user_id");
                Chat c = openChat(b, me.id);
                Object text = b.opt("message");
                if (text == null || text == JSONObject.NULL || text.toString().isEmpty()) throw new Answer(201, "message is required");
                Msg m = new Msg(String.valueOf(++nextMsg), c.id, me.id, text.toString(), now());
                messages.add(m);
                c.last = m.time;
                return ok("Message sent");
            }
            case "block_user": {
                User me = user(b, "user_id"), o = user(b, "block_user_id");
                Pair p = new Pair(me.id, o.id);
                if (blocks.remove(p)) throw new Answer(202, "User unblocked");
                blocks.add(p);
                return ok("User blocked");
            }
            case "block_list": {
                User me = user(b, "user_id");
                JSONArray out = new JSONArray();
                for (Pair p : blocks)
                    if (p.a.equals(me.id)) {
                        User u = users.get(p.b);
                        out.put(obj("user_id", u.id, "name", u.name, "token", u.token));
                    }
                return ok("Blocked users", out);
            }
            case "report_user": {
                User me = user(b, "user_id"), o = user(b, "report_user_id");
                reports.add(new Report(me.id, o.id, str(b, "report_reason_id"), now()));
                return ok("Report registered");
            }
            case "chat_list": {
                User me = user(b, "user_id");
                List<Chat> open = new ArrayList<>(), pending = new ArrayList<>();
                for (Chat c : chats.values()) {
                    if (c.state == ChatState.ACCEPTED && c.has(me.id)) open.add(c);
                    if (c.state == ChatState.PENDING && c.to.equals(me.id)) pending.add(c);
                }
                Comparator<Chat> newest = Comparator.comparingLong((Chat c) -> c.last).reversed();
                open.sort(newest);
                pending.sort(newest);
                JSONArray a = new JSONArray(), p = new JSONArray();
                for (Chat c : open) {
                    User u = users.get(c.from.equals(me.id) ? c.to : c.from);
                    a.put(obj("chat_id", c.id, "user_id", u.id, "name", u.name, "token", u.token, "time", String.valueOf(c.last)));
                }
                for (Chat c : pending) {
                    User u = users.get(c.from);
                    p.put(obj("chat_id", c.id, "user_id", u.id, "name", u.name, "token", u.token));
                }
                return ok("Chats", arr(obj("chats", a, "pending", p)));
            }
            case "search_user": {
                User me = user(b, "user_id");
                String key = str(b, "key").toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User u : users.values())
                    if (u != me && !blockedEitherWay(me.id, u.id) && (u.name.toLowerCase(Locale.ROOT).contains(key)
                            || u.token.toLowerCase(Locale.ROOT).contains(key))) found.add(u);
                found.sort(BY_NAME);
                int from = Math.max(0, integer(b, "from", 0)), to = Math.min(found.size(), integer(b, "to", found.size()));
                JSONArray out = new JSONArray();
                for (int i = from; i < to; i++) {
                    User u = found.get(i);
                    Object d = me.lat == null || u.lat == null ? "" : (Object) round3(km(me, u));
                    out.put(obj("user_id", u.id, "name", u.name, "token", u.token, "distance", d, "follower", followers(u.id)));
                }
                return ok(found.size() + " users found", out);
            }
            default:
                throw new Answer(404, "Unknown call " + action);
        }
    }

    /** A multipart/form-data POST with a part "img" named "<user_id>_<slot>.png". */
    private synchronized JSONObject upload(String contentType, byte[] body) throws Exception {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find())
            throw new Answer(400, "Expected multipart/form-data");
        byte[] first = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        int len = first.length;
        while (pos >= 0) {
            int start = pos + len;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;:]\\s*name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(head);
            if (name.find() && name.group(1).equals("img")) {
                String fileName = file.find() ? file.group(1) : "";
                Matcher pm = PICTURE_NAME.matcher(fileName);
                if (!pm.matches()) throw new Answer(400, "Bad picture name " + fileName);
                if (!users.containsKey(pm.group(1))) throw new Answer(201, "User not found");
                pictures.put(fileName, Arrays.copyOfRange(body, headEnd + 4, next));
                return ok("Picture uploaded");
            }
            pos = next;
            len = delim.length;
        }
        throw new Answer(400, "No img part");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
