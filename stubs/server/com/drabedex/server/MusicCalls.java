/*
 * Part of the stand-in for the app's REST server (see ApiServer): the calls about songs, artists,
 * plays, charts, best fans, similarity, badges, concerts and search, all computed from what the app
 * sent and from data.json.
 */
package com.drabedex.server;

import com.drabedex.server.ApiServer.ApiError;
import com.drabedex.server.ApiServer.Artist;
import com.drabedex.server.ApiServer.Comment;
import com.drabedex.server.ApiServer.Concert;
import com.drabedex.server.ApiServer.Play;
import com.drabedex.server.ApiServer.Song;
import com.drabedex.server.ApiServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

final class MusicCalls {

    private final ApiServer s;
    private final User me;

    private MusicCalls(ApiServer server) {
        s = server;
        me = server.me();
    }

    static Object route(ApiServer server, String call) throws ApiError, JSONException {
        MusicCalls m = new MusicCalls(server);
        switch (call) {
            case "song/playinfo": return m.playinfo();
            case "song/scrobble": return m.scrobble();
            case "song": return ApiServer.data(m.songJson(m.song(), true));
            case "song/comment": return m.commentsOf("S", m.song().id);
            case "song/comment/player": return ApiServer.data(m.songJson(m.song(), true));
            case "song/comment/add": return m.commentAdd("S", m.song().id, "");
            case "song/lyrics": return m.lyrics();
            case "song/lyrics/set": m.song().lyrics = server.param("lyrics", ""); return "{}";
            case "song/albumart/set": return m.albumart();
            case "song/toplistener": return m.listeners(m.playsOf(m.song()), null);
            case "song/friend/toplistener": return m.listeners(m.playsOf(m.song()), m.friends());
            case "artist": return ApiServer.data(m.artistJson(m.artist(), true));
            case "artist/comment": return m.commentsOf("A", m.artist().id);
            case "artist/comment/add": return m.commentAdd("A", m.artist().id, "");
            case "artist/toplistener": return m.listeners(m.playsOf(m.artist()), null);
            case "artist/friend/toplistener": return m.listeners(m.playsOf(m.artist()), m.friends());
            case "artist/topsong": return m.artistTopSongs();
            case "artist/toplistener/sigsong": return m.signatureSongs();
            case "bestfan/song/comment/add": return m.commentAdd("S", m.song().id, "F");
            case "bestfan/artist/comment/add": return m.commentAdd("A", m.artist().id, "F");
            case "badge/comment/add": return m.badgeComment();
            case "chart": return m.chart(null);
            case "chart/friend": return m.chart(m.friends());
            case "chart/song": return ApiServer.data(m.songs(m.plays(null), -1));
            case "chart/friend/song": return ApiServer.data(m.songs(m.plays(m.friends()), -1));
            case "chart/artist": return ApiServer.data(m.artists(m.plays(null), -1));
            case "chart/friend/artist": return ApiServer.data(m.artists(m.plays(m.friends()), -1));
            case "chart/friend/concert": return m.friendConcerts();
            case "chart/share": return m.shareChart();
            case "user/listenedsong": return ApiServer.data(m.listened(server.user()));
            case "user/topartist": return ApiServer.data(m.artists(playsOf(server, server.user()), -1));
            case "user/topsong": return ApiServer.data(m.songs(playsOf(server, server.user()), -1));
            case "user/toplistener": return m.bestFan(server.user());
            case "user/similarity": return m.similarity(server.user());
            case "user/badge": return m.badges(server.user());
            case "user/concerts": return m.likedConcerts(server.user());
            case "concert": return ApiServer.data(m.concertJson(m.concert(), true, null));
            case "concert/list": return m.concertList();
            case "concert/nearby": return m.concertNearby();
            case "concert/comment": return m.commentsOf("C", m.concert().id);
            case "concert/comment/add": return m.commentAdd("C", m.concert().id, "");
            case "concert/like/add": m.concert().likes.add(m.me.id); return "{}";
            case "concert/like/del": m.concert().likes.remove(m.me.id); return "{}";
            case "concert/likes": return ApiServer.data(server.users(server.usersById(m.concert().likes)));
            case "search": return m.search();
        }
        return null;
    }

    // ---- Lookups ----

    private Song song() throws ApiError {
        Song song = s.songs().get(s.id("id"));
        if (song == null) {
            throw new ApiError("id_not_exist");
        }
        return song;
    }

    private Artist artist() throws ApiError {
        Artist a = s.artists().get(s.id("id"));
        if (a == null) {
            throw new ApiError("id_not_exist");
        }
        return a;
    }

    private Concert concert() throws ApiError {
        Concert c = s.concerts().get(s.id("id"));
        if (c == null) {
            throw new ApiError("id_not_exist");
        }
        return c;
    }

    private Set<User> friends() {
        return new LinkedHashSet<>(s.friendsOf(me));
    }

    static List<Play> playsOf(ApiServer server, User u) {
        List<Play> list = new ArrayList<>();
        for (Play p : server.plays()) {
            if (p.user == u) {
                list.add(p);
            }
        }
        return list;
    }

    private List<Play> playsOf(Song song) {
        return filter(p -> p.song == song);
    }

    private List<Play> playsOf(Artist a) {
        return filter(p -> p.song.artist == a);
    }

    /** Every play, or the plays of the users given. */
    private List<Play> plays(Set<User> who) {
        return filter(p -> who == null || who.contains(p.user));
    }

    private List<Play> filter(Predicate<Play> p) {
        List<Play> list = new ArrayList<>();
        for (Play play : s.plays()) {
            if (p.test(play)) {
                list.add(play);
            }
        }
        return list;
    }

    /** Each key of the plays with its count, the most played first (the first played first on a tie). */
    private <K> Map<K, Integer> ranked(List<Play> plays, Function<Play, K> key) {
        Map<K, Integer> counts = new LinkedHashMap<>();
        for (Play p : plays) {
            counts.merge(key.apply(p), 1, Integer::sum);
        }
        List<Map.Entry<K, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        Map<K, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<K, Integer> e : entries) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private User topListener(List<Play> plays, Set<User> among) {
        for (User u : ranked(plays, p -> p.user).keySet()) {
            if (among == null || among.contains(u)) {
                return u;
            }
        }
        return null;
    }

    private boolean upcoming(Concert c) {
        return c.end >= ApiServer.now();
    }

    // ---- JSON ----

    private String albumartUrl(Song song) {
        return song.albumart == null ? null : s.base() + "/albumart/" + song.id + ".jpg";
    }

    private String videosUrl(Artist a) {
        return s.base() + "/youtube/feed?artist=" + URLEncoder.encode(a.name, StandardCharsets.UTF_8);
    }

    private String artistPhoto(Artist a) {
        for (Song song : s.songs().values()) {
            if (song.artist == a && song.albumart != null) {
                return albumartUrl(song);
            }
        }
        return null;
    }

    private int ontour(Artist a) {
        int n = 0;
        for (Concert c : s.concerts().values()) {
            n += c.artists.contains(a) && upcoming(c) ? 1 : 0;
        }
        return n;
    }

    private static int listenerCount(List<Play> plays, Set<User> among) {
        Set<User> who = new HashSet<>();
        for (Play p : plays) {
            if (among == null || among.contains(p.user)) {
                who.add(p.user);
            }
        }
        return who.size();
    }

    private static int countOf(List<Play> plays, User u) {
        int n = 0;
        for (Play p : plays) {
            n += p.user == u ? 1 : 0;
        }
        return n;
    }

    private JSONObject artistBrief(Artist a) throws JSONException {
        JSONObject o = new JSONObject().put("id", a.id).put("name", a.name).put("youtube", videosUrl(a));
        String photo = artistPhoto(a);
        if (photo != null) {
            o.put("photo", photo).put("photo_b", photo);
        }
        return o;
    }

    JSONObject songJson(Song song, boolean full) throws JSONException {
        List<Play> plays = playsOf(song);
        JSONObject o = new JSONObject();
        o.put("id", song.id);
        o.put("title", song.title);
        o.put("length", song.length);
        o.put("version", song.version);
        o.put("artist", artistBrief(song.artist));
        o.put("youtube", videosUrl(song.artist));
        String art = albumartUrl(song);
        if (art != null) {
            o.put("albumart", art).put("albumart_b", art);
        }
        o.put("play_count", plays.size());
        o.put("my_play_count", countOf(plays, me));
        o.put("listener_count", listenerCount(plays, null));
        o.put("has_lyrics", song.lyrics == null || song.lyrics.isEmpty() ? 0 : 1);
        o.put("ontour", ontour(song.artist) > 0 ? 1 : 0);
        if (full) {
            if (song.lyrics != null && !song.lyrics.isEmpty()) {
                o.put("lyrics", song.lyrics);
            }
            o.put("friend_listener_count", listenerCount(plays, friends()));
            User top = topListener(plays, null);
            if (top != null) {
                o.put("toplistener", s.userJson(top, false).put("play_count", countOf(plays, top)));
            }
            User friendTop = topListener(plays, friends());
            if (friendTop != null) {
                o.put("friend_top_listener", s.userJson(friendTop, false).put("play_count", countOf(plays, friendTop)));
            }
            o.put("comments", new JSONObject(s.commentsPage(s.commentsWhere(c -> c.type.equals("S")
                    && c.targetId == song.id), 0, -1)).getJSONObject("data"));
        }
        return o;
    }

    JSONObject artistJson(Artist a, boolean full) throws JSONException {
        List<Play> plays = playsOf(a);
        JSONObject o = artistBrief(a);
        o.put("play_count", plays.size());
        o.put("my_play_count", countOf(plays, me));
        o.put("listener_count", listenerCount(plays, null));
        if (full) {
            o.put("friend_listener_count", listenerCount(plays, friends()));
            int on = ontour(a), all = 0;
            for (Concert c : s.concerts().values()) {
                all += c.artists.contains(a) ? 1 : 0;
            }
            o.put("ontour_count", on);
            o.put("past_count", all - on);
            Map<Song, Integer> top = ranked(plays, p -> p.song);
            if (!top.isEmpty()) {
                o.put("topsong", songJson(top.keySet().iterator().next(), false));
            }
            User topUser = topListener(plays, null);
            if (topUser != null) {
                o.put("toplistener", s.userJson(topUser, false).put("play_count", countOf(plays, topUser)));
            }
            User friendTop = topListener(plays, friends());
            if (friendTop != null) {
                o.put("friend_top_listener", s.userJson(friendTop, false).put("play_count", countOf(plays, friendTop)));
            }
            o.put("comments", new JSONObject(commentsOf("A", a.id)).getJSONObject("data"));
        }
        return o;
    }

    /** The songs of the plays, the most played first (at most max, -1 for all), counted among those plays. */
    private JSONArray songs(List<Play> plays, int max) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Song song : limit(ranked(plays, p -> p.song), max).keySet()) {
            arr.put(counted(songJson(song, false), plays, p -> p.song == song));
        }
        return arr;
    }

    private JSONArray artists(List<Play> plays, int max) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Artist a : limit(ranked(plays, p -> p.song.artist), max).keySet()) {
            arr.put(counted(artistJson(a, false), plays, p -> p.song.artist == a));
        }
        return arr;
    }

    /**
     * A chart entry's plays, listeners and top listener among the plays given (everyone's, the
     * friends' or one user's); the top listener is left out when it is the viewer ("You").
     */
    private JSONObject counted(JSONObject o, List<Play> plays, Predicate<Play> entry) throws JSONException {
        List<Play> of = new ArrayList<>();
        for (Play p : plays) {
            if (entry.test(p)) {
                of.add(p);
            }
        }
        o.put("score", of.size()).put("play_count", of.size()).put("listener_count", listenerCount(of, null));
        User top = topListener(of, null);
        if (top != null && top != me) {
            o.put("toplistener", s.userJson(top, false));
        }
        return o;
    }

    JSONObject concertJson(Concert c, boolean full, double[] from) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("name", c.name);
        o.put("vname", c.venue);
        o.put("text", c.text);
        o.put("info", c.info);
        o.put("link_en", c.link);
        o.put("date", c.date);
        o.put("time_start", c.date);
        o.put("time_end", c.end);
        o.put("venue_lat", c.lat);
        o.put("venue_lng", c.lng);
        o.put("ontour", upcoming(c) ? 1 : 0);
        o.put("gone_button", upcoming(c) ? 0 : 1);
        o.put("liked", c.likes.contains(me.id) ? 1 : 0);
        o.put("like_count", c.likes.size());
        Set<User> friends = friends();
        User friendLiker = null;
        int friendLikes = 0;
        for (User u : s.usersById(c.likes)) {
            if (friends.contains(u)) {
                friendLikes++;
                friendLiker = friendLiker == null ? u : friendLiker;
            }
        }
        o.put("friend_likes_count", friendLikes);
        if (friendLiker != null) {
            o.put("friend_top_liker", s.userJson(friendLiker, false));
        }
        if (from != null) {
            o.put("dist", (int) ApiServer.distance(from[0], from[1], c.lat, c.lng));
        }
        JSONArray lineup = new JSONArray();
        for (Artist a : c.artists) {
            lineup.put(artistBrief(a));
        }
        o.put("artists", lineup);
        if (full) {
            o.put("comments", new JSONObject(commentsOf("C", c.id)).getJSONObject("data"));
        }
        return o;
    }

    private JSONArray concerts(Collection<Concert> list, double[] from) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Concert c : list) {
            arr.put(concertJson(c, false, from));
        }
        return arr;
    }

    /** The caption and picture of what a comment links to. */
    static void meta(ApiServer server, Comment c, JSONObject o) throws JSONException {
        if (c.metaType.equals("S") && server.songs().containsKey(c.metaId)) {
            Song song = server.songs().get(c.metaId);
            o.put("meta_caption", song.artist.name);
            if (song.albumart != null) {
                o.put("meta_photo", server.base() + "/albumart/" + song.id + ".jpg");
            }
        } else if (c.metaType.equals("O") && server.concerts().containsKey(c.metaId)) {
            o.put("meta_caption", server.concerts().get(c.metaId).venue);
        }
    }

    /** Links a comment on a user's page to the artist, song or concert it names. */
    static void link(ApiServer server, Comment c, Map<String, String> params) throws ApiError {
        try {
            if (params.get("song_id") != null) {
                Song song = server.songs().get(Long.parseLong(params.get("song_id")));
                setMeta(c, "S", song == null ? 0 : song.id, song == null ? null : song.title);
            } else if (params.get("artist_id") != null) {
                Artist a = server.artists().get(Long.parseLong(params.get("artist_id")));
                setMeta(c, "A", a == null ? 0 : a.id, a == null ? null : a.name);
            } else if (params.get("concert_id") != null) {
                Concert con = server.concerts().get(Long.parseLong(params.get("concert_id")));
                setMeta(c, "O", con == null ? 0 : con.id, con == null ? null : con.name);
            }
        } catch (NumberFormatException e) {
            throw new ApiError("id_invalid");
        }
    }

    private static void setMeta(Comment c, String type, long id, String name) {
        if (id > 0) {
            c.metaType = type;
            c.metaId = id;
            c.metaName = name;
        }
    }

    /** The now-playing song, the counts and the top lists of a profile. */
    static void profile(ApiServer server, User u, JSONObject o) throws JSONException {
        MusicCalls m = new MusicCalls(server);
        List<Play> plays = playsOf(server, u);
        o.put("topsongs", m.songs(plays, 5));
        o.put("topartists", m.artists(plays, 5));
        JSONArray recent = m.listened(u);
        JSONArray five = new JSONArray();
        for (int i = 0; i < Math.min(5, recent.length()); i++) {
            five.put(recent.get(i));
        }
        o.put("listened_songs", five);
        o.put("badge_count", m.earned(u).size());
        o.put("concerts", m.concerts(m.likedBy(u), null));
        o.put("mania_count", m.bestOf(p -> p.song, u).size() + m.bestOf(p -> p.song.artist, u).size());
        if (u != m.me) {
            o.put("s_song_count", m.common(p -> p.song, u).size()).put("s_artist_count", m.common(p -> p.song.artist, u).size());
        }
        if (u.nowPlaying != null || !playsOf(server, u).isEmpty()) {
            lastPlayed(server, u, o);
        }
    }

    /**
     * The song the user played last (scrobbled, or now playing if newer) as "song", and when as
     * "nl_date"; one who has played nothing gets an empty song and a time long past (0).
     */
    static void lastPlayed(ApiServer server, User u, JSONObject o) throws JSONException {
        MusicCalls m = new MusicCalls(server);
        Song song = u.nowPlaying;
        long at = u.nowPlaying == null ? 0 : u.nowPlayingAt;
        for (Play p : playsOf(server, u)) {
            if (song == null || p.time > at) {
                song = p.song;
                at = p.time;
            }
        }
        o.put("song", song == null ? new JSONObject().put("id", 0).put("title", "")
                .put("artist", new JSONObject().put("id", 0).put("name", "")) : m.songJson(song, false));
        o.put("nl_date", at);
    }

    private static <K> Map<K, Integer> limit(Map<K, Integer> ranked, int n) {
        Map<K, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<K, Integer> e : ranked.entrySet()) {
            if (result.size() == n && n >= 0) {
                break;
            }
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    // ---- Songs and plays ----

    private Song songByTags() throws ApiError {
        String artistName = s.required("artist_name");
        String title = s.required("song_title").trim();
        Artist a = s.artistNamed(artistName);
        for (Song song : s.songs().values()) {
            if (song.artist == a && song.title.equalsIgnoreCase(title)) {
                return song;
            }
        }
        Song song = new Song();
        song.id = s.newId();
        song.title = title;
        song.artist = a;
        song.album = s.params().get("album_name");
        try {
            song.length = Integer.parseInt(s.param("length", "0"));
        } catch (NumberFormatException e) {
            song.length = 0;
        }
        s.songs().put(song.id, song);
        return song;
    }

    private Song songByOp() throws ApiError {
        String op = s.required("op");
        if (op.equals("tag")) {
            return songByTags();
        }
        if (op.equals("id")) {
            return song();
        }
        throw new ApiError("op_invalid");
    }

    private Object playinfo() throws ApiError, JSONException {
        Song song = songByOp();
        s.position(s.params().get("lat"), s.params().get("lng"));
        if ("1".equals(s.params().get("nowlisten"))) {
            me.nowPlaying = song;
            me.nowPlayingAt = ApiServer.now();
        }
        return ApiServer.data(songJson(song, true));
    }

    private Object scrobble() throws ApiError, JSONException {
        Song song = songByOp();
        Play p = new Play();
        p.user = me;
        p.song = song;
        try {
            p.time = Long.parseLong(s.param("date_scrobbled", Long.toString(ApiServer.now())));
        } catch (NumberFormatException e) {
            throw new ApiError("date_scrobbled_invalid");
        }
        s.plays().add(p);
        return ApiServer.data(songJson(song, false));
    }

    private Object lyrics() throws ApiError, JSONException {
        Song song = song();
        JSONObject o = new JSONObject().put("id", song.id).put("title", song.title)
                .put("artist", artistBrief(song.artist))
                .put("has_lyrics", song.lyrics == null || song.lyrics.isEmpty() ? 0 : 1);
        if (song.lyrics != null) {
            o.put("lyrics", song.lyrics);
        }
        return ApiServer.data(o);
    }

    private Object albumart() throws ApiError {
        Song song = song();
        byte[] art = s.files().get("albumart");
        if (art == null || art.length == 0) {
            throw new ApiError("photo_missing");
        }
        song.albumart = art;
        return "{}";
    }

    private JSONArray listened(User u) throws JSONException {
        List<Play> plays = playsOf(s, u);
        plays.sort((a, b) -> Long.compare(b.time, a.time));
        JSONArray arr = new JSONArray();
        for (Play p : plays) {
            if (arr.length() < ApiServer.PAGE) {
                arr.put(songJson(p.song, false).put("date_scrobbled", p.time));
            }
        }
        return arr;
    }

    private Object listeners(List<Play> plays, Set<User> among) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<User, Integer> e : ranked(plays, p -> p.user).entrySet()) {
            if (among == null || among.contains(e.getKey())) {
                arr.put(s.userJson(e.getKey(), false).put("play_count", e.getValue()));
            }
        }
        return ApiServer.data(arr);
    }

    private Object artistTopSongs() throws ApiError, JSONException {
        Artist a = artist();
        JSONArray arr = songs(playsOf(a), -1);
        for (Song song : s.songs().values()) {
            if (song.artist == a && playsOf(song).isEmpty()) {
                arr.put(counted(songJson(song, false), playsOf(song), p -> true));
            }
        }
        return ApiServer.data(arr);
    }

    /** The artist's songs, each with its best fan. */
    private Object signatureSongs() throws ApiError, JSONException {
        Artist a = artist();
        JSONArray arr = new JSONArray();
        for (Song song : ranked(playsOf(a), p -> p.song).keySet()) {
            arr.put(songJson(song, true));
        }
        return ApiServer.data(arr);
    }

    // ---- Comments ----

    private String commentsOf(String type, long id) throws JSONException {
        return s.commentsPage(s.commentsWhere(c -> c.type.equals(type) && c.targetId == id), s.last(), -1);
    }

    private Object commentAdd(String type, long id, String subtype) throws ApiError {
        Comment c = s.addComment(type, id, s.params().get("comment"), null);
        c.subtype = subtype;
        if (type.equals("S")) {
            setMeta(c, "S", id, s.songs().get(id).title);
        } else if (type.equals("A")) {
            setMeta(c, "A", id, s.artists().get(id).name);
        } else {
            setMeta(c, "O", id, s.concerts().get(id).name);
        }
        return "{}";
    }

    private Object badgeComment() throws ApiError, JSONException {
        String id = s.required("id");
        JSONObject badge = null;
        for (JSONObject b : earned(me)) {
            badge = b.getString("id").equals(id) ? b : badge;
        }
        if (badge == null) {
            throw new ApiError("id_not_exist");
        }
        Comment c = s.addComment("U", me.id, s.params().get("comment"), null);
        c.subtype = "B";
        setMeta(c, "B", me.id, badge.getString("name"));
        return "{}";
    }

    private Object shareChart() throws ApiError, JSONException {
        StringBuilder text = new StringBuilder(s.param("comment", ""));
        int rank = 0;
        for (Song song : ranked(playsOf(s, me), p -> p.song).keySet()) {
            if (++rank > 3) {
                break;
            }
            text.append(text.length() > 0 ? "\n" : "").append(rank).append(". ").append(song.artist.name)
                    .append(" - ").append(song.title);
        }
        Comment c = s.addComment("U", me.id, text.toString(), null);
        setMeta(c, "U", me.id, me.nickname);
        return "{}";
    }

    // ---- Charts, best fans, similarity, badges ----

    private Object chart(Set<User> who) throws JSONException {
        List<Play> plays = plays(who);
        return ApiServer.data(new JSONObject().put("artists", artists(plays, -1)).put("songs", songs(plays, -1)));
    }

    /** The songs or artists (by key) of which the user is the top listener, the most played first. */
    private <K> List<K> bestOf(Function<Play, K> key, User u) {
        List<K> list = new ArrayList<>();
        for (K k : ranked(s.plays(), key).keySet()) {
            if (topListener(filter(p -> key.apply(p) == k), null) == u) {
                list.add(k);
            }
        }
        return list;
    }

    private Object bestFan(User u) throws JSONException {
        JSONArray bestSongs = new JSONArray(), bestArtists = new JSONArray();
        for (Song song : bestOf(p -> p.song, u)) {
            bestSongs.put(songJson(song, false).put("my_play_count", countOf(playsOf(song), u)));
        }
        for (Artist a : bestOf(p -> p.song.artist, u)) {
            bestArtists.put(artistJson(a, false).put("my_play_count", countOf(playsOf(a), u)));
        }
        return ApiServer.data(s.userJson(u, false).put("songs", bestSongs).put("artists", bestArtists)
                .put("toplistener", bestSongs.length() + bestArtists.length() > 0 ? 1 : 0));
    }

    /** The songs or artists (by key) that both the viewer and the user played, in the viewer's order. */
    private <K> List<K> common(Function<Play, K> key, User u) {
        List<K> list = new ArrayList<>(ranked(playsOf(s, me), key).keySet());
        list.retainAll(ranked(playsOf(s, u), key).keySet());
        return list;
    }

    private Object similarity(User u) throws JSONException {
        JSONArray commonSongs = new JSONArray(), commonArtists = new JSONArray(), albumarts = new JSONArray();
        for (Song song : common(p -> p.song, u)) {
            commonSongs.put(songJson(song, false));
            if (song.albumart != null) {
                albumarts.put(albumartUrl(song));
            }
        }
        for (Artist a : common(p -> p.song.artist, u)) {
            commonArtists.put(artistJson(a, false));
        }
        Set<Artist> union = new HashSet<>(ranked(playsOf(s, me), p -> p.song.artist).keySet());
        union.addAll(ranked(playsOf(s, u), p -> p.song.artist).keySet());
        int similarity = union.isEmpty() ? 0 : commonArtists.length() * 100 / union.size();
        return ApiServer.data(s.userJson(u, false).put("similarity", similarity)
                .put("s_song_count", commonSongs.length()).put("s_artist_count", commonArtists.length())
                .put("s_song", commonSongs).put("s_artist", commonArtists).put("similar_artists", commonArtists)
                .put("s_albumarts", albumarts));
    }

    private JSONObject badge(int id, String name, String desc, Play p) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("desc", desc).put("timestamp", p.time)
                .put("song", songJson(p.song, false));
    }

    /** The badges a user earned: by the first, tenth and hundredth play, and by being a song's best fan. */
    private List<JSONObject> earned(User u) throws JSONException {
        List<Play> plays = playsOf(s, u);
        plays.sort((a, b) -> Long.compare(a.time, b.time));
        List<JSONObject> list = new ArrayList<>();
        if (plays.size() >= 1) {
            list.add(badge(1, "First Play", "Played a first song.", plays.get(0)));
        }
        if (plays.size() >= 10) {
            list.add(badge(2, "Ten Plays", "Played ten songs.", plays.get(9)));
        }
        if (plays.size() >= 100) {
            list.add(badge(3, "Hundred Plays", "Played a hundred songs.", plays.get(99)));
        }
        for (int i = plays.size() - 1; i >= 0; i--) {
            if (topListener(playsOf(plays.get(i).song), null) == u) {
                list.add(badge(4, "Best Fan", "Played a song more than anyone else.", plays.get(i)));
                break;
            }
        }
        return list;
    }

    private Object badges(User u) throws JSONException {
        return ApiServer.data(new JSONArray(earned(u)));
    }

    // ---- Concerts ----

    private List<Concert> likedBy(User u) {
        List<Concert> list = new ArrayList<>();
        for (Concert c : s.concerts().values()) {
            if (c.likes.contains(u.id)) {
                list.add(c);
            }
        }
        return list;
    }

    private Object likedConcerts(User u) throws JSONException {
        return ApiServer.data(concerts(likedBy(u), null));
    }

    private Object friendConcerts() throws JSONException {
        Set<User> friends = friends();
        Map<Concert, Integer> counts = new LinkedHashMap<>();
        for (Concert c : s.concerts().values()) {
            int n = 0;
            for (User u : s.usersById(c.likes)) {
                n += friends.contains(u) ? 1 : 0;
            }
            if (n > 0) {
                counts.put(c, n);
            }
        }
        List<Concert> list = new ArrayList<>(counts.keySet());
        list.sort((a, b) -> counts.get(b) - counts.get(a));
        return ApiServer.data(concerts(list, null));
    }

    private Object concertList() throws ApiError, JSONException {
        Artist a = s.artists().get(s.id("artist_id"));
        List<Concert> list = new ArrayList<>();
        for (Concert c : s.concerts().values()) {
            if (c.artists.contains(a)) {
                list.add(c);
            }
        }
        list.sort((x, y) -> Long.compare(x.date, y.date));
        return ApiServer.data(concerts(list, null));
    }

    private Object concertNearby() throws ApiError, JSONException {
        double[] from;
        try {
            from = new double[] {Double.parseDouble(s.required("lat")), Double.parseDouble(s.required("lng"))};
        } catch (NumberFormatException e) {
            throw new ApiError("lat_invalid");
        }
        List<Concert> list = new ArrayList<>();
        for (Concert c : s.concerts().values()) {
            if (upcoming(c)) {
                list.add(c);
            }
        }
        list.sort((x, y) -> Double.compare(ApiServer.distance(from[0], from[1], x.lat, x.lng),
                ApiServer.distance(from[0], from[1], y.lat, y.lng)));
        return ApiServer.data(concerts(list, from));
    }

    // ---- Search ----

    private Object search() throws ApiError, JSONException {
        String q = s.required("q").toLowerCase(Locale.ROOT);
        String op = s.required("op");
        if (!op.equals("asuc") && !op.equals("asc")) {
            throw new ApiError("op_invalid");
        }
        JSONObject o = new JSONObject();
        JSONArray songs = new JSONArray(), artists = new JSONArray();
        for (Song song : s.songs().values()) {
            if (song.title.toLowerCase(Locale.ROOT).contains(q)) {
                songs.put(songJson(song, false));
            }
        }
        for (Artist a : s.artists().values()) {
            if (a.name.toLowerCase(Locale.ROOT).contains(q)) {
                artists.put(artistJson(a, false));
            }
        }
        o.put("songs", songs).put("artists", artists);
        if (op.equals("asuc")) {
            Set<User> friends = friends();
            List<User> friendHits = new ArrayList<>(), userHits = new ArrayList<>();
            for (User u : s.allUsers()) {
                if (u != me && (u.nickname.toLowerCase(Locale.ROOT).contains(q)
                        || u.username.toLowerCase(Locale.ROOT).contains(q))) {
                    userHits.add(u);
                    if (friends.contains(u)) {
                        friendHits.add(u);
                    }
                }
            }
            List<Concert> concertHits = new ArrayList<>();
            for (Concert c : s.concerts().values()) {
                if (c.name.toLowerCase(Locale.ROOT).contains(q) || c.venue.toLowerCase(Locale.ROOT).contains(q)) {
                    concertHits.add(c);
                }
            }
            o.put("friends", s.users(friendHits)).put("users", s.users(userHits)).put("concerts", concerts(concertHits, null));
        }
        return ApiServer.data(o);
    }
}
