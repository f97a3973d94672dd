/*
 * Replacement for the app's backend (the HTTP service at Utils.SERVER_URL, which can't be had here):
 * every endpoint the app calls, with its state kept in memory. Run it with
 *   java -cp <classes and gson> com.pelrano.yume.server.YumeServer [port]
 * Every answer is HTTP 200 with a JSON object whose statusCode is 200 or one of the codes in
 * utils/ServerResponse.java.
 */
package com.pelrano.yume.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.mindrot.jbcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class YumeServer {

    static final int OK = 200, MISSING_PARAMS = 501, USER_NOT_FOUND = 503, NOT_VALID_TOKEN = 504,
            WRONG_LOGIN = 509, EMAIL_EXISTS = 510;

    /** The 14 notification settings, in the order of the app's settings screen. */
    static final String[] ALERTS = {"newMessageAlert", "newCommentAlert", "newFriendAlert", "newItemAlert",
            "newFbFriendAlert", "newFriendItemAlert", "newFriendRequestAlert", "newFollowedRequestAlert",
            "newCommentCommentedItemAlert", "newCommentBookmarkAlert", "updateCommentedItemAlert",
            "updateBookmarkAlert", "itemMatchAlert", "requestMatchAlert"};

    /** The setting that lets each kind of notification through (a message's only its push). */
    static final Map<String, String> ALERT_OF = new HashMap<String, String>();
    static {
        ALERT_OF.put("NEW_MSSG", "newMessageAlert");
        ALERT_OF.put("NEW_COMMENT", "newCommentAlert");
        ALERT_OF.put("NEW_ITEM_COMMENT", "newCommentAlert");
        ALERT_OF.put("NEW_REQUEST_COMMENT", "newCommentAlert");
        ALERT_OF.put("NEW_FOLLOWER", "newFriendAlert");
        ALERT_OF.put("NEW_FRIEND_ITEM", "newFriendItemAlert");
        ALERT_OF.put("NEW_FRIEND_REQUEST", "newFriendRequestAlert");
        ALERT_OF.put("NEW_RELATED_ITEM_COMMENT_BOOKMARK", "newCommentBookmarkAlert");
        ALERT_OF.put("NEW_RELATED_ITEM_COMMENT_COMMENTED", "newCommentCommentedItemAlert");
        ALERT_OF.put("ITEM_UPDATE_BOOKMARK", "updateBookmarkAlert");
        ALERT_OF.put("ITEM_UPDATE_COMMENTED", "updateCommentedItemAlert");
        ALERT_OF.put("NEW_ITEM_MATCH", "itemMatchAlert");
        ALERT_OF.put("NEW_REQUEST_MATCH", "requestMatchAlert");
    }

    static final String[][] COUNTRIES = {{"España", "Spain"}, {"Alemania", "Germany"}, {"Francia", "France"},
            {"Italia", "Italy"}, {"Portugal", "Portugal"}, {"Reino Unido", "United Kingdom"},
            {"Estados Unidos", "United States"}, {"México", "Mexico"}, {"Perú", "Peru"}, {"Japón", "Japan"},
            {"Canadá", "Canada"}, {"Bélgica", "Belgium"}};
    static final String[] CATEGORIES = {"Electronics", "Home", "Clothes", "Books", "Sports", "Other"};

    static class User {
        int id;
        String email = "", pass, name = "", address = "", city = "", web = "", description = "", facebookId = "",
                language = "", img, registrationId;
        int country;
        double lat, lon;
        int[] alerts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        Set<Integer> following = new LinkedHashSet<Integer>();
        Map<Integer, Integer> votes = new HashMap<Integer, Integer>();
        Set<Integer> bookmarks = new LinkedHashSet<Integer>();
        /** The users who joined with this user's champion code. */
        List<Integer> references = new ArrayList<Integer>();
    }

    /** An offer, or a request when request is true (they share one id sequence). */
    static class Entry {
        int id, owner, category, network, swap, share, sell, buy, removalStatus = -1;
        boolean request;
        String name, description, price = "", created, removalDate;
        double lat, lon;
        List<String> tags = new ArrayList<String>();
        List<byte[]> pictures = new ArrayList<byte[]>();
        Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    static class Comment {
        int author;
        String kind, text, created;
        int target;
    }

    static class Notification {
        int id, recipient, actor, paramId;
        String type, paramName, mssg, created;
        boolean delivered;
    }

    private final HttpServer http;
    private final String base;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<Integer, byte[]> profilePictures = new HashMap<Integer, byte[]>();
    private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    private final Set<String> tags = new LinkedHashSet<String>();
    private final List<String[]> reports = new ArrayList<String[]>();
    private final List<String[]> outbox = new ArrayList<String[]>();
    private final List<String[]> pushOutbox = new ArrayList<String[]>();
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    public YumeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        YumeServer server = new YumeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Yume server on " + server.url());
    }

    /** The address to give the app as its server setting (yume.server). */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The password mails sent so far: each is {email, new password}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<String[]>(outbox);
    }

    /**
     * The pushes handed to the push service so far: each is {registration id, message}, the message
     * being the notification's type. Delivering them to the device is outside, as mail is.
     */
    public synchronized List<String[]> pushOutbox() {
        return new ArrayList<String[]>(pushOutbox);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/assets/")) {
            byte[] picture;
            synchronized (this) {
                picture = picture(path);
            }
            send(exchange, picture != null ? 200 : 404, "image/jpeg", picture != null ? picture : new byte[0]);
            return;
        }
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!body.trim().isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    params.add(e.getKey(), e.getValue());
                }
            }
        }
        JsonObject answer;
        synchronized (this) {
            answer = handle(path.replaceFirst("^/index\\.php/", ""), params);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /* ---------------------------------------------------------------- parameters */

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject p, String key, int fallback) {
        String s = str(p, key);
        try {
            return s == null ? fallback : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Double dbl(JsonObject p, String key) {
        String s = str(p, key);
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject status(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The signed-in caller, or null when the token doesn't belong to userId. */
    private User caller(JsonObject p) {
        String token = str(p, "token");
        Integer id = token == null ? null : tokens.get(token);
        User user = id == null ? null : users.get(id);
        if (user == null || (p.has("userId") && num(p, "userId", -1) != user.id)) {
            return null;
        }
        Double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        if (lat != null && lon != null) {
            user.lat = lat;
            user.lon = lon;
        }
        return user;
    }

    /* ---------------------------------------------------------------- routes */

    private JsonObject handle(String route, JsonObject p) {
        switch (route) {
            case "usersInfo/registerUserByEmail": return registerByEmail(p);
            case "usersInfo/registerUser": return registerWithFacebook(p);
            case "usersInfo/authenticationByEmail": return loginByEmail(p);
            case "usersInfo/authenticationByToken": return loginByToken(p);
            case "usersInfo/getAllCountries": return countries();
            case "usersInfo/getAllTags": return allTags();
            case "usersInfo/newPass": return newPassword(p);
            case "usersInfo/getUserById": return userById(p);
            case "itemsInfo/getItemsNoRegistered": return feeds(null, p, false);
            case "requestsInfo/getRequestsNoRegistered": return feeds(null, p, true);
            case "itemsInfo/searchItemsNoRegistered": return search(null, p, false);
            case "requestsInfo/searchRequestsNoRegistered": return search(null, p, true);
            case "itemsInfo/getItemById": return entryById(caller(p), num(p, "itemId", -1), "item");
            case "requestsInfo/getRequestById": return entryById(caller(p), num(p, "requestId", -1), "request");
            case "itemsInfo/getItemComments": return commentsOf("item", num(p, "itemId", -1));
            case "requestsInfo/getRequestComments": return commentsOf("request", num(p, "requestId", -1));
            case "itemsInfo/getItemLikes": return likes(num(p, "itemId", -1));
            default:
        }
        User user = caller(p);
        if (user == null) {
            return status(str(p, "token") == null || !users.containsKey(num(p, "userId", -1))
                    ? NOT_VALID_TOKEN : USER_NOT_FOUND);
        }
        switch (route) {
            case "usersInfo/updateUser": return updateUser(user, p);
            case "usersInfo/updateUserSettings": return updateSettings(user, p);
            case "usersInfo/changeCountry": user.country = num(p, "country", user.country); return status(OK);
            case "usersInfo/setFacebookId": return setFacebookId(user, p);
            case "usersInfo/updateRegistrationId":
                if (str(p, "registrationId") == null) return status(MISSING_PARAMS);
                for (User other : users.values()) {
                    if (str(p, "registrationId").equals(other.registrationId)) other.registrationId = null;
                }
                user.registrationId = str(p, "registrationId");
                return status(OK);
            case "usersInfo/followUser": return follow(user, num(p, "targetUser", -1), true);
            case "usersInfo/unfollowUser": return follow(user, num(p, "targetUser", -1), false);
            case "usersInfo/addVote": return vote(user, num(p, "targetUser", -1), num(p, "vote", 0));
            case "usersInfo/addComment": return addComment(user, "user", num(p, "targetUser", -1), str(p, "comment"));
            case "usersInfo/getUserComments": return commentsOf("user", num(p, "targetUser", -1));
            case "usersInfo/newMessage": return newMessage(user, num(p, "targetUser", -1), str(p, "mssg"));
            case "usersInfo/getNotificationsByUser": return pendingNotifications(user);
            case "itemsInfo/addItem": return saveEntry(user, null, p, false);
            case "itemsInfo/updateItem": return saveEntry(user, entries.get(num(p, "itemId", -1)), p, false);
            case "requestsInfo/addRequest": return saveEntry(user, null, p, true);
            case "requestsInfo/updateRequest": return saveEntry(user, entries.get(num(p, "requestId", -1)), p, true);
            case "itemsInfo/getItems": return feeds(user, p, false);
            case "requestsInfo/getRequests": return feeds(user, p, true);
            case "itemsInfo/searchItems": return search(user, p, false);
            case "requestsInfo/searchRequests": return search(user, p, true);
            case "itemsInfo/addComment": return addComment(user, "item", num(p, "itemId", -1), str(p, "comment"));
            case "requestsInfo/addComment": return addComment(user, "request", num(p, "requestId", -1), str(p, "comment"));
            case "itemsInfo/addBookmark": return bookmark(user, num(p, "itemId", -1), true);
            case "itemsInfo/deleteBookmark": return bookmark(user, num(p, "itemId", -1), false);
            case "itemsInfo/addLike": return like(user, num(p, "itemId", -1));
            case "itemsInfo/deleteItem": return deleteItem(user, num(p, "itemId", -1), num(p, "status", -1));
            case "requestsInfo/deleteRequest": return deleteRequest(user, num(p, "requestId", -1));
            case "itemsInfo/reportItem":
                reports.add(new String[] {user.id + "", str(p, "itemId"), now()});
                return status(OK);
            default:
                return status(MISSING_PARAMS);
        }
    }

    /* ---------------------------------------------------------------- users and sessions */

    /** The hash the app sends for a password (the server only sees it, but makes it for newPass). */
    static String clientHash(String email, String password) {
        try {
            Base64.Encoder b64 = Base64.getEncoder();
            String first = hex(MessageDigest.getInstance("MD5").digest(
                    b64.encodeToString(email.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
            String salt = hex(MessageDigest.getInstance("SHA-1").digest(first.getBytes(StandardCharsets.UTF_8)));
            return BCrypt.hashpw(b64.encodeToString(password.getBytes(StandardCharsets.UTF_8)),
                    "$2a$10$" + salt.substring(0, 22));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    private User newUser(JsonObject p) {
        User u = new User();
        u.id = nextId++;
        u.email = str(p, "email") != null ? str(p, "email") : "";
        u.pass = str(p, "pass");
        u.name = str(p, "name");
        u.country = num(p, "country", 0);
        u.language = str(p, "language") != null ? str(p, "language") : "";
        copyProfile(u, p);
        users.put(u.id, u);
        for (User champion : users.values()) {
            if (championCode(champion).equals(str(p, "yumerChampionCode"))) {
                champion.references.add(u.id);
            }
        }
        return u;
    }

    private void copyProfile(User u, JsonObject p) {
        if (str(p, "address") != null) u.address = str(p, "address");
        if (str(p, "web") != null) u.web = str(p, "web");
        if (str(p, "description") != null) u.description = str(p, "description");
        if (str(p, "profileImg") != null) {
            byte[] picture = Base64.getMimeDecoder().decode(str(p, "profileImg"));
            u.img = Integer.toHexString(java.util.Arrays.hashCode(picture));
            profilePictures.put(u.id, picture);
        }
    }

    private JsonObject registerByEmail(JsonObject p) {
        if (str(p, "email") == null || str(p, "pass") == null || str(p, "name") == null) {
            return status(MISSING_PARAMS);
        }
        if (userByEmail(str(p, "email")) != null) {
            return status(EMAIL_EXISTS);
        }
        return session(newUser(p));
    }

    private JsonObject registerWithFacebook(JsonObject p) {
        String facebookId = str(p, "facebookId");
        if (facebookId == null || facebookId.isEmpty()) {
            return status(MISSING_PARAMS);
        }
        for (User u : users.values()) {
            if (u.facebookId.equals(facebookId)) {
                return session(u);
            }
        }
        User u = str(p, "email") != null ? userByEmail(str(p, "email")) : null;
        if (u == null) {
            u = newUser(p);
        }
        u.facebookId = facebookId;
        return session(u);
    }

    private JsonObject loginByEmail(JsonObject p) {
        User u = str(p, "email") == null ? null : userByEmail(str(p, "email"));
        if (u == null || u.pass == null || !u.pass.equals(str(p, "pass"))) {
            return status(WRONG_LOGIN);
        }
        return session(u);
    }

    private JsonObject loginByToken(JsonObject p) {
        String token = str(p, "token");
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) {
            return status(NOT_VALID_TOKEN);
        }
        JsonObject answer = login(users.get(id));
        answer.addProperty("token", token);
        return answer;
    }

    /** A new token for the user, and what the app needs to start. */
    private JsonObject session(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, u.id);
        JsonObject answer = login(u);
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject login(User u) {
        JsonObject answer = status(OK);
        answer.add("user", fullUser(u));
        JsonArray categories = new JsonArray();
        for (int i = 0; i < CATEGORIES.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("categoryId", i + 1);
            c.addProperty("text", CATEGORIES[i]);
            categories.add(c);
        }
        answer.add("categories", categories);
        answer.addProperty("serverDate", now());
        return answer;
    }

    private JsonObject countries() {
        JsonObject answer = status(OK);
        JsonArray list = new JsonArray();
        for (int i = 0; i < COUNTRIES.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", i + 1);
            c.addProperty("name", COUNTRIES[i][0]);
            c.addProperty("name_en", COUNTRIES[i][1]);
            list.add(c);
        }
        answer.add("countries", list);
        return answer;
    }

    private JsonObject allTags() {
        JsonObject answer = status(OK);
        JsonArray list = new JsonArray();
        for (String tag : tags) {
            JsonObject t = new JsonObject();
            t.addProperty("value", tag);
            list.add(t);
        }
        answer.add("tags", list);
        return answer;
    }

    /** A new password, stored as the app hashes it and handed to the outbox (mail is outside). */
    private JsonObject newPassword(JsonObject p) {
        User u = str(p, "email") == null ? null : userByEmail(str(p, "email"));
        if (u == null) {
            return status(USER_NOT_FOUND);
        }
        byte[] bytes = new byte[5];
        random.nextBytes(bytes);
        String password = hex(bytes);
        u.pass = clientHash(u.email, password);
        outbox.add(new String[] {u.email, password});
        System.out.println("Mail to " + u.email + ": your new Yume password is " + password);
        return status(OK);
    }

    private JsonObject userById(JsonObject p) {
        User target = users.get(num(p, "targetUser", -1));
        if (target == null) {
            return status(USER_NOT_FOUND);
        }
        JsonObject answer = status(OK);
        answer.add("user", publicUser(target, caller(p), true));
        return answer;
    }

    private JsonObject updateUser(User u, JsonObject p) {
        if (str(p, "name") != null && !str(p, "name").isEmpty()) u.name = str(p, "name");
        if (str(p, "pass") != null) u.pass = str(p, "pass");
        copyProfile(u, p);
        JsonObject answer = status(OK);
        answer.add("user", fullUser(u));
        return answer;
    }

    private JsonObject updateSettings(User u, JsonObject p) {
        for (int i = 0; i < ALERTS.length; i++) {
            u.alerts[i] = num(p, ALERTS[i], u.alerts[i]);
        }
        JsonObject answer = status(OK);
        answer.add("user", fullUser(u));
        return answer;
    }

    private JsonObject setFacebookId(User u, JsonObject p) {
        String facebookId = str(p, "facebookId");
        if (facebookId == null || facebookId.isEmpty()) {
            return status(MISSING_PARAMS);
        }
        for (User other : users.values()) {
            if (other != u && other.facebookId.equals(facebookId)) {
                return status(MISSING_PARAMS);
            }
        }
        u.facebookId = facebookId;
        return status(OK);
    }

    private JsonObject follow(User u, int target, boolean follow) {
        if (!users.containsKey(target) || target == u.id) {
            return status(USER_NOT_FOUND);
        }
        if (follow && u.following.add(target)) {
            notify(target, "NEW_FOLLOWER", u, 0, null, null);
        } else if (!follow) {
            u.following.remove(target);
        }
        return status(OK);
    }

    private JsonObject vote(User u, int target, int value) {
        User t = users.get(target);
        if (t == null || target == u.id || value < 1 || value > 5) {
            return status(MISSING_PARAMS);
        }
        t.votes.put(u.id, value);
        JsonObject answer = status(OK);
        answer.addProperty("vote", rating(t));
        return answer;
    }

    private static double rating(User u) {
        double sum = 0;
        for (int v : u.votes.values()) {
            sum += v;
        }
        return u.votes.isEmpty() ? 0 : sum / u.votes.size();
    }

    private JsonObject newMessage(User u, int target, String text) {
        if (!users.containsKey(target) || text == null) {
            return status(MISSING_PARAMS);
        }
        notify(target, "NEW_MSSG", u, 0, null, text);
        return status(OK);
    }

    /**
     * Keeps a notification for the user and pushes it to the user's device, where the user's
     * settings let it through. A message is kept whatever they say: the app's chat is made of these.
     */
    private void notify(int recipient, String type, User actor, int paramId, String paramName, String mssg) {
        User r = users.get(recipient);
        String alert = ALERT_OF.get(type);
        if (r == null || recipient == actor.id) {
            return;
        }
        boolean wanted = alert == null || r.alerts[java.util.Arrays.asList(ALERTS).indexOf(alert)] == 1;
        if (!wanted && !type.equals("NEW_MSSG")) {
            return;
        }
        Notification n = new Notification();
        n.id = notifications.size() + 1;
        n.recipient = recipient;
        n.type = type;
        n.actor = actor.id;
        n.paramId = paramId;
        n.paramName = paramName;
        n.mssg = mssg;
        n.created = now();
        notifications.add(n);
        if (wanted && r.registrationId != null) {
            pushOutbox.add(new String[] {r.registrationId, type});
            System.out.println("Push to " + r.registrationId + ": message=" + type);
        }
    }

    /** The notifications not yet delivered to the user, oldest first; they count as delivered. */
    private JsonObject pendingNotifications(User u) {
        JsonArray list = new JsonArray();
        for (Notification n : notifications) {
            if (n.recipient == u.id && !n.delivered) {
                n.delivered = true;
                User actor = users.get(n.actor);
                JsonObject o = new JsonObject();
                o.addProperty("notificationId", n.id);
                o.addProperty("pushType", n.type);
                o.addProperty("userId", n.recipient);
                o.addProperty("username", actor.name);
                o.addProperty("userImg", imgUrl(actor));
                o.addProperty("mssg", n.mssg);
                o.addProperty("referencedUser", n.actor);
                o.addProperty("paramId", n.paramId);
                o.addProperty("paramName", n.paramName);
                o.addProperty("creationDate", n.created);
                list.add(o);
            }
        }
        JsonObject answer = status(OK);
        answer.addProperty("serverDate", now());
        answer.add("notifications", list);
        return answer;
    }

    /** The code a new user gives at registration to count as brought by this user. */
    private static String championCode(User u) {
        return "YUME" + u.id;
    }

    private String imgUrl(User u) {
        return u.img == null ? "" : base + "/assets/yumeprofileImg/" + u.id + ".jpg?" + u.img;
    }

    private JsonObject publicUser(User u, User viewer, boolean withEntries) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("name", u.name);
        o.addProperty("imgUrl", imgUrl(u));
        o.addProperty("address", u.address);
        o.addProperty("city", u.city);
        o.addProperty("web", u.web);
        o.addProperty("description", u.description);
        o.addProperty("country", u.country);
        o.addProperty("rating", rating(u));
        if (withEntries) {
            JsonArray items = new JsonArray(), requests = new JsonArray();
            for (Entry e : entries.values()) {
                if (e.owner == u.id && e.removalStatus != 0 && visible(e, viewer)) {
                    (e.request ? requests : items).add(entry(e, viewer));
                }
            }
            o.add("items", items);
            o.add("requests", requests);
        }
        return o;
    }

    /** The signed-in user as the app keeps it: profile, own entries, favourites, follows, settings. */
    private JsonObject fullUser(User u) {
        JsonObject o = publicUser(u, u, true);
        o.addProperty("email", u.email);
        o.addProperty("facebookId", u.facebookId);
        JsonArray bookmarks = new JsonArray(), following = new JsonArray(), followers = new JsonArray();
        for (int id : u.bookmarks) {
            bookmarks.add(entry(entries.get(id), u));
        }
        for (User other : users.values()) {
            if (u.following.contains(other.id)) following.add(publicUser(other, u, false));
            if (other.following.contains(u.id)) followers.add(publicUser(other, u, false));
        }
        o.add("bookmarks", bookmarks);
        o.add("following", following);
        o.add("followers", followers);
        o.addProperty("yumerChampionCode", championCode(u));
        JsonArray references = new JsonArray();
        for (int id : u.references) {
            references.add(publicUser(users.get(id), u, false));
        }
        o.add("yumerChampionReferences", references);
        for (int i = 0; i < ALERTS.length; i++) {
            o.addProperty(ALERTS[i], u.alerts[i]);
        }
        return o;
    }

    /* ---------------------------------------------------------------- offers and requests */

    private boolean visible(Entry e, User viewer) {
        return e.network == 0 || (viewer != null
                && (viewer.id == e.owner || viewer.following.contains(e.owner)));
    }

    private JsonObject entry(Entry e, User viewer) {
        User owner = users.get(e.owner);
        JsonObject o = new JsonObject();
        o.addProperty("itemId", e.id);
        o.addProperty("name", e.name);
        o.addProperty("description", e.description);
        o.addProperty("category", e.category);
        o.addProperty("network", e.network);
        o.addProperty("netWork", e.network);
        o.addProperty("swap", e.swap);
        o.addProperty("share", e.share);
        o.addProperty("sell", e.sell);
        o.addProperty("buy", e.buy);
        o.addProperty("price", e.price);
        o.addProperty("numLikes", e.likes.size());
        o.addProperty("userLike", viewer != null && e.likes.contains(viewer.id) ? 1 : 0);
        o.addProperty("latitude", e.lat);
        o.addProperty("longitude", e.lon);
        JsonArray imgs = new JsonArray(), md5 = new JsonArray();
        for (int i = 0; i < e.pictures.size(); i++) {
            imgs.add(base + "/assets/yumeItemsImg/" + e.id + "_" + (i + 1));
            md5.add("?" + Integer.toHexString(java.util.Arrays.hashCode(e.pictures.get(i))));
        }
        o.add("imgs", imgs);
        o.add("md5", md5);
        o.addProperty("username", owner.name);
        o.addProperty("userImg", imgUrl(owner));
        o.addProperty("userId", owner.id);
        o.addProperty("removalDate", e.removalDate);
        o.addProperty("removalStatus", e.removalStatus);
        return o;
    }

    private byte[] picture(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "").replace("_sm", "");
        try {
            if (path.startsWith("/assets/yumeprofileImg/")) {
                return profilePictures.get(Integer.parseInt(name));
            }
            String[] parts = name.split("_");
            Entry e = entries.get(Integer.parseInt(parts[0]));
            int n = Integer.parseInt(parts[1]) - 1;
            return e != null && n < e.pictures.size() ? e.pictures.get(n) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Adds a new offer or request, or changes the keys given of an existing one of the caller's. */
    private JsonObject saveEntry(User u, Entry e, JsonObject p, boolean request) {
        boolean adding = e == null;
        if (adding && (str(p, "name") == null || str(p, "description") == null)) {
            return status(MISSING_PARAMS);
        }
        if (!adding && (e.owner != u.id || e.request != request)) {
            return status(USER_NOT_FOUND);
        }
        if (adding) {
            e = new Entry();
            e.id = nextId++;
            e.owner = u.id;
            e.request = request;
            e.created = now();
            Double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
            e.lat = lat != null ? lat : u.lat;
            e.lon = lon != null ? lon : u.lon;
            entries.put(e.id, e);
        }
        String oldPrice = e.price;
        if (str(p, "name") != null) e.name = str(p, "name");
        if (str(p, "description") != null) e.description = str(p, "description");
        e.category = num(p, "category", e.category);
        e.network = num(p, "netWork", e.network);
        e.swap = num(p, "swap", e.swap);
        e.share = num(p, "share", e.share);
        e.sell = num(p, "sell", e.sell);
        e.buy = num(p, "buy", e.buy);
        if (str(p, "price") != null) e.price = str(p, "price");
        for (int i = 1; i <= 2; i++) {
            String picture = str(p, "itemImg" + i);
            if (picture != null) {
                byte[] bytes = Base64.getMimeDecoder().decode(picture);
                if (e.pictures.size() >= i) e.pictures.set(i - 1, bytes);
                else e.pictures.add(bytes);
            }
        }
        if (p.has("tags") && p.get("tags").isJsonArray()) {
            e.tags.clear();
            for (JsonElement t : p.getAsJsonArray("tags")) {
                e.tags.add(t.getAsString().toLowerCase(Locale.ROOT));
                tags.add(t.getAsString());
            }
        }
        if (adding) {
            for (User other : users.values()) {
                if (other.following.contains(u.id)) {
                    notify(other.id, request ? "NEW_FRIEND_REQUEST" : "NEW_FRIEND_ITEM", u, e.id, e.name, null);
                }
            }
            for (Entry other : new ArrayList<Entry>(entries.values())) {
                if (other.request != request && other.removalStatus != 0 && !java.util.Collections.disjoint(other.tags, e.tags)) {
                    notify(other.owner, request ? "NEW_REQUEST_MATCH" : "NEW_ITEM_MATCH", u, e.id, e.name, null);
                }
            }
        } else if (!request && !e.price.equals(oldPrice)) {
            Set<Integer> told = new LinkedHashSet<Integer>();
            for (User other : users.values()) {
                if (other.bookmarks.contains(e.id) && told.add(other.id)) {
                    notify(other.id, "ITEM_UPDATE_BOOKMARK", u, e.id, e.name, null);
                }
            }
            for (Comment c : comments) {
                if (c.kind.equals("item") && c.target == e.id && told.add(c.author)) {
                    notify(c.author, "ITEM_UPDATE_COMMENTED", u, e.id, e.name, null);
                }
            }
        }
        JsonObject answer = status(OK);
        answer.add(request ? "request" : "item", entry(e, u));
        answer.addProperty(request ? "requestId" : "itemId", e.id);
        return answer;
    }

    private JsonObject entryById(User viewer, int id, String key) {
        Entry e = entries.get(id);
        if (e == null || e.request != key.equals("request") || !visible(e, viewer)) {
            return status(USER_NOT_FOUND);
        }
        JsonObject answer = status(OK);
        answer.add(key, entry(e, viewer));
        return answer;
    }

    private static double distance(Entry e, double lat, double lon) {
        double dx = (e.lon - lon) * Math.cos(Math.toRadians((e.lat + lat) / 2)), dy = e.lat - lat;
        return dx * dx + dy * dy;
    }

    private JsonArray page(List<Entry> list, Comparator<Entry> order, int offset, int limit, User viewer) {
        list.sort(order);
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < list.size() && i < offset + limit; i++) {
            out.add(entry(list.get(i), viewer));
        }
        return out;
    }

    /**
     * The home or requests lists: "myNetwork" (entries of the users the caller follows) and "world"
     * (public entries), each by proximity, hottest (offers only) and most recent, paged by offset.
     */
    private JsonObject feeds(User viewer, JsonObject p, boolean request) {
        List<Entry> net = new ArrayList<Entry>(), world = new ArrayList<Entry>();
        for (Entry e : entries.values()) {
            if (e.request != request || e.removalStatus == 0) continue;
            if (viewer != null && viewer.following.contains(e.owner) && visible(e, viewer)) net.add(e);
            if (e.network == 0) world.add(e);
        }
        final Double lat = dbl(p, "latitude") != null ? dbl(p, "latitude") : viewer != null ? viewer.lat : null;
        final Double lon = dbl(p, "longitude") != null ? dbl(p, "longitude") : viewer != null ? viewer.lon : null;
        Comparator<Entry> recent = Comparator.comparingInt((Entry e) -> e.id).reversed();
        Comparator<Entry> hottest = Comparator.comparingInt((Entry e) -> e.likes.size()).reversed().thenComparing(recent);
        Comparator<Entry> near = lat == null || lon == null ? recent
                : Comparator.comparingDouble((Entry e) -> distance(e, lat, lon)).thenComparing(recent);
        int limit = request ? Integer.MAX_VALUE : num(p, "limit", 50);
        int offsetNet = num(p, "offsetNetwork", 0), offsetWorld = num(p, "offsetWorld", 0);
        JsonObject answer = status(OK);
        if (viewer != null) {
            answer.add("myNetwork", page(net, near, offsetNet, limit, viewer));
            if (!request) answer.add("myNetworkHottest", page(net, hottest, offsetNet, limit, viewer));
            answer.add("myNetworkRecent", page(net, recent, offsetNet, limit, viewer));
        }
        answer.add("world", page(world, near, offsetWorld, limit, viewer));
        if (!request) answer.add("worldHottest", page(world, hottest, offsetWorld, limit, viewer));
        answer.add("worldRecent", page(world, recent, offsetWorld, limit, viewer));
        return answer;
    }

    /** Entries that the caller may see with any of the searched words in their name, description or tags. */
    private JsonObject search(User viewer, JsonObject p, boolean request) {
        String[] words = (str(p, "searchStr") != null ? str(p, "searchStr") : "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray found = new JsonArray();
        List<Entry> all = new ArrayList<Entry>(entries.values());
        java.util.Collections.reverse(all);
        for (Entry e : all) {
            if (e.request != request || e.removalStatus == 0 || !visible(e, viewer)) continue;
            String text = (e.name + " " + e.description + " " + String.join(" ", e.tags)).toLowerCase(Locale.ROOT);
            for (String w : words) {
                if (!w.isEmpty() && text.contains(w)) {
                    found.add(entry(e, viewer));
                    break;
                }
            }
        }
        JsonObject answer = status(OK);
        answer.add(request ? "requests" : "items", found);
        return answer;
    }

    private JsonObject bookmark(User u, int id, boolean add) {
        Entry e = entries.get(id);
        if (e == null || e.request || e.owner == u.id) {
            return status(USER_NOT_FOUND);
        }
        if (add) u.bookmarks.add(id);
        else u.bookmarks.remove(id);
        return status(OK);
    }

    private JsonObject like(User u, int id) {
        Entry e = entries.get(id);
        if (e == null || e.request || e.owner == u.id) {
            return status(USER_NOT_FOUND);
        }
        e.likes.add(u.id);
        return status(OK);
    }

    private JsonObject likes(int id) {
        Entry e = entries.get(id);
        if (e == null) {
            return status(USER_NOT_FOUND);
        }
        JsonArray list = new JsonArray();
        for (int userId : e.likes) {
            list.add(publicUser(users.get(userId), null, false));
        }
        JsonObject answer = status(OK);
        answer.add("likes", list);
        return answer;
    }

    /** Closes one of the caller's offers: 1 sold, 2 swapped, 0 removed. */
    private JsonObject deleteItem(User u, int id, int status) {
        Entry e = entries.get(id);
        if (e == null || e.request || e.owner != u.id || status < 0 || status > 2) {
            return status(MISSING_PARAMS);
        }
        e.removalStatus = status;
        e.removalDate = now();
        return status(OK);
    }

    private JsonObject deleteRequest(User u, int id) {
        Entry e = entries.get(id);
        if (e == null || !e.request || e.owner != u.id) {
            return status(MISSING_PARAMS);
        }
        entries.remove(id);
        return status(OK);
    }

    /* ---------------------------------------------------------------- comments */

    private JsonObject addComment(User u, String kind, int target, String text) {
        Entry e = entries.get(target);
        boolean known = kind.equals("user") ? users.containsKey(target) : e != null && e.request == kind.equals("request");
        if (!known || text == null) {
            return status(MISSING_PARAMS);
        }
        Set<Integer> told = new LinkedHashSet<Integer>();
        if (kind.equals("user")) {
            notify(target, "NEW_COMMENT", u, 0, null, null);
        } else {
            told.add(e.owner);
            notify(e.owner, kind.equals("item") ? "NEW_ITEM_COMMENT" : "NEW_REQUEST_COMMENT", u, e.id, e.name, null);
            if (kind.equals("item")) {
                for (User other : users.values()) {
                    if (other.bookmarks.contains(e.id) && told.add(other.id)) {
                        notify(other.id, "NEW_RELATED_ITEM_COMMENT_BOOKMARK", u, e.id, e.name, null);
                    }
                }
                for (Comment c : comments) {
                    if (c.kind.equals("item") && c.target == e.id && told.add(c.author)) {
                        notify(c.author, "NEW_RELATED_ITEM_COMMENT_COMMENTED", u, e.id, e.name, null);
                    }
                }
            }
        }
        Comment c = new Comment();
        c.author = u.id;
        c.kind = kind;
        c.target = target;
        c.text = text;
        c.created = now();
        comments.add(c);
        JsonObject answer = status(OK);
        answer.addProperty("comment", text);
        return answer;
    }

    /** The comments on an item, a request or a user, oldest first. */
    private JsonObject commentsOf(String kind, int target) {
        JsonArray list = new JsonArray();
        for (Comment c : comments) {
            if (c.kind.equals(kind) && c.target == target) {
                User author = users.get(c.author);
                JsonObject o = new JsonObject();
                o.addProperty("userId", author.id);
                o.addProperty("username", author.name);
                o.addProperty("userImg", imgUrl(author));
                o.addProperty("comment", c.text);
                o.addProperty("creationDate", c.created);
                list.add(o);
            }
        }
        JsonObject answer = status(OK);
        answer.addProperty("serverDate", now());
        answer.add("comments", list);
        return answer;
    }
}
