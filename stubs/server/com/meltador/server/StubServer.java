/*
 * Stand-in for the app's own backend, which can't be had here: an in-memory server on the JDK's
 * HttpServer that does the real work of each endpoint from the request (signups, distances by latitude/longitude, ages from birthdays, meets that
 * become mates, messages and unread counts, blocks, stored and served photos). Tests and the
 * example start it in-process on the port of the app's SERVER_URL and stop it.
 */
package com.meltador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StubServer {

    private static final int GALLERY_MAX_COUNT = 5;

    /** A request the server refuses, answered with its HTTP status and {"error": message}. */
    static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Account {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<Integer, String> categories = new LinkedHashMap<>();
        final Map<Integer, String> gallery = new LinkedHashMap<>();
        int matesBadge = 0;

        String get(String key) {
            return fields.containsKey(key) ? fields.get(key) : "";
        }
    }

    static class Mate {
        final String a, b;
        final String connectedTime;

        Mate(String a, String b, String connectedTime) {
            this.a = a;
            this.b = b;
            this.connectedTime = connectedTime;
        }

        boolean has(String id) {
            return a.equals(id) || b.equals(id);
        }

        String other(String id) {
            return a.equals(id) ? b : a;
        }
    }

    static class Message {
        int id;
        String from, to, text, time;
        boolean read;
    }

    private static final String[] SIGNUP_FIELDS = {"uName", "uFirstName", "uLastName", "uGender", "uBirthday", "uPhoto",
            "uDevice", "uDeviceType", "uDeviceIdentifier", "uLat", "uLog", "uCategory", "uContactMail", "uTag", "uAbout",
            "uCategoryCount"};
    private static final String[] SIGNUP_UPDATED = {"uName", "uFirstName", "uLastName", "uPhoto", "uDevice", "uDeviceType",
            "uDeviceIdentifier", "uLat", "uLog"};

    private final String baseUrl;
    private final String basePath;
    private final int port;
    private HttpServer http;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** meets.get(a).get(b): a's choice about b (1 not interested, 2 interested). */
    private final Map<String, Map<String, Integer>> meets = new HashMap<>();
    private final List<Mate> mates = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /** "a|b": a blocked b. */
    private final Set<String> blocks = new HashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private int nextId = 1;

    /** @param serverUrl the app's SERVER_URL, e.g. http://localhost:8089/api/ */
    public StubServer(String serverUrl) {
        URI uri = URI.create(serverUrl);
        baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        basePath = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        port = uri.getPort();
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(basePath)) throw new ApiError(404, "unknown path " + path);
            path = path.substring(basePath.length());
            if (path.startsWith("photos/") && photos.containsKey(path.substring(7))) {
                body = photos.get(path.substring(7));
                type = "image/jpeg";
            } else {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                parseQuery(exchange.getRequestURI().getRawQuery(), params);
                byte[] content = readAll(exchange.getRequestBody());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("multipart/form-data")) {
                    parseMultipart(content, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
                } else {
                    parseQuery(new String(content, StandardCharsets.UTF_8), params);
                }
                synchronized (this) {
                    body = answer(path, params, files).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message) {
        return new JSONObject(java.util.Collections.singletonMap("error", message)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] content, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(content, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) files.put(name, bytes);
            else params.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- endpoints

    private JSONArray answer(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        if (path.equals("user/signup")) return signup(p);
        String me = require(p, "uID");
        Account caller = accounts.get(me);
        if (caller == null) throw new ApiError(404, "no such user " + me);
        switch (path) {
            case "user/checkbadge": {
                int unread = 0;
                // A blocked chat can't be opened any more, so its unread messages no longer count.
                for (Message m : messages) if (m.to.equals(me) && !m.read && !blockedEitherWay(me, m.from)) unread++;
                return array(obj("message_badge", unread, "mates_badge", caller.matesBadge));
            }
            case "user/matching":
                return matching(me, caller, p);
            case "meet/add":
                return addMeet(me, p);
            case "meet/mates":
                return listMates(me, caller, p);
            case "message/load":
                return loadMessages(me, p);
            case "message/send":
                return sendMessage(me, p);
            case "user/block": {
                String other = known(require(p, "buID"));
                blocks.add(me + "|" + other);
                mates.removeIf(m -> m.has(me) && m.has(other));
                return flag("1");
            }
            case "user/unblock":
                return flag(blocks.remove(me + "|" + require(p, "buID")) ? "1" : "2");
            case "user/blocklist": {
                JSONArray list = new JSONArray();
                for (String block : blocks) {
                    if (!block.startsWith(me + "|")) continue;
                    String other = block.substring(me.length() + 1);
                    list.put(userJson(other, false).put("flag", "1").put("uDistance", distance(caller, accounts.get(other))));
                }
                return list.length() > 0 ? list : flag("2");
            }
            case "user/profile":
                return array(userJson(me, true).put("flag", "1"));
            case "user/update":
                caller.fields.put("uAbout", require(p, "uAbout"));
                caller.fields.put("uTag", p.containsKey("uTag") ? p.get("uTag") : "");
                return flag("1");
            case "photo/upload":
                return uploadPhoto(caller, p, files);
            case "photo/delete":
                if (caller.gallery.remove(Integer.parseInt(require(p, "gID"))) == null) throw new ApiError(404, "no such photo");
                return flag("1");
            case "user/category":
                return changeCategory(caller, p);
            case "user/delete":
                accounts.remove(me);
                meets.remove(me);
                for (Map<String, Integer> choices : meets.values()) choices.remove(me);
                mates.removeIf(m -> m.has(me));
                messages.removeIf(m -> m.from.equals(me) || m.to.equals(me));
                blocks.removeIf(b -> b.startsWith(me + "|") || b.endsWith("|" + me));
                return flag("1");
            default:
                throw new ApiError(404, "unknown path " + path);
        }
    }

    private JSONArray signup(Map<String, String> p) throws Exception {
        String id = require(p, "uID");
        if (id.isEmpty()) throw new ApiError(400, "empty uID");
        Account account = accounts.get(id);
        if (account == null) {
            account = new Account();
            for (String key : SIGNUP_FIELDS) account.fields.put(key, p.containsKey(key) ? p.get(key) : "");
            accounts.put(id, account);
        } else {
            for (String key : SIGNUP_UPDATED) if (p.containsKey(key)) account.fields.put(key, p.get(key));
        }
        return array(userJson(id, true));
    }

    private JSONArray matching(String me, Account caller, Map<String, String> p) throws Exception {
        caller.fields.put("uLat", require(p, "uLat"));
        caller.fields.put("uLog", require(p, "uLog"));
        for (String key : new String[]{"uDevice", "uDeviceType", "uDeviceIdentifier"}) {
            if (p.containsKey(key)) caller.fields.put(key, p.get(key));
        }
        double maxDistance = number(require(p, "uDistance"));
        int ageMin = (int) number(require(p, "uShowAgeMin"));
        int ageMax = (int) number(require(p, "uShowAgeMax"));
        int showMe = (int) number(require(p, "uShowMeFlag"));
        Map<String, Integer> met = meets.containsKey(me) ? meets.get(me) : new HashMap<String, Integer>();

        JSONArray list = new JSONArray();
        for (String id : accounts.keySet()) {
            Account other = accounts.get(id);
            if (id.equals(me) || met.containsKey(id) || blockedEitherWay(me, id)) continue;
            double distance = distance(caller, other);
            int age = age(other.get("uBirthday"));
            String gender = other.get("uGender");
            boolean genderOk = showMe == 2 || String.valueOf(showMe).equals(gender);
            if (distance <= maxDistance && age >= ageMin && age <= ageMax && genderOk) {
                list.put(userJson(id, false).put("flag", "1").put("uDistance", distance));
            }
        }
        return list.length() > 0 ? list : flag("2");
    }

    private JSONArray addMeet(String me, Map<String, String> p) throws Exception {
        String other = known(require(p, "mUID"));
        int type = (int) number(require(p, "mType"));
        if (type != 1 && type != 2) throw new ApiError(400, "mType must be 1 or 2");
        if (!meets.containsKey(me)) meets.put(me, new HashMap<String, Integer>());
        meets.get(me).put(other, type);
        Map<String, Integer> theirs = meets.get(other);
        boolean already = false;
        for (Mate m : mates) already |= m.has(me) && m.has(other);
        if (type == 2 && theirs != null && Integer.valueOf(2).equals(theirs.get(me)) && !already && !blockedEitherWay(me, other)) {
            mates.add(new Mate(me, other, now()));
            accounts.get(me).matesBadge++;
            accounts.get(other).matesBadge++;
        }
        return flag("1");
    }

    private JSONArray listMates(String me, Account caller, Map<String, String> p) throws Exception {
        if (p.containsKey("uLat") && p.containsKey("uLog")) {
            caller.fields.put("uLat", p.get("uLat"));
            caller.fields.put("uLog", p.get("uLog"));
        }
        caller.matesBadge = 0;
        JSONArray list = new JSONArray();
        for (int i = mates.size() - 1; i >= 0; i--) {
            Mate mate = mates.get(i);
            if (!mate.has(me)) continue;
            String other = mate.other(me);
            String last = "";
            int unread = 0;
            for (Message m : messages) {
                if ((m.from.equals(me) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(me))) last = m.text;
                if (m.from.equals(other) && m.to.equals(me) && !m.read) unread++;
            }
            list.put(userJson(other, false).put("flag", "1").put("uDistance", distance(caller, accounts.get(other)))
                    .put("connected_time", mate.connectedTime).put("message", last).put("message_check", unread));
        }
        return list.length() > 0 ? list : flag("2");
    }

    private JSONArray loadMessages(String me, Map<String, String> p) throws Exception {
        String other = known(require(p, "touID"));
        JSONArray list = new JSONArray();
        for (Message m : messages) {
            boolean mine = m.from.equals(me) && m.to.equals(other);
            boolean theirs = m.from.equals(other) && m.to.equals(me);
            if (!mine && !theirs) continue;
            list.put(messageJson(m).put("message_from", mine ? 1 : 0));
            if (theirs) m.read = true;
        }
        return list.length() > 0 ? list : flag("0");
    }

    private JSONArray sendMessage(String me, Map<String, String> p) throws Exception {
        String other = known(require(p, "touID"));
        if (blockedEitherWay(me, other)) throw new ApiError(400, "blocked");
        Message m = new Message();
        m.id = nextId++;
        m.from = me;
        m.to = other;
        m.text = require(p, "mText");
        m.time = now();
        messages.add(m);
        return array(obj("flag", "1", "mID", m.id, "mText", m.text, "mTime", m.time));
    }

    private JSONArray uploadPhoto(Account caller, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        byte[] data = files.get("userPhotoData");
        if (data == null || data.length == 0) throw new ApiError(400, "missing userPhotoData");
        int type = (int) number(require(p, "nPhotoType"));
        if (type == 2 && caller.gallery.size() >= GALLERY_MAX_COUNT) return flag("2");
        int id = nextId++;
        String url = baseUrl + "photos/p" + id + ".jpg";
        photos.put("p" + id + ".jpg", data);
        if (type == 2) caller.gallery.put(id, url);
        else caller.fields.put("uPhoto", url);
        return array(obj("flag", "1", "gID", id, "uPhoto", url));
    }

    private JSONArray changeCategory(Account caller, Map<String, String> p) throws Exception {
        int count = (int) number(require(p, "cCount"));
        Map<Integer, String> categories = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            categories.put((int) number(require(p, "categoryID" + i)), require(p, "category" + i));
        }
        caller.categories.clear();
        caller.categories.putAll(categories);
        caller.fields.put("uCategory", String.join(",", categories.values()));
        return flag("1");
    }

    // ---------------------------------------------------------------- helpers

    private static String require(Map<String, String> p, String key) throws ApiError {
        if (!p.containsKey(key)) throw new ApiError(400, "missing parameter " + key);
        return p.get(key);
    }

    private String known(String id) throws ApiError {
        if (!accounts.containsKey(id)) throw new ApiError(404, "no such user " + id);
        return id;
    }

    private static double number(String value) throws ApiError {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "not a number: " + value);
        }
    }

    private boolean blockedEitherWay(String a, String b) {
        return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a);
    }

    /** Great-circle distance in miles between the two users' stored places. */
    static double distance(Account a, Account b) {
        double lat1 = Math.toRadians(parse(a.get("uLat"))), lat2 = Math.toRadians(parse(b.get("uLat")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(parse(b.get("uLog")) - parse(a.get("uLog")));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whole years since a yyyy-MM-dd birthday; -1 when there is none. */
    static int age(String birthday) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            Calendar birth = Calendar.getInstance();
            birth.setTime(format.parse(birthday));
            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return age;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A user as others see it; own adds the device and place fields that only the user gets back. */
    private JSONObject userJson(String id, boolean own) throws JSONException {
        Account account = accounts.get(id);
        JSONObject json = new JSONObject().put("uID", id);
        for (String key : SIGNUP_FIELDS) {
            boolean privateField = key.startsWith("uDevice") || key.equals("uLat") || key.equals("uLog");
            if (own || !privateField) json.put(key, account.get(key));
        }
        json.put("uGender", (int) parse(account.get("uGender")));
        // Derived from the stored categories, whatever a signup sent.
        json.put("uCategoryCount", account.categories.size());
        JSONArray categories = new JSONArray();
        for (Map.Entry<Integer, String> c : account.categories.entrySet()) {
            categories.put(new JSONObject().put("id", c.getKey()).put("name", c.getValue()));
        }
        JSONArray gallery = new JSONArray();
        for (Map.Entry<Integer, String> g : account.gallery.entrySet()) {
            gallery.put(new JSONObject().put("gID", g.getKey()).put("uPhoto", g.getValue()));
        }
        return json.put("categories", categories).put("gallery", gallery);
    }

    private static JSONObject messageJson(Message m) throws JSONException {
        return obj("flag", "1", "mID", m.id, "uID", m.from, "touID", m.to, "mText", m.text, "mTime", m.time, "rFlag", m.read ? 1 : 0);
    }

    private static JSONObject obj(Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    private static JSONArray array(JSONObject object) {
        return new JSONArray().put(object);
    }

    private static JSONArray flag(String flag) throws JSONException {
        return array(obj("flag", flag));
    }

    // ---------------------------------------------------------------- in-process use

    /** The stored user as the user itself gets it, or null. */
    public synchronized JSONObject getUser(String id) {
        try {
            return accounts.containsKey(id) ? userJson(id, true) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request over HTTP, form-encoded, as another device would, and returns the JSON
     * array it answers (or throws with the error answer).
     */
    public JSONArray call(String method, String path, String... keyValues) throws IOException, JSONException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + (get ? "?" + query : "")).openConnection();
        connection.setRequestMethod(method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(connection.getResponseCode() + " " + new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8));
        }
        return new JSONArray(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
    }
}
