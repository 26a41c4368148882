/*
 * Stand-in for the app's REST server, which cannot be had here: a small working replacement that keeps
 * its data in memory. It answers every call of com.drabedex.Drabedex under /api/v1 and /api/v2 in the
 * JSON that the app's parsers read ({"data": ...}, {} for a call with no answer, {"error": "code"}),
 * serves uploaded photos and album art back by URL, the notice file (notice.json beside this file),
 * the video feeds and the artwork search. Concerts and videos come from data.json beside this file.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=com.drabedex.server.ApiServer -Dexec.classpathScope=test
 *        [-Dexec.args=PORT]
 */
package com.drabedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Each request is answered while holding the server's lock, because the request's data lives in
 * shared fields. handle fills them in readParams: the base URL from the Host header, params and
 * files from the query and the form or multipart body, and me from the session cookie. route then
 * chooses the call by its path. A String answer is sent as JSON, a byte array as a file, and null
 * as a 404. Calls other than join, login and the Twitter page need a session. Calls that route
 * does not name go to MusicCalls.route. One counter numbers all records, so ids grow in creation
 * order, which the id-based paging relies on.
 */
public class ApiServer {

    static final int PAGE = 20;
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{4,16}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern DOB = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");

    /** A failure the API reports as {"error": code}. */
    static class ApiError extends Exception {
        ApiError(String code) {
            super(code);
        }
    }

    static class MashUp {
        String site;
        long siteUserId;
        String siteUsername;
    }

    static class User {
        long id;
        String username, password, nickname, email, gender = "U", dob, phone, bio, c2dm = "";
        byte[] photo;
        boolean shareLoc = true, shareSns;
        Double lat, lng;
        Song nowPlaying;
        long nowPlayingAt;
        final Set<Long> added = new LinkedHashSet<>();
        final List<MashUp> mashups = new ArrayList<>();
    }

    static class Artist {
        long id;
        String name;
    }

    static class Song {
        long id;
        String title, album, lyrics;
        int length, version = 1;
        Artist artist;
        byte[] albumart;
    }

    static class Play {
        User user;
        Song song;
        long time;
    }

    static class Comment {
        long id;
        User user;
        String type, subtype = "", text, metaType = "", metaName;
        long targetId, metaId;
        int privacy;
        Comment parent;
        long time = now();
        final List<Comment> replies = new ArrayList<>();
        final Set<Long> likes = new LinkedHashSet<>();
    }

    static class News {
        long id;
        User to;
        String contentType, subtype = "", content, photo;
        long objectId, time = now();
        boolean read;
    }

    static class Concert {
        long id;
        String name, venue, info, text, link;
        double lat, lng;
        long date, end;
        final List<Artist> artists = new ArrayList<>();
        final Set<Long> likes = new LinkedHashSet<>();
    }

    private final HttpServer http;
    private final File dir;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Artist> artists = new LinkedHashMap<>();
    private final Map<Long, Song> songs = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, Concert> concerts = new LinkedHashMap<>();
    private final List<Play> plays = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final List<JSONObject> videos = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private long nextId = 1;

    // The request being answered.
    private String base;
    private User me;
    private Map<String, String> params;
    private Map<String, byte[]> files;
    private String setCookie;

    /** A server on the port (0 for any free one), with the data files of the folder dir. */
    public ApiServer(int port, File dir) throws IOException {
        this.dir = dir;
        loadData();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = new ApiServer(port, new File("stubs/server"));
        server.start();
        System.out.println("API server at " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void loadData() throws IOException {
        try {
            JSONObject data = new JSONObject(read(new File(dir, "data.json")));
            JSONArray list = data.getJSONArray("concerts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Concert c = new Concert();
                c.id = o.getLong("id");
                c.name = o.getString("name");
                c.venue = o.getString("venue");
                c.lat = o.getDouble("lat");
                c.lng = o.getDouble("lng");
                c.date = now() + o.getLong("days_from_now") * 86400;
                c.end = c.date + o.getLong("hours") * 3600;
                c.info = o.optString("info");
                c.text = o.optString("text");
                c.link = o.optString("link_en");
                JSONArray names = o.getJSONArray("artists");
                for (int j = 0; j < names.length(); j++) {
                    c.artists.add(artistNamed(names.getString(j)));
                }
                concerts.put(c.id, c);
            }
            JSONArray v = data.getJSONArray("videos");
            for (int i = 0; i < v.length(); i++) {
                videos.add(v.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] reply;
            String type = "application/json; charset=utf-8";
            int status = 200;
            synchronized (this) {
                base = "http://" + ex.getRequestHeaders().getFirst("Host");
                setCookie = null;
                readParams(ex);
                String path = ex.getRequestURI().getPath();
                Object answer;
                try {
                    answer = route(path, ex);
                } catch (ApiError e) {
                    answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
                } catch (JSONException | RuntimeException e) {
                    status = 500;
                    answer = "{\"error\":\"server_error\"}";
                }
                if (answer == null) {
                    status = 404;
                    answer = "{\"error\":\"not_found\"}";
                }
                if (answer instanceof byte[]) {
                    reply = (byte[]) answer;
                    type = path.endsWith(".json") ? type : path.startsWith("/youtube")
                            ? "application/atom+xml; charset=utf-8" : path.startsWith("/api/")
                            ? "text/html; charset=utf-8" : "image/jpeg";
                } else {
                    reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
                if (setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", setCookie);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } finally {
            ex.close();
        }
    }

    private void readParams(HttpExchange ex) throws IOException {
        params = new HashMap<>();
        files = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        byte[] body = buf.toByteArray();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8));
        }
        me = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith("session=")) {
                    Long id = sessions.get(c.substring(8));
                    me = id == null ? null : users.get(id);
                }
            }
        }
    }

    private void parseQuery(String q) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                files.put(name, value);
            } else {
                params.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String s, String from, String to) {
        int a = s.indexOf(from) + from.length();
        return s.substring(a, s.indexOf(to, a));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Routing ----

    private Object route(String path, HttpExchange ex) throws ApiError, JSONException, IOException {
        if (path.equals("/notice/android.json")) {
            return Files.readAllBytes(new File(dir, "notice.json").toPath());
        }
        if (path.startsWith("/photo/")) {
            User u = users.get(idIn(path));
            return u == null ? null : u.photo;
        }
        if (path.startsWith("/albumart/search")) {
            return artworkSearch(param("q", ""));
        }
        if (path.startsWith("/albumart/")) {
            Song s = songs.get(idIn(path));
            return s == null ? null : s.albumart;
        }
        if (path.startsWith("/youtube/")) {
            return videoFeed(param("artist", "")).getBytes(StandardCharsets.UTF_8);
        }
        if (!path.matches("/api/v[12]/.*")) {
            return null;
        }
        String call = path.substring(8);
        switch (call) {
            case "join": return join();
            case "login": return login();
            case "settings/mashup/twitter/login": return twitterLink();
        }
        if (me == null) {
            throw new ApiError("session_required");
        }
        switch (call) {
            case "logout": return logout();
            case "settings": return data(setting(me));
            case "settings/bio/set": me.bio = param("bio", ""); return "{}";
            case "settings/photo/set": return setPhoto();
            case "settings/share_loc/set": me.shareLoc = "1".equals(params.get("o")); return "{}";
            case "settings/share_sns/set": me.shareSns = "1".equals(params.get("o")); return "{}";
            case "settings/c2dm/set": me.c2dm = param("regid", ""); return "{}";
            case "settings/mashup/twitter/logout": return mashupRemove("T");
            case "settings/mashup/fb/logout": return mashupRemove("F");
            case "settings/mashup/fb/set": return mashupFacebook();
            case "user": return data(userJson(user(), true));
            case "user/friend": return data(users(friendsOf(user())));
            case "friend": return data(listening(listeners(friendsOf(me))));
            case "friend/requested": return data(users(requestsTo(me)));
            case "user/friend/add": addFriend(user()); return "{}";
            case "user/friend/add/all": return addFriends();
            case "user/friend/del": return delFriend();
            case "user/search": return userSearch();
            case "nearby": return nearby();
            case "user/comment": return userComments();
            case "user/comment/add": return wallCommentAdd();
            case "feed": return feed();
            case "comment": return data(commentJson(comment(), true));
            case "comment/comment/add": return reply();
            case "comment/del": return commentDel();
            case "comment/like/add": return like(true);
            case "comment/like/del": return like(false);
            case "comment/like": return data(users(usersById(comment().likes)));
            case "conversation/users": return conversations();
            case "conversation/user": return conversation();
            case "news": return newsList();
            case "news/more": return newsMore();
            case "news/badge": return newsBadge();
            case "report":
                reports.add(params.get("type") + ":" + params.get("object_id") + ":" + params.get("message"));
                return "{}";
        }
        return MusicCalls.route(this, call);
    }

    private static long idIn(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            return Long.parseLong(name.replaceAll("\\..*", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String data(Object payload) {
        return "{\"data\":" + payload + "}";
    }

    String param(String key, String fallback) {
        String v = params.get(key);
        return v == null ? fallback : v;
    }

    String required(String key) throws ApiError {
        String v = params.get(key);
        if (v == null || v.isEmpty()) {
            throw new ApiError(key + "_required");
        }
        return v;
    }

    long id(String key) throws ApiError {
        try {
            return Long.parseLong(required(key));
        } catch (NumberFormatException e) {
            throw new ApiError(key + "_invalid");
        }
    }

    long last() {
        try {
            return Long.parseLong(param("last", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    User user() throws ApiError {
        User u = users.get(id("id"));
        if (u == null) {
            throw new ApiError("id_not_exist");
        }
        return u;
    }

    Comment comment() throws ApiError {
        Comment c = comments.get(id("id"));
        if (c == null || !visible(c)) {
            throw new ApiError("id_not_exist");
        }
        return c;
    }

    long newId() {
        return nextId++;
    }

    // ---- Accounts ----

    private Object join() throws ApiError, JSONException {
        String username = required("username");
        if (!USERNAME.matcher(username).matches()) {
            throw new ApiError("username_invalid");
        }
        String password = required("password");
        if (password.length() < 4) {
            throw new ApiError("password_min_length");
        }
        if (password.length() > 20) {
            throw new ApiError("password_max_length");
        }
        String email = required("email");
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError("email_invalid");
        }
        String gender = param("gender", "");
        if (gender.isEmpty()) {
            throw new ApiError("gender_required");
        }
        if (!gender.matches("[MFU]")) {
            throw new ApiError("gender_invalid");
        }
        String dob = params.get("dob");
        if (dob != null && !dob.isEmpty() && !DOB.matcher(dob).matches()) {
            throw new ApiError("dob_invalid");
        }
        String nickname = param("nickname", "");
        if (nickname.isEmpty()) {
            nickname = username;
        }
        if (nickname.length() > 20) {
            throw new ApiError("nickname_max_length");
        }
        if (param("phone", "").length() > 20) {
            throw new ApiError("phone_max_length");
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                throw new ApiError("username_exist");
            }
            if (u.email.equalsIgnoreCase(email)) {
                throw new ApiError("email_exist");
            }
            if (u.nickname.equals(nickname)) {
                throw new ApiError("nickname_exist");
            }
        }
        byte[] photo = files.get("photo");
        if (photo != null && photo.length == 0) {
            throw new ApiError("photo_empty");
        }
        User u = new User();
        u.id = newId();
        u.username = username;
        u.password = password;
        u.email = email;
        u.nickname = nickname;
        u.gender = gender;
        u.dob = dob;
        u.phone = params.get("phone");
        u.bio = params.get("bio");
        u.photo = photo;
        if (params.get("fb_id") != null) {
            MashUp m = new MashUp();
            m.site = "F";
            m.siteUserId = Long.parseLong(params.get("fb_id").replaceAll("\\D", "0"));
            m.siteUsername = params.get("fb_username");
            u.mashups.add(m);
        }
        users.put(u.id, u);
        return data(userJson(u, false));
    }

    private Object login() throws ApiError, JSONException {
        String username = required("username");
        String password = required("password");
        User found = null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                found = u;
            }
        }
        if (found == null) {
            throw new ApiError("username_not_exist");
        }
        if (!found.password.equals(password)) {
            throw new ApiError("password_invalid");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, found.id);
        setCookie = "session=" + token + "; Path=/";
        if (params.get("c2dm_regid") != null) {
            found.c2dm = params.get("c2dm_regid");
        }
        return data(setting(found));
    }

    /**
     * The Twitter link page, posted the account's name and password (MashupViewActivity): the
     * session starts as at login, and here Twitter's own sign-in would begin, which this machine
     * cannot reach.
     */
    private Object twitterLink() throws ApiError, JSONException {
        login();
        return ("<html><body><h3>Twitter</h3><p>Link " + xml(params.get("username")) + " to Twitter: Twitter's own"
                + " sign-in would open here, and this machine cannot reach it.</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private Object logout() {
        sessions.values().removeIf(id -> id == me.id);
        setCookie = "session=; Path=/; Max-Age=0";
        return "{}";
    }

    private JSONObject setting(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("nickname", u.nickname);
        o.put("email", u.email);
        o.put("gender", u.gender);
        o.put("share_loc", u.shareLoc ? 1 : 0);
        o.put("share_sns", u.shareSns ? 1 : 0);
        o.put("mashup", mashups(u));
        o.put("friend_request_count", requestsTo(u).size());
        putOpt(o, "phone", u.phone);
        putOpt(o, "dob", u.dob);
        putOpt(o, "bio", u.bio);
        if (u.photo != null) {
            o.put("photo", photoUrl(u));
            o.put("photo_b", photoUrl(u));
        }
        return o;
    }

    private static void putOpt(JSONObject o, String key, String value) throws JSONException {
        if (value != null) {
            o.put(key, value);
        }
    }

    private JSONArray mashups(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (MashUp m : u.mashups) {
            a.put(new JSONObject().put("site", m.site).put("site_userid", m.siteUserId)
                    .put("site_username", m.siteUsername == null ? "" : m.siteUsername));
        }
        return a;
    }

    private Object setPhoto() throws ApiError {
        byte[] photo = files.get("photo");
        if (photo == null) {
            throw new ApiError("photo_missing");
        }
        if (photo.length == 0) {
            throw new ApiError("photo_empty");
        }
        me.photo = photo;
        return "{}";
    }

    private Object mashupRemove(String site) throws JSONException {
        me.mashups.removeIf(m -> m.site.equals(site));
        return data(mashups(me));
    }

    private Object mashupFacebook() throws ApiError, JSONException {
        String token = required("fb_token");
        me.mashups.removeIf(m -> m.site.equals("F"));
        MashUp m = new MashUp();
        m.site = "F";
        // Facebook itself is not reachable here: the account stands for the token's holder.
        m.siteUserId = Math.abs((long) token.hashCode());
        m.siteUsername = me.nickname;
        me.mashups.add(m);
        return data(mashups(me));
    }

    String photoUrl(User u) {
        return u.photo == null ? null : base + "/photo/" + u.id + ".jpg";
    }

    // ---- People ----

    boolean friends(User a, User b) {
        return a.added.contains(b.id) && b.added.contains(a.id);
    }

    List<User> friendsOf(User u) {
        List<User> list = new ArrayList<>();
        for (long id : u.added) {
            User f = users.get(id);
            if (f != null && friends(u, f)) {
                list.add(f);
            }
        }
        return list;
    }

    private List<User> requestsTo(User u) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.added.contains(u.id) && !u.added.contains(other.id)) {
                list.add(other);
            }
        }
        return list;
    }

    List<User> usersById(Collection<Long> ids) {
        List<User> list = new ArrayList<>();
        for (long id : ids) {
            if (users.containsKey(id)) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    Collection<User> allUsers() {
        return users.values();
    }

    User me() {
        return me;
    }

    /** F: friends; Q: the user asked me; R: I asked the user; "": none. */
    private String relation(User u) {
        if (me == null || u == me) {
            return "";
        }
        if (friends(me, u)) {
            return "F";
        }
        if (u.added.contains(me.id)) {
            return "Q";
        }
        return me.added.contains(u.id) ? "R" : "";
    }

    JSONArray users(Collection<User> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : list) {
            a.put(userJson(u, false));
        }
        return a;
    }

    /** The users, or their JSON given, each with the song played last and when (see MusicCalls.lastPlayed). */
    private JSONArray listening(List<User> list, JSONArray a) throws JSONException {
        for (int i = 0; i < list.size(); i++) {
            MusicCalls.lastPlayed(this, list.get(i), a.getJSONObject(i));
        }
        return a;
    }

    /** The app lists a friend with a song, so the friends list leaves out those who have played nothing. */
    private List<User> listeners(List<User> list) {
        list.removeIf(u -> u.nowPlaying == null && MusicCalls.playsOf(this, u).isEmpty());
        return list;
    }

    private JSONArray listening(List<User> list) throws JSONException {
        return listening(list, users(list));
    }

    JSONObject userJson(User u, boolean profile) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("nickname", u.nickname);
        o.put("gender", u.gender);
        putOpt(o, "bio", u.bio);
        if (u.photo != null) {
            o.put("photo", photoUrl(u));
            o.put("photo_b", photoUrl(u));
        }
        o.put("relation", relation(u));
        o.put("play_count", MusicCalls.playsOf(this, u).size());
        o.put("friend_count", friendsOf(u).size());
        if (profile) {
            MusicCalls.profile(this, u, o);
            o.put("mashup", mashups(u));
        }
        return o;
    }

    private void addFriend(User u) throws ApiError {
        if (u == me) {
            throw new ApiError("id_me");
        }
        if (me.added.add(u.id)) {
            boolean accepted = u.added.contains(me.id);
            notify(u, "F", accepted ? "A" : "Q", me.id,
                    me.nickname + (accepted ? " accepted your friend request." : " wants to be your friend."), me);
        }
    }

    private Object addFriends() throws ApiError, JSONException {
        List<User> added = new ArrayList<>();
        for (String id : required("ids").split(",")) {
            User u = users.get(Long.parseLong(id.trim()));
            if (u != null && u != me) {
                addFriend(u);
                added.add(u);
            }
        }
        return data(users(added));
    }

    private Object delFriend() throws ApiError {
        User u = user();
        me.added.remove(u.id);
        u.added.remove(me.id);
        return "{}";
    }

    private Object userSearch() throws ApiError, JSONException {
        String op = required("op");
        boolean phone = op.equals("phone");
        Set<String> wanted = new HashSet<>();
        for (String q : param("q", "").split(",")) {
            String key = phone ? q.replaceAll("\\D", "") : q.trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) {
                wanted.add(key);
            }
        }
        Predicate<User> match;
        switch (op) {
            case "phone":
                match = u -> u.phone != null && wanted.contains(u.phone.replaceAll("\\D", ""));
                break;
            case "email":
                match = u -> wanted.contains(u.email.toLowerCase(Locale.ROOT));
                break;
            case "twitter":
            case "facebook":
                String site = op.equals("twitter") ? "T" : "F";
                match = u -> u.mashups.stream().anyMatch(m -> m.site.equals(site));
                break;
            default:
                throw new ApiError("op_invalid");
        }
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && match.test(u)) {
                found.add(u);
            }
        }
        return data(users(found));
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    void position(String lat, String lng) {
        if (lat != null && lng != null) {
            try {
                me.lat = Double.parseDouble(lat);
                me.lng = Double.parseDouble(lng);
            } catch (NumberFormatException e) {
                // no position
            }
        }
    }

    private Object nearby() throws ApiError, JSONException {
        position(required("lat"), required("lng"));
        String gender = param("gender", "");
        List<User> near = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && u.shareLoc && u.lat != null && (gender.isEmpty() || gender.equals(u.gender))) {
                near.add(u);
            }
        }
        near.sort(Comparator.comparingDouble(u -> distance(me.lat, me.lng, u.lat, u.lng)));
        JSONArray a = new JSONArray();
        for (User u : near) {
            a.put(userJson(u, false).put("dist", (int) distance(me.lat, me.lng, u.lat, u.lng)));
        }
        return data(listening(near, a));
    }

    // ---- Comments ----

    /** A private comment is seen by its writer and by the user whose page it is on. */
    boolean visible(Comment c) {
        Comment top = c.parent == null ? c : c.parent;
        return top.privacy == 0 || top.user == me || c.user == me
                || (top.type.equals("U") && top.targetId == me.id);
    }

    Comment addComment(String type, long targetId, String text, String privacy) throws ApiError {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError("comment_required");
        }
        Comment c = new Comment();
        c.id = newId();
        c.user = me;
        c.type = type;
        c.targetId = targetId;
        c.text = text;
        c.privacy = "1".equals(privacy) ? 1 : 0;
        c.subtype = c.privacy == 1 ? "P" : "";
        comments.put(c.id, c);
        return c;
    }

    JSONObject commentJson(Comment c, boolean withReplies) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("comment", c.text);
        o.put("type", c.type);
        o.put("subtype", c.subtype);
        o.put("submit_date", c.time);
        o.put("privacy", c.privacy);
        o.put("reply_count", c.replies.size());
        o.put("like_count", c.likes.size());
        o.put("like", me != null && c.likes.contains(me.id) ? 1 : 0);
        o.put("user", userJson(c.user, false));
        if (c.type.equals("U") && users.containsKey(c.targetId) && c.targetId != c.user.id) {
            User target = users.get(c.targetId);
            o.put("object_id", target.id);
            o.put("object_name", target.nickname);
            o.put("object_name_ori", target.username);
            o.put("object_desc", target.nickname);
        }
        if (!c.metaType.isEmpty()) {
            o.put("meta_link_type", c.metaType);
            o.put("meta_link_id", c.metaId);
            putOpt(o, "meta_name", c.metaName);
            MusicCalls.meta(this, c, o);
        }
        if (withReplies) {
            JSONArray replies = new JSONArray();
            for (Comment r : c.replies) {
                if (visible(r)) {
                    replies.put(commentJson(r, false));
                }
            }
            o.put("replies", replies);
        }
        return o;
    }

    /** The page of comments after the id last (0: the newest), newest first. */
    String commentsPage(List<Comment> list, long last, int friendCount) throws JSONException {
        list.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray a = new JSONArray();
        int count = 0;
        boolean more = false;
        for (Comment c : list) {
            if (last > 0 && c.id >= last || c.parent != null || !visible(c)) {
                continue;
            }
            if (count == PAGE) {
                more = true;
                break;
            }
            a.put(commentJson(c, false));
            count++;
        }
        JSONObject o = new JSONObject().put("comments", a).put("hasnext", more ? 1 : 0);
        if (friendCount >= 0) {
            o.put("friend_count", friendCount);
        }
        return data(o);
    }

    List<Comment> commentsWhere(Predicate<Comment> p) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.parent == null && p.test(c)) {
                list.add(c);
            }
        }
        return list;
    }

    private Object userComments() throws ApiError, JSONException {
        User u = user();
        return commentsPage(commentsWhere(c -> c.user == u || c.type.equals("U") && c.targetId == u.id), last(), -1);
    }

    private Object wallCommentAdd() throws ApiError, JSONException {
        User target = user();
        Comment c = addComment("U", target.id, params.get("comment"), params.get("private"));
        MusicCalls.link(this, c, params);
        if (target != me) {
            notify(target, "W", "", c.id, me.nickname + " wrote on your page.", me);
        }
        return "{}";
    }

    private Object feed() throws JSONException {
        Set<User> circle = new HashSet<>(friendsOf(me));
        circle.add(me);
        return commentsPage(commentsWhere(c -> circle.contains(c.user) || c.type.equals("U") && c.targetId == me.id),
                last(), circle.size() - 1);
    }

    private Object reply() throws ApiError {
        Comment parent = comment();
        Comment c = addComment(parent.type, parent.targetId, params.get("comment"), params.get("privacy"));
        c.parent = parent;
        parent.replies.add(c);
        if (parent.user != me) {
            notify(parent.user, "R", "", parent.id, me.nickname + " replied to your comment.", me);
        }
        return "{}";
    }

    private Object commentDel() throws ApiError {
        Comment c = comment();
        if (c.user != me && !(c.type.equals("U") && c.targetId == me.id)) {
            throw new ApiError("id_invalid");
        }
        comments.remove(c.id);
        comments.values().removeIf(r -> r.parent == c);
        if (c.parent != null) {
            c.parent.replies.remove(c);
        }
        return "{}";
    }

    private Object like(boolean on) throws ApiError {
        Comment c = comment();
        if (on ? c.likes.add(me.id) : c.likes.remove(me.id)) {
            if (on && c.user != me) {
                notify(c.user, "L", "", c.id, me.nickname + " likes your comment.", me);
            }
        }
        return "{}";
    }

    /** The newest comment exchanged with each user, on one page or the other. */
    private Object conversations() throws JSONException {
        Map<Long, Comment> latest = new LinkedHashMap<>();
        List<Comment> mine = commentsWhere(c -> c.type.equals("U") && c.user.id != c.targetId
                && (c.user == me || c.targetId == me.id));
        mine.sort((a, b) -> Long.compare(b.id, a.id));
        for (Comment c : mine) {
            latest.putIfAbsent(c.user == me ? c.targetId : c.user.id, c);
        }
        return commentsPage(new ArrayList<>(latest.values()), last(), -1);
    }

    private Object conversation() throws ApiError, JSONException {
        User u = user();
        return commentsPage(commentsWhere(c -> c.type.equals("U")
                && (c.user == me && c.targetId == u.id || c.user == u && c.targetId == me.id)), last(), -1);
    }

    // ---- News ----

    void notify(User to, String contentType, String subtype, long objectId, String content, User from) {
        News n = new News();
        n.id = newId();
        n.to = to;
        n.contentType = contentType;
        n.subtype = subtype;
        n.objectId = objectId;
        n.content = content;
        n.photo = photoUrl(from);
        news.add(n);
    }

    private JSONObject newsJson(News n) throws JSONException {
        JSONObject o = new JSONObject().put("id", n.id).put("content_type", n.contentType)
                .put("subtype", n.subtype).put("object_id", n.objectId).put("content", n.content)
                .put("timestamp", n.time).put("r", n.read ? 1 : 0);
        putOpt(o, "photo", n.photo);
        return o;
    }

    private List<News> newsOf(User u) {
        List<News> list = new ArrayList<>();
        for (int i = news.size() - 1; i >= 0; i--) {
            if (news.get(i).to == u) {
                list.add(news.get(i));
            }
        }
        return list;
    }

    private Object newsList() throws JSONException {
        JSONArray a = new JSONArray();
        for (News n : newsOf(me)) {
            if (a.length() < PAGE) {
                a.put(newsJson(n));
            }
            n.read = true;
        }
        return data(a);
    }

    private Object newsMore() throws JSONException {
        long last = last();
        JSONArray a = new JSONArray();
        boolean more = false;
        for (News n : newsOf(me)) {
            if (last > 0 && n.id >= last) {
                continue;
            }
            if (a.length() == PAGE) {
                more = true;
                break;
            }
            a.put(newsJson(n));
            n.read = true;
        }
        return data(new JSONObject().put("news", a).put("hasnext", more ? 1 : 0));
    }

    private Object newsBadge() throws JSONException, IOException {
        int unread = 0;
        for (News n : newsOf(me)) {
            unread += n.read ? 0 : 1;
        }
        JSONArray messages = new JSONObject(read(new File(dir, "notice.json"))).getJSONObject("data")
                .optJSONArray("message");
        int notice = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            notice = Math.max(notice, messages.getJSONObject(i).getInt("id"));
        }
        return data(new JSONObject().put("badge", unread).put("notice", notice));
    }

    // ---- Music data, shared with MusicCalls ----

    Artist artistNamed(String name) {
        for (Artist a : artists.values()) {
            if (a.name.equalsIgnoreCase(name.trim())) {
                return a;
            }
        }
        Artist a = new Artist();
        a.id = newId();
        a.name = name.trim();
        artists.put(a.id, a);
        return a;
    }

    Map<Long, Artist> artists() {
        return artists;
    }

    Map<Long, Song> songs() {
        return songs;
    }

    Map<Long, Concert> concerts() {
        return concerts;
    }

    List<Play> plays() {
        return plays;
    }

    List<JSONObject> videos() {
        return videos;
    }

    Map<String, String> params() {
        return params;
    }

    Map<String, byte[]> files() {
        return files;
    }

    String base() {
        return base;
    }

    private byte[] artworkSearch(String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        for (Song s : songs.values()) {
            if (s.albumart != null && k.contains(s.title.toLowerCase(Locale.ROOT))
                    && k.contains(s.artist.name.toLowerCase(Locale.ROOT))) {
                return s.albumart;
            }
        }
        return null;
    }

    /** An Atom feed of the videos of the artist, as YouTube.retrieveVideos reads it. */
    private String videoFeed(String artist) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n");
        for (JSONObject v : videos) {
            if (v.optString("artist").equalsIgnoreCase(artist)) {
                sb.append("<entry><title>").append(xml(v.optString("title"))).append("</title>")
                        .append("<media:group><media:content url=\"").append(xml(v.optString("url")))
                        .append("\" duration=\"").append(v.optInt("duration")).append("\"/>")
                        .append("<media:thumbnail url=\"").append(xml(v.optString("thumbnail")))
                        .append("\"/></media:group></entry>\n");
            }
        }
        return sb.append("</feed>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
