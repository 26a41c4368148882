/*
 * Wraps the server's HTTP API as one blocking method per endpoint. Each method packs its arguments
 * into an Android Bundle, sends it with HttpApi.get or HttpApi.post to a URL built from the
 * configured base, and returns what the given JSON parser builds; calls whose reply is not needed
 * pass a null parser. Most methods first run loginIfRequired, then on any exception from the first
 * request call login() and repeat the request once, so a second failure reaches the caller. login,
 * join, setting and the news calls write their results into the static Preferences store, which
 * later calls read for credentials, device id and badge counts. The base URL must be set before
 * any request.
 */
package com.drabedex;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.drabedex.api.HttpApi;
import com.drabedex.error.DrabedexError;
import com.drabedex.error.DrabedexException;
import com.drabedex.parsers.json.ArtistParser;
import com.drabedex.parsers.json.BadgeParser;
import com.drabedex.parsers.json.ChartParser;
import com.drabedex.parsers.json.CommentParser;
import com.drabedex.parsers.json.CommentsParser;
import com.drabedex.parsers.json.ConcertParser;
import com.drabedex.parsers.json.GroupParser;
import com.drabedex.parsers.json.MashUpParser;
import com.drabedex.parsers.json.NewsBadgeParser;
import com.drabedex.parsers.json.NewsParser;
import com.drabedex.parsers.json.NewsesParser;
import com.drabedex.parsers.json.NoticeParser;
import com.drabedex.parsers.json.SearchResultParser;
import com.drabedex.parsers.json.SettingParser;
import com.drabedex.parsers.json.SongParser;
import com.drabedex.parsers.json.UserParser;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Artist;
import com.drabedex.types.Badge;
import com.drabedex.types.Chart;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.MashUp;
import com.drabedex.types.News;
import com.drabedex.types.Newses;
import com.drabedex.types.Notice;
import com.drabedex.types.SearchResult;
import com.drabedex.types.Setting;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Drabedex {
    /**
     * Paths relative to the API base; fullUrl or fullSecureUrl put scheme, host and API version in
     * front of them. A path sent with the wrong helper still works but changes the scheme, so keep
     * each request on the helper it uses now.
     */
    private static final String URL_API_NEWS = "/news";
    private static final String URL_API_NEWS_BADGE = "/news/badge";
    private static final String URL_API_NEWS_MORE = "/news/more";
    private static final String URL_API_LOGIN = "/login";
    private static final String URL_API_LOGOUT = "/logout";
    private static final String URL_API_SETTINGS = "/settings";
    private static final String URL_API_SETTINGS_BIO = "/settings/bio/set";
    private static final String URL_API_SETTINGS_SHARE_CHART = "/chart/share";
    private static final String URL_API_SETTINGS_C2DM_SET = "/settings/c2dm/set";
    private static final String URL_API_SETTINGS_SHARE_LOC_SET = "/settings/share_loc/set";
    private static final String URL_API_SETTINGS_SHARE_SNS_SET = "/settings/share_sns/set";
    private static final String URL_API_USER = "/user";
    private static final String URL_API_USERS_CONVERSATION = "/conversation/users";
    private static final String URL_API_USER_CONVERSATION = "/conversation/user";
    private static final String URL_API_USER_BADGE = "/user/badge";
    private static final String URL_API_USER_COMMENT = "/user/comment";
    private static final String URL_API_USER_COMMENT_ADD = "/user/comment/add";
    private static final String URL_API_USER_CONCERTS = "/user/concerts";
    private static final String URL_API_USER_FRIEND = "/user/friend";
    private static final String URL_API_USER_FRIEND_ADD = "/user/friend/add";
    private static final String URL_API_USER_FRIEND_ADD_ALL = "/user/friend/add/all";
    private static final String URL_API_USER_FRIEND_DEL = "/user/friend/del";
    private static final String URL_API_USER_LISTENED_SONG = "/user/listenedsong";
    private static final String URL_API_USER_SEARCH = "/user/search";
    private static final String URL_API_USER_SIMILAR = "/user/similarity";
    private static final String URL_API_USER_TOP_LISTENER = "/user/toplistener";
    private static final String URL_API_USER_TOP_ARTIST = "/user/topartist";
    private static final String URL_API_USER_TOP_SONG = "/user/topsong";
    private static final String URL_API_ARTIST = "/artist";
    private static final String URL_API_ARTIST_COMMENT = "/artist/comment";
    private static final String URL_API_ARTIST_COMMENT_ADD = "/artist/comment/add";
    private static final String URL_API_ARTIST_TOP_LISTENER = "/artist/toplistener";
    private static final String URL_API_ARTIST_FRIEND_TOP_LISTENER = "/artist/friend/toplistener";
    private static final String URL_API_ARTIST_TOP_SONG = "/artist/topsong";
    private static final String URL_API_ARTIST_TOP_LISTENER_SIGSONG = "/artist/toplistener/sigsong";
    private static final String URL_API_SONG = "/song";
    private static final String URL_API_SONG_COMMENT = "/song/comment";
    private static final String URL_API_SONG_FRIEND_TOP_LISTENER = "/song/friend/toplistener";
    private static final String URL_API_SONG_COMMENT_PLAYER = "/song/comment/player";
    private static final String URL_API_SONG_COMMENT_ADD = "/song/comment/add";
    private static final String URL_API_SONG_LYRICS = "/song/lyrics";
    private static final String URL_API_SONG_LYRICS_SET = "/song/lyrics/set";
    private static final String URL_API_SONG_SCROBBLE = "/song/scrobble";
    private static final String URL_API_SONG_PLAYINFO = "/song/playinfo";
    private static final String URL_API_SONG_ALBUMART_SET = "/song/albumart/set";
    private static final String URL_API_SONG_TOP_LISTENER = "/song/toplistener";
    private static final String URL_API_BESTFAN_SONG_COMMENT_ADD = "/bestfan/song/comment/add";
    private static final String URL_API_BESTFAN_ARTIST_COMMENT_ADD = "/bestfan/artist/comment/add";
    private static final String URL_API_COMMENT = "/comment";
    private static final String URL_API_COMMENT_COMMENT_ADD = "/comment/comment/add";
    private static final String URL_API_COMMENT_DEL = "/comment/del";
    private static final String URL_API_COMMENT_Like = "/comment/like/add";
    private static final String URL_API_COMMENT_Unlike = "/comment/like/del";
    private static final String URL_API_COMMENT_User_Like = "/comment/like";
    private static final String URL_API_BADGE_COMMENT_ADD = "/badge/comment/add";
    private static final String URL_API_SETTINGS_PHOTO_SET = "/settings/photo/set";
    private static final String URL_API_FRIEND = "/friend";
    private static final String URL_API_FRIEND_REQUESTED = "/friend/requested";
    private static final String URL_API_CHART = "/chart";
    private static final String URL_API_CHART_SONG = "/chart/song";
    private static final String URL_API_CHART_FRIEND_SONG = "/chart/friend/song";
    private static final String URL_API_CHART_ARTIST = "/chart/artist";
    private static final String URL_API_CHART_FRIEND_ARTIST = "/chart/friend/artist";
    private static final String URL_API_CHART_FRIEND = "/chart/friend";
    private static final String URL_API_FEED = "/feed";
    private static final String URL_API_SEARCH = "/search";
    private static final String URL_API_JOIN = "/join";
    private static final String URL_API_NEARBY = "/nearby";
    private static final String URL_API_REPORT = "/report";

    /**
     * Like the other relative paths, this one only becomes a full URL through fullUrl.
     */
    private static final String URL_API_CHART_FRIEND_CONCERT = "/chart/friend/concert";

    private static final String URL_API_CONCERT_LIST = "/concert/list";
    private static final String URL_API_CONCERT_NEARBY = "/concert/nearby";
    private static final String URL_API_CONCERT_COMMENT_ADD = "/concert/comment/add";
    private static final String URL_API_CONCERT_COMMENT = "/concert/comment";
    private static final String URL_API_CONCERT = "/concert";
    private static final String URL_API_CONCERT_LIKE_ADD = "/concert/like/add";
    private static final String URL_API_CONCERT_LIKE_DEL = "/concert/like/del";
    private static final String URL_API_CONCERT_LIKES = "/concert/likes";
    private static final String URL_API_UNMASH_TWITTER = "/settings/mashup/twitter/logout";
    /**
     * Absolute addresses, public for other classes. No method here sends them through fullUrl, so
     * a different base set with setApiBaseUrl does not change them.
     */
    public static final String URL_API_MASH_TWITTER = "https://api.songhub.example/api/v1/settings/mashup/twitter/login";
    /**
     * Relative, unlike its absolute neighbours, because settingsMashupFacebookSet passes it
     * through fullUrl.
     */
    public static final String URL_API_MASH_FACEBOOK_SET = "/settings/mashup/fb/set";
    private static final String URL_API_UNMASH_FACEBOOK = "/settings/mashup/fb/logout";
    public static final String URL_API_MASH_FACEBOOK = "https://api.songhub.example/api/v1/settings/mashup/fb/login";
    /**
     * Fixed page addresses for callers. Of this group only DRABEDEX_APP_NOTICES_JSON is requested
     * in this class, by notice(), and it is used as is, without the base URL.
     */
    public static final String DRABEDEX_PASSWORD = "http://songhub.example/account/resend_password";
    public static final String DRABEDEX_TERMS = "http://songhub.example/m/terms";
    public static final String DRABEDEX_NOTICES = "http://songhub.example/m/notice";
    public static final String DRABEDEX_APP_NOTICES_JSON = "http://media.songhub.example/notice/android.json";
    public static final String DRABEDEX_SETTING = "http://songhub.example/m/settings";
    /**
     * Stores the scheme-less middle of every request URL ("://" + host + "/api/vN"), so one value
     * can serve both fullUrl and fullSecureUrl. It is null until a constructor or setter fills it.
     */
    private String mApiBaseUrl = null;

    /**
     * Leaves the base null. setApiBaseUrl or setApiBaseUrlv1 must run before any request.
     * Otherwise Java string concatenation turns the null into the text "null", and
     * fullUrl("/news") yields "httpnull/news".
     */
    public Drabedex() {
    }

    /**
     * Same format as setApiBaseUrl: host "h" gives "://h/api/v2".
     */
    public Drabedex(String apiBaseUrl) {
        mApiBaseUrl = "://" + apiBaseUrl + "/api/v2";
    }

    /**
     * Builds the plain-scheme URL by string joining only. With host "h" and path "/friend" the
     * result is "http" + "://h/api/v2" + "/friend". No slash is added or removed, so paths must
     * start with "/" and the host must not end with one.
     */
    private String fullUrl(String url) {
        return "http" + mApiBaseUrl + url;
    }

    /**
     * The same join with the secure scheme. In this class only join and login(username, password)
     * use it, so credentials go over the secure URL while every other call uses plain http.
     */
    private String fullSecureUrl(String url) {
        return "https" + mApiBaseUrl + url;
    }

    /**
     * Replaces the base for every later call on this instance, secure or not. Calls already
     * running keep the URL they built.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        mApiBaseUrl = "://" + apiBaseUrl + "/api/v2";
    }

    public void setApiBaseUrlv1(String apiBaseUrl) {
        mApiBaseUrl = "://" + apiBaseUrl + "/api/v1";
    }

    /**
     * Registers an account. It posts every profile field over the secure URL and, when the server
     * returns a user with a positive id, saves id, credentials, nickname and gender in
     * Preferences. It then always calls login(), which reads the credentials back from
     * Preferences. If the server returned no usable id, that login runs on whatever credentials
     * were stored before.
     */
    public User join(String username, String password, String email, String gender, String dob, String phone,
                     ByteArrayOutputStream photo, String bio, String site_id, String site_username, String token, String nickname)
            throws DrabedexException, DrabedexError, IOException {

        // Read first because the count goes into "lsize". A negative count is treated as unknown
        // and sends null instead of a number.
        long songCount = Preferences.getSongCount();

        Bundle parameters = new Bundle();
        parameters.putString("username", username);
        parameters.putString("nickname", nickname);
        parameters.putString("password", password);
        parameters.putString("email", email);
        parameters.putString("gender", gender);
        parameters.putString("dob", dob);
        parameters.putString("phone", phone);
        // The client version string is hard-coded here and again in login, logout, newsBadge and
        // settingsC2DM. Change all five together so the server sees one version.
        parameters.putString("version", "ad1.7.3");
        parameters.putString("model", Build.MODEL);
        // Prefixed so the server sees the OS release in the same "ad..." form as the version
        // field.
        parameters.putString("systemversion", "ad" + Build.VERSION.RELEASE);
        parameters.putString("device_id", Preferences.getUDID());
        parameters.putString("locale", Locale.getDefault().getLanguage());
        parameters.putString("lsize", songCount >= 0 ? Long.toString(songCount) : null);

        // The offset comes from TimeUtil and is sent as given. login sends the same field, so both
        // report the same zone.
        parameters.putString("tz", TimeUtil.getTimeZoneOffset());
        parameters.putString("bio", bio);

        // Optional linked-account fields. Null values are still put into the Bundle, and HttpApi
        // decides how they are sent.
        parameters.putString("fb_token", token);
        parameters.putString("fb_id", site_id);
        parameters.putString("fb_username", site_username);


        User user;

        // The photo is optional. When present, the whole stream contents are copied into a byte
        // array under "photo", so the request carries the image as bytes rather than as a stream.
        if (photo != null) {
            parameters.putByteArray("photo", photo.toByteArray());

        }

        user = (User) HttpApi.post(fullSecureUrl(URL_API_JOIN), parameters, new UserParser());

        // The default only affects what Preferences stores. The server already got the original,
        // possibly empty, nickname in the request above.
        if (TextUtils.isEmpty(nickname)) {
            nickname = username;
        }
        // user.id > 0 is the success test. A zero or negative id, or a null user, leaves
        // Preferences untouched and the method returns that user as it came back.
        if (user != null && user.id > 0) {
            Preferences.setUserId(user.id);
            Preferences.login(username, password, nickname);
            Preferences.setGender(gender);
        }
        // Runs even after a failed registration. Any DrabedexError from it propagates, so the
        // caller never sees the user object in that case.
        login();
        return user;
    }

    /**
     * Checks only the local flag in Preferences, not whether the server session is still valid.
     * That is why the request methods also retry after calling login() when a request fails.
     */
    public void loginIfRequired() throws DrabedexException, DrabedexError, IOException {
        if (!Preferences.isLoggedIn()) {
            login();
        }
    }

    /**
     * Sends the track described by artist, album, title and length ("op" = "tag") with the
     * listening state and position, and returns the song the server matched. A failure of the
     * first post triggers login() and one more post. A returned id below zero is rejected with
     * DrabedexError("protocol_error"), so callers only get songs with a zero or positive id.
     */
    public Song playinfo(String artist_name, String album_name, String song_title, String length, String nowlisten, String lat, String lng) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("op", "tag");
        parameters.putString("artist_name", artist_name);
        parameters.putString("album_name", album_name);
        parameters.putString("song_title", song_title);
        parameters.putString("length", length);
        parameters.putString("nowlisten", nowlisten);
        parameters.putString("lat", lat);
        parameters.putString("lng", lng);

        Song song = null;

        // The catch takes every Exception, including a DrabedexError from the server, so any first
        // failure costs one re-login and a second post with the same Bundle.
        try {
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_PLAYINFO), parameters, new SongParser());
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_PLAYINFO), parameters, new SongParser());
        }

        // Only a negative id counts as a protocol error here; an id of 0 passes.
        if (song.id < 0)
            throw new DrabedexError("protocol_error");

        return song;
    }

    /**
     * Same endpoint as the tag variant, but the song is named by server id and version ("op" =
     * "id"). The negative-id check and the single re-login retry are the same.
     */
    public Song playinfo(String id, int version, String nowlisten, String lat, String lng) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("op", "id");
        parameters.putString("id", id);
        // Stored with putInt, unlike every other value in this class, so HttpApi receives an
        // Integer here rather than a String.
        parameters.putInt("version", version);
        parameters.putString("nowlisten", nowlisten);
        parameters.putString("lat", lat);
        parameters.putString("lng", lng);

        Song song = null;

        try {
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_PLAYINFO), parameters, new SongParser());
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_PLAYINFO), parameters, new SongParser());
        }
        if (song.id < 0)
            throw new DrabedexError("protocol_error");
        return song;
    }

    /**
     * Uploads album art for a song id. The whole stream is copied into a byte array, so photo must
     * not be null. The reply is discarded (null parser). A failed first post leads to login() and
     * one retry, whose failure propagates.
     */
    public void setAlbumart(String id, ByteArrayOutputStream photo) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", id);
        parameters.putByteArray("albumart", photo.toByteArray());

        try {
            HttpApi.post(fullUrl(URL_API_SONG_ALBUMART_SET), parameters, null);
        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_SONG_ALBUMART_SET), parameters, null);
        }
    }

    /**
     * Reports a play of a known song id at the given scrobble time, with "on" passed through as
     * the caller gives it. Retry and negative-id rules are the same as in playinfo.
     */
    public Song scrobble(String date_scrobbled, String id, String on) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("op", "id");
        parameters.putString("id", id);
        parameters.putString("date_scrobbled", date_scrobbled);
        parameters.putString("on", on);

        Song song = null;

        try {
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_SCROBBLE), parameters, new SongParser());
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_SCROBBLE), parameters, new SongParser());
        }
        if (song.id < 0) {
            throw new DrabedexError("protocol_error");
        }
        return song;
    }

    /**
     * Tag-based form of scrobble: the server matches the song from artist, album, title and length
     * instead of an id. The retry and the negative-id rule match the id-based overload.
     */
    public Song scrobble(String date_scrobbled, String artist_name, String album_name, String song_title, String length, String on) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("op", "tag");
        parameters.putString("artist_name", artist_name);
        parameters.putString("album_name", album_name);
        parameters.putString("song_title", song_title);
        parameters.putString("length", length);
        parameters.putString("date_scrobbled", date_scrobbled);
        parameters.putString("on", on);

        Song song = null;
        try {
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_SCROBBLE), parameters, new SongParser());
        } catch (Exception e) {
            // session error.
            login();
            song = (Song) HttpApi.post(fullUrl(URL_API_SONG_SCROBBLE), parameters, new SongParser());
        }

        if (song.id < 0)
            throw new DrabedexError("protocol_error");

        return song;

    }

    /**
     * Logs in with explicit credentials over the secure URL. It sends device, locale and clock
     * details and, on success, stores the returned profile in Preferences. A null setting or an id
     * of 0 throws DrabedexError before anything is written, so a failed login leaves stored
     * credentials and flags as they were.
     */
    public Setting login(String username, String password) throws DrabedexException, DrabedexError, IOException {

        long songCount = Preferences.getSongCount();

        // One reading of the clock feeds both the numeric and the formatted timestamp, so the two
        // describe the same instant.
        long datetime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(datetime);
        Date nDate = cal.getTime();
        // The pattern ends in a numeric zone offset such as "+0900". It uses the default locale,
        // as does the whole formatter.
        SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");
        String timeStr = simpDate.format(nDate);


        Bundle parameters = new Bundle();
        parameters.putString("username", username);
        parameters.putString("password", password);
        parameters.putString("version", "ad1.7.3");
        parameters.putString("model", Build.MODEL);
        parameters.putString("systemversion", "ad" + Build.VERSION.RELEASE);
        // A negative song count sends null, as in join.
        parameters.putString("lsize", songCount >= 0 ? Long.toString(songCount) : null);
        parameters.putString("locale", Locale.getDefault().getLanguage());
        // The stored push registration id is sent at every login, so the server gets the current
        // one even if settingsC2DM was not called.
        parameters.putString("c2dm_regid", Preferences.getC2DMRegistrationId());

        // Whole seconds by integer division: 12,345 ms becomes "12", dropping the fraction.
        parameters.putString("timestamp", Long.toString(datetime / 1000));
        parameters.putString("timestring", timeStr);
        parameters.putString("tz", TimeUtil.getTimeZoneOffset());
        parameters.putString("device_id", Preferences.getUDID());

        Setting setting;
        setting = (Setting) HttpApi.post(fullSecureUrl(URL_API_LOGIN), parameters, new SettingParser());

        if (setting == null || setting.id == 0) {
            throw new DrabedexError("protocol_error");
        }

        // Written only after the id check above. Other profile fields such as email, photo and bio
        // are filled by setting(), not here.
        Preferences.setUserId(setting.id);
        Preferences.login(username, password, setting.nickname);
        Preferences.setGender(setting.gender);

        Preferences.setMashups(setting.mashUp);
        Preferences.setShareLoc(setting.share_loc);

        return setting;
    }

    /**
     * Re-login from stored credentials, used by every retry path in this class. If the plain
     * password is rejected with DrabedexError, it tries once more with the encrypted password from
     * Preferences. An IOException or DrabedexException from the first try propagates without that
     * second attempt. A DrabedexError from the second try reaches the caller.
     */
    public Setting login() throws DrabedexException, DrabedexError, IOException {

        Setting setting = null;
        try {
            setting = login(Preferences.getUsername(), Preferences.getPassword());
        } catch (DrabedexError e) {
            setting = login(Preferences.getUsername(), Preferences.getEncryptedPassword());
        }
        return setting;
    }

    /**
     * Clears the local session first, so the app is logged out even when the server cannot be
     * reached. The server notice is best-effort: any exception from the GET is swallowed and
     * nothing is retried.
     */
    public void logout() {
        Preferences.logout();
        try {
            Bundle parameters = new Bundle();
            parameters.putString("version", "ad1.7.3");
            parameters.putString("model", Build.MODEL);
            parameters.putString("systemversion", "ad" + Build.VERSION.RELEASE);
            parameters.putString("device_id", Preferences.getUDID());
            // Sent as GET with the device fields so the server can tell which device ended its
            // session. The reply is ignored.
            HttpApi.get(fullUrl(URL_API_LOGOUT), parameters, null);
        } catch (Exception e) {
            // logout error is not important.
        }
    }

    /**
     * Uploads a new profile photo as bytes. photo must not be null. Preferences is not updated
     * here; setting() fetches the new photo values later.
     */
    public void settingsPhotoSet(ByteArrayOutputStream photo) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putByteArray("photo", photo.toByteArray());

        try {
            HttpApi.post(fullUrl(URL_API_SETTINGS_PHOTO_SET), parameters, null);

        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_SETTINGS_PHOTO_SET), parameters, null);
        }
    }

    /**
     * Fetches the logged-in user's friends as a Group of users. GroupParser applies UserParser to
     * each element, so the unchecked cast holds only while parser and cast name the same type.
     */
    public Group<User> friend() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_FRIEND), null,
                    new GroupParser(new UserParser()));
        } catch (Exception e) {
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_FRIEND), null,
                    new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Fetches one page of feed comments. "last" is sent as a decimal string (0 gives "0") and
     * passed through as the page cursor the server expects.
     */
    public Comments feed(long last) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("last", Long.toString(last));
        Comments comments;
        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_FEED), parameters,
                    new CommentsParser());
        } catch (Exception e) {
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_FEED), parameters,
                    new CommentsParser());
        }
        return comments;
    }

    /**
     * Fetches the full profile settings and copies twelve of its fields into Preferences, so other
     * screens can read them without a request. The id-0 check comes after the retry and before any
     * write, so a bad reply leaves stored values unchanged.
     */
    public Setting setting() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Setting setting;
        try {
            setting = (Setting) HttpApi.get(fullUrl(URL_API_SETTINGS), null, new SettingParser());
        } catch (Exception e) {
            // session error.
            login();
            setting = (Setting) HttpApi.get(fullUrl(URL_API_SETTINGS), null, new SettingParser());
        }

        if (setting.id == 0)
            throw new DrabedexError("protocol_error");

        // These writes overwrite the values login stored, with the server's current ones.
        Preferences.setNickname(setting.nickname);
        Preferences.setEmail(setting.email);
        Preferences.setGender(setting.gender);
        Preferences.setMashups(setting.mashUp);
        Preferences.setShareLoc(setting.share_loc);
        Preferences.setShareSNS(setting.shareSNS);
        Preferences.setFriendRequestCount(setting.friendRequestCount);
        Preferences.setPhoto(setting.photo);
        Preferences.setPhone(setting.phone);
        Preferences.setDob(setting.dob);
        Preferences.setBio(setting.bio);
        Preferences.setPhotoBig(setting.photoBig);

        return setting;
    }

    /**
     * Fetches the user's chart as a single Chart object. The first failure triggers login() and
     * one retry.
     */
    public Chart chart() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Chart chart;
        try {
            chart = (Chart) HttpApi.get(fullUrl(URL_API_CHART), null,
                    new ChartParser());
        } catch (Exception e) {
            // session error.
            login();
            chart = (Chart) HttpApi.get(fullUrl(URL_API_CHART), null,
                    new ChartParser());
        }
        return chart;
    }

    /**
     * Same shape as chart(), on the friends' chart path.
     */
    public Chart chartFriend() throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Chart chart;
        try {
            chart = (Chart) HttpApi.get(fullUrl(URL_API_CHART_FRIEND), null,
                    new ChartParser());
        } catch (Exception e) {
            // session error.
            login();
            chart = (Chart) HttpApi.get(fullUrl(URL_API_CHART_FRIEND), null,
                    new ChartParser());
        }
        return chart;
    }

    /**
     * Fetches the news list and, only after a successful fetch, clears the stored badge count,
     * since the user has now seen the news. If both attempts fail, the exception propagates and
     * the badge count stays as it was.
     */
    public Group<News> news() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Group<News> news;
        try {
            news = (Group<News>) HttpApi.get(fullUrl(URL_API_NEWS), null,
                    new GroupParser(new NewsParser()));
        } catch (Exception e) {
            // session error.
            login();
            news = (Group<News>) HttpApi.get(fullUrl(URL_API_NEWS), null,
                    new GroupParser(new NewsParser()));
        }

        Preferences.setBadgeCount(0);

        return news;
    }

    /**
     * Fetches older news from the "last" cursor into a Newses object. Like news(), it clears the
     * badge count after a successful fetch.
     */
    public Newses news_more(long last) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("last", Long.toString(last));
        Newses news;
        try {
            news = (Newses) HttpApi.get(fullUrl(URL_API_NEWS_MORE), parameters, new NewsesParser());
        } catch (Exception e) {
            // session error.
            login();
            news = (Newses) HttpApi.get(fullUrl(URL_API_NEWS_MORE), parameters, new NewsesParser());
        }
        Preferences.setBadgeCount(0);
        return news;
    }

    /**
     * Asks the server for the unread news count and current notice id, sending the same device
     * fields as login. NewsBadgeParser fills a Setting, and only its newsBadge and notice_id
     * fields are copied into Preferences here.
     */
    public Setting newsBadge() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("version", "ad1.7.3");
        parameters.putString("model", Build.MODEL);
        parameters.putString("systemversion", "ad" + Build.VERSION.RELEASE);
        parameters.putString("device_id", Preferences.getUDID());

        Setting setting;
        try {
            setting = (Setting) HttpApi.get(fullUrl(URL_API_NEWS_BADGE), parameters, new NewsBadgeParser());
        } catch (Exception e) {
            login();
            setting = (Setting) HttpApi.get(fullUrl(URL_API_NEWS_BADGE), parameters, new NewsBadgeParser());

        }

        // Overwrites the badge count that news() and news_more() reset to 0.
        Preferences.setBadgeCount(setting.newsBadge);
        Preferences.setNoticeIdSetting(setting.notice_id);
        return setting;
    }

    /**
     * Fetches the chart's artists as a Group, using one ArtistParser per element.
     */
    public Group<Artist> chartArtist() throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Group<Artist> artist;
        try {
            artist = (Group<Artist>) HttpApi.get(fullUrl(URL_API_CHART_ARTIST),
                    null, new GroupParser(new ArtistParser()));
        } catch (Exception e) {
            // session error.
            login();
            artist = (Group<Artist>) HttpApi.get(fullUrl(URL_API_CHART_ARTIST),
                    null, new GroupParser(new ArtistParser()));
        }
        return artist;
    }

    /**
     * Friends' artist chart, parsed the same way as chartArtist.
     */
    public Group<Artist> chartFriendArtist() throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Group<Artist> artist;
        try {
            artist = (Group<Artist>) HttpApi.get(
                    fullUrl(URL_API_CHART_FRIEND_ARTIST), null, new GroupParser(
                            new ArtistParser()));
        } catch (Exception e) {
            // session error.
            login();
            artist = (Group<Artist>) HttpApi.get(
                    fullUrl(URL_API_CHART_FRIEND_ARTIST), null, new GroupParser(
                            new ArtistParser()));
        }
        return artist;
    }

    /**
     * Fetches the chart's songs as a Group of Song.
     */
    public Group<Song> chartSong() throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_CHART_SONG),
                    null, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_CHART_SONG),
                    null, new GroupParser(new SongParser()));
        }
        return song;
    }

    /**
     * Friends' song chart, parsed the same way as chartSong.
     */
    public Group<Song> chartFriendSong() throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_CHART_FRIEND_SONG),
                    null, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_CHART_FRIEND_SONG),
                    null, new GroupParser(new SongParser()));
        }
        return song;
    }

    /**
     * Fetches concerts from the friends' chart as a Group of Concert, with one retry after
     * login().
     */
    public Group<Concert> chartFriendConcert() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Group<Concert> concerts;
        try {
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CHART_FRIEND_CONCERT),
                    null, new GroupParser(new ConcertParser()));
        } catch (Exception e) {
            // session error.
            login();
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CHART_FRIEND_CONCERT),
                    null, new GroupParser(new ConcertParser()));
        }
        return concerts;
    }


    /**
     * Finds users near a point. Coordinates are sent as Double.toString text (37.5 becomes
     * "37.5"), and gender is passed through unchanged, null included.
     */
    public Group<User> nearby(double lat, double lng, String gender) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("lat", Double.toString(lat));
        parameters.putString("lng", Double.toString(lng));
        parameters.putString("gender", gender);
        Group<User> user;
        try {
            user = (Group<User>) HttpApi.get(fullUrl(URL_API_NEARBY),
                    parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            user = (Group<User>) HttpApi.get(fullUrl(URL_API_NEARBY),
                    parameters, new GroupParser(new UserParser()));
        }
        return user;
    }

    /**
     * Fetches one user profile by id, sent as decimal text.
     */
    public User user(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        User user;
        try {
            user = (User) HttpApi.get(fullUrl(URL_API_USER),
                    parameters, new UserParser());
        } catch (Exception e) {
            // session error.
            login();
            user = (User) HttpApi.get(fullUrl(URL_API_USER),
                    parameters, new UserParser());
        }
        return user;
    }

    /**
     * Sends the user id to the top-listener path and parses a single User, not a Group.
     */
    public User userBestFan(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        User user;
        try {
            user = (User) HttpApi.get(fullUrl(URL_API_USER_TOP_LISTENER),
                    parameters, new UserParser());
        } catch (Exception e) {
            login();
            user = (User) HttpApi.get(fullUrl(URL_API_USER_TOP_LISTENER),
                    parameters, new UserParser());
        }
        return user;
    }

    /**
     * Sends the user id to the similarity path and parses the reply as one User.
     */
    public User userSimilarity(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        User user;
        try {
            user = (User) HttpApi.get(fullUrl(URL_API_USER_SIMILAR),
                    parameters, new UserParser());
        } catch (Exception e) {
            // session error.
            login();
            user = (User) HttpApi.get(fullUrl(URL_API_USER_SIMILAR),
                    parameters, new UserParser());
        }
        return user;
    }

    /**
     * Fetches a user's badges as a Group, with BadgeParser applied per element.
     */
    public Group<Badge> badge(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<Badge> badge;
        try {
            badge = (Group<Badge>) HttpApi.get(fullUrl(URL_API_USER_BADGE),
                    parameters, new GroupParser(new BadgeParser()));
        } catch (Exception e) {
            login();
            badge = (Group<Badge>) HttpApi.get(fullUrl(URL_API_USER_BADGE),
                    parameters, new GroupParser(new BadgeParser()));
        }
        return badge;
    }

    /**
     * Pages through comments for a user, starting from the "last" cursor.
     */
    public Comments userComment(long id, long last) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("last", Long.toString(last));
        Comments comment;
        try {
            comment = (Comments) HttpApi.get(fullUrl(URL_API_USER_COMMENT),
                    parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comment = (Comments) HttpApi.get(fullUrl(URL_API_USER_COMMENT),
                    parameters, new CommentsParser());
        }
        return comment;
    }

    /**
     * Posts a comment to a user about an artist. The three userComment...Add methods share one
     * endpoint and differ only in whether artist_id, song_id or concert_id is sent, so the server
     * can only tell them apart by that key. privateFlag is passed through as given.
     */
    public void userCommentArtistAdd(long id, long artist_id, String comment,
                                     String privateFlag) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("artist_id", Long.toString(artist_id));
        parameters.putString("private", privateFlag);

        try {
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        }
    }

    /**
     * Song form of the shared user-comment endpoint; see userCommentArtistAdd.
     */
    public void userCommentSongAdd(long id, long song_id, String comment,
                                   String privateFlag) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("song_id", Long.toString(song_id));
        parameters.putString("private", privateFlag);

        try {
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        }
    }

    /**
     * Concert form of the shared user-comment endpoint, keyed by concert_id.
     */
    public void userCommentConcertAdd(long id, long concert_id, String comment, String privateFlag) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("concert_id", Long.toString(concert_id));
        parameters.putString("private", privateFlag);

        try {
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_USER_COMMENT_ADD), parameters, null);
        }
    }

    /**
     * Fetches another user's friends by id as a Group of users.
     */
    public Group<User> userFriend(long id) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        final Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));

        Group<User> group;

        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_USER_FRIEND), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_USER_FRIEND), parameters, new GroupParser(new UserParser()));
        }

        return group;
    }

    /**
     * Sends a friend request with a GET. The reply is discarded, so success shows only as the
     * absence of an exception.
     */
    public void userFriendAdd(long id) throws DrabedexException,
            DrabedexError, IOException {

        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_USER_FRIEND_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_USER_FRIEND_ADD), parameters,
                    null);
        }

    }

    /**
     * Adds several friends in one request. user_ids is sent unchanged under "ids", so the caller
     * must supply the format the server expects. The reply is parsed into a Group of users.
     */
    public Group<User> userFriendAddALL(String user_ids) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("ids", user_ids);
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_USER_FRIEND_ADD_ALL), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_USER_FRIEND_ADD_ALL), parameters, new GroupParser(new UserParser()));
        }
        return group;
    }


    /**
     * Removes a friend with a GET. The reply is discarded, and a second failure propagates.
     */
    public void userFriendDel(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_USER_FRIEND_DEL), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_USER_FRIEND_DEL), parameters, null);
        }

    }

    /**
     * Fetches songs a user has listened to, as a Group of Song.
     */
    public Group<Song> userListenedSong(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_USER_LISTENED_SONG),
                    parameters, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_USER_LISTENED_SONG),
                    parameters, new GroupParser(new SongParser()));
        }
        return song;
    }

    /**
     * Searches users with a caller-chosen mode ("op") and query. It is sent as POST, unlike the
     * other lookups, and the same endpoint serves userSearchPush.
     */
    public Group<User> userSearch(String op, String q) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("op", op);
        parameters.putString("q", q);

        Group<User> group;
        try {
            group = (Group<User>) HttpApi.post(fullUrl(URL_API_USER_SEARCH), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.post(fullUrl(URL_API_USER_SEARCH), parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Same search endpoint with "on" fixed to "1" and no query, so the server answers from op
     * alone.
     */
    public Group<User> userSearchPush(String op) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("op", op);
        parameters.putString("on", "1");

        Group<User> group;
        try {
            group = (Group<User>) HttpApi.post(fullUrl(URL_API_USER_SEARCH), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.post(fullUrl(URL_API_USER_SEARCH), parameters, new GroupParser(new UserParser()));
        }
        return group;
    }


    /**
     * Fetches a user's top artists as a Group of Artist.
     */
    public Group<Artist> userTopArtist(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));

        Group<Artist> group;
        try {
            group = (Group<Artist>) HttpApi.get(fullUrl(URL_API_USER_TOP_ARTIST), parameters, new GroupParser(new ArtistParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<Artist>) HttpApi.get(fullUrl(URL_API_USER_TOP_ARTIST), parameters, new GroupParser(new ArtistParser()));
        }
        return group;
    }

    /**
     * Fetches a user's top songs as a Group of Song.
     */
    public Group<Song> userTopSong(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_USER_TOP_SONG), parameters, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_USER_TOP_SONG), parameters, new GroupParser(new SongParser()));
        }
        return song;
    }


    /**
     * Fetches one artist by id.
     */
    public Artist artist(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Artist artist;
        try {
            artist = (Artist) HttpApi.get(fullUrl(URL_API_ARTIST), parameters, new ArtistParser());
        } catch (Exception e) {

            // session error.
            login();
            artist = (Artist) HttpApi.get(fullUrl(URL_API_ARTIST), parameters, new ArtistParser());
        }
        return artist;
    }

    /**
     * Pages through an artist's comments from the "last" cursor.
     */
    public Comments artistComment(long id, long last) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("last", Long.toString(last));
        Comments comments;
        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_ARTIST_COMMENT), parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_ARTIST_COMMENT), parameters, new CommentsParser());
        }
        return comments;
    }

    /**
     * Posts a comment on an artist. Share is passed through as the "share" flag, and the reply is
     * discarded.
     */
    public void artistCommentAdd(long id, String comment, String Share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("share", Share);
        try {
            HttpApi.post(fullUrl(URL_API_ARTIST_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_ARTIST_COMMENT_ADD), parameters, null);
        }
    }

    /**
     * Fetches an artist's top listeners as a Group of users.
     */
    public Group<User> artistTopListener(long id)
            throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Same as artistTopListener but limited to friends, on its own path.
     */
    public Group<User> artistFriendTopListener(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_ARTIST_FRIEND_TOP_LISTENER), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_ARTIST_FRIEND_TOP_LISTENER), parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Fetches an artist's top songs as a Group of Song.
     */
    public Group<Song> artistTopSong(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_SONG),
                    parameters, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_SONG),
                    parameters, new GroupParser(new SongParser()));
        }
        return song;
    }

    /**
     * Fetches songs for the artist's top listeners from their own path, parsed as a Group of Song.
     */
    public Group<Song> artistToplisterSigsong(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<Song> song;
        try {
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_LISTENER_SIGSONG),
                    parameters, new GroupParser(new SongParser()));
        } catch (Exception e) {
            // session error.
            login();
            song = (Group<Song>) HttpApi.get(fullUrl(URL_API_ARTIST_TOP_LISTENER_SIGSONG),
                    parameters, new GroupParser(new SongParser()));
        }
        return song;
    }

    /**
     * Fetches one song by id. Unlike playinfo, there is no id check on the result.
     */
    public Song song(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Song song;
        try {
            song = (Song) HttpApi.get(fullUrl(URL_API_SONG), parameters, new SongParser());
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.get(fullUrl(URL_API_SONG), parameters, new SongParser());
        }
        return song;
    }

    /**
     * Pages through a song's comments from the "last" cursor.
     */
    public Comments songComment(long id, long last) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("last", Long.toString(last));
        Comments comments;
        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_SONG_COMMENT),
                    parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_SONG_COMMENT),
                    parameters, new CommentsParser());
        }
        return comments;
    }

    /**
     * Fetches song data for the player's comment view by id, parsed into one Song.
     */
    public Song songCommentPlayer(long id) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Song song;
        try {
            song = (Song) HttpApi.get(fullUrl(URL_API_SONG_COMMENT_PLAYER),
                    parameters, new SongParser());
        } catch (Exception e) {
            // session error.
            login();
            song = (Song) HttpApi.get(fullUrl(URL_API_SONG_COMMENT_PLAYER),
                    parameters, new SongParser());
        }
        return song;
    }

    /**
     * Posts a comment on a song with the caller's share flag. The reply is discarded.
     */
    public void songCommentAdd(long id, String comment, String share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("share", share);
        try {
            HttpApi.post(fullUrl(URL_API_SONG_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_SONG_COMMENT_ADD), parameters, null);
        }
    }


    /**
     * Fetches a song's lyrics by id, parsed into a Song object.
     */
    public Song songLyrics(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));

        Song song = null;

        try {
            song = (Song) HttpApi.get(fullUrl(Drabedex.URL_API_SONG_LYRICS), parameters, new SongParser());
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.get(fullUrl(Drabedex.URL_API_SONG_LYRICS), parameters, new SongParser());
        }

        return song;
    }

    /**
     * Posts new lyrics for a song. It passes no parser and casts whatever HttpApi returns to Song,
     * so the result depends on HttpApi's behaviour with a null parser.
     */
    public Song songLyricsSet(long id, String lyrics) throws DrabedexException,
            DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("lyrics", lyrics);

        Song song = null;

        try {
            song = (Song) HttpApi.post(fullUrl(Drabedex.URL_API_SONG_LYRICS_SET), parameters, null);
        } catch (Exception e) {
            login();
            song = (Song) HttpApi.post(fullUrl(Drabedex.URL_API_SONG_LYRICS_SET), parameters, null);
        }

        return song;
    }


    /**
     * Fetches a song's top listeners as a Group of users.
     */
    public Group<User> songTopListener(long id)
            throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_SONG_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_SONG_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Friends-only form of songTopListener, on its own path.
     */
    public Group<User> songFriendTopListener(long id)
            throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_SONG_FRIEND_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_SONG_FRIEND_TOP_LISTENER),
                    parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Fetches one comment by id.
     */
    public Comment comment(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Comment Comment;
        try {
            Comment = (Comment) HttpApi.get(fullUrl(URL_API_COMMENT),
                    parameters, new CommentParser());
        } catch (Exception e) {
            login();
            Comment = (Comment) HttpApi.get(fullUrl(URL_API_COMMENT),
                    parameters, new CommentParser());
        }
        return Comment;
    }

    /**
     * Replies to a comment. The int privacy level is sent as decimal text (1 becomes "1").
     */
    public void commentCommentAdd(long id, String comment, int privacy)
            throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("privacy", Integer.toString(privacy));
        try {
            HttpApi.post(fullUrl(URL_API_COMMENT_COMMENT_ADD), parameters,
                    null);
        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_COMMENT_COMMENT_ADD),
                    parameters, null);
        }
    }

    /**
     * Deletes a comment with a GET. Nothing is returned, so the caller must refresh any list
     * holding it.
     */
    public void commentDel(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_COMMENT_DEL), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_COMMENT_DEL), parameters, null);
        }
    }

    /**
     * Likes a comment. It pairs with commentUnlike, and both use GET on separate paths.
     */
    public void commentLike(long id) throws DrabedexException, DrabedexError,
            IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_COMMENT_Like), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_COMMENT_Like), parameters, null);
        }
    }

    /**
     * Removes the like added by commentLike.
     */
    public void commentUnlike(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_COMMENT_Unlike), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_COMMENT_Unlike), parameters, null);
        }
    }

    /**
     * Fetches the users who liked a comment.
     */
    public Group<User> userLikeList(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_COMMENT_User_Like), parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_COMMENT_User_Like), parameters, new GroupParser(new UserParser()));
        }
        return group;

    }

    /**
     * Posts a comment on a badge. The badge id is already a String, unlike the long ids elsewhere,
     * and is sent unchanged.
     */
    public void badgeCommentAdd(String id, String comment, String Share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", id);
        parameters.putString("comment", comment);
        parameters.putString("share", Share);

        try {
            HttpApi.post(fullUrl(URL_API_BADGE_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_BADGE_COMMENT_ADD), parameters, null);
        }
    }


    /**
     * Sends a new bio. Preferences keeps the old bio until setting() runs again.
     */
    public void settingsBio(String bio) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("bio", bio);
        try {
            HttpApi.post(fullUrl(URL_API_SETTINGS_BIO), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_SETTINGS_BIO), parameters, null);
        }
    }


    /**
     * Sets the social-sharing flag on the server, then mirrors it in Preferences. Only "1" is
     * stored as true; "0" or any other value is stored as false. on must not be null, because the
     * comparison runs after the request is sent.
     */
    public void settingsShareSNS(String on) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("o", on);

        try {
            HttpApi.get(fullUrl(URL_API_SETTINGS_SHARE_SNS_SET), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_SETTINGS_SHARE_SNS_SET), parameters, null);
        }

        Preferences.setShareSNS(on.equals("1"));
    }

    /**
     * Same pattern as settingsShareSNS for the location-sharing flag: the request goes first, then
     * Preferences stores on.equals("1").
     */
    public void settingsShareLoc(String on) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("o", on);

        try {
            HttpApi.get(fullUrl(URL_API_SETTINGS_SHARE_LOC_SET), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_SETTINGS_SHARE_LOC_SET), parameters, null);
        }

        Preferences.setShareLoc(on.equals("1"));
    }


    /**
     * Registers the push id for this device, with the same version, model and device fields as
     * login, so the server can link the id to this device.
     */
    public void settingsC2DM(String regId) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("regid", regId);
        parameters.putString("version", "ad1.7.3");
        parameters.putString("model", Build.MODEL);
        parameters.putString("systemversion", "ad" + Build.VERSION.RELEASE);
        parameters.putString("device_id", Preferences.getUDID());

        try {
            HttpApi.post(fullUrl(URL_API_SETTINGS_C2DM_SET), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_SETTINGS_C2DM_SET), parameters, null);

        }
    }

    /**
     * Unlinks this mashup on the server. The returned list of remaining mashups replaces the one
     * in Preferences. The stored list changes only after a successful request, whether on the
     * first try or the retry.
     */
    public void settingsMashupTwitterLogout() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        try {
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.get(fullUrl(URL_API_UNMASH_TWITTER), null, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        } catch (Exception e) {
            // session error.
            login();
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.get(fullUrl(URL_API_UNMASH_TWITTER), null, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        }
    }

    /**
     * Same flow as settingsMashupTwitterLogout for the other linked account: request, then replace
     * the stored mashup list with the reply.
     */
    public void settingsMashupFacebookLogout() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        try {
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.get(fullUrl(URL_API_UNMASH_FACEBOOK), null, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        } catch (Exception e) {
            // session error.
            login();
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.get(fullUrl(URL_API_UNMASH_FACEBOOK), null, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        }
    }

    /**
     * Links an account by posting its token. The returned mashup list replaces the stored one, as
     * in the logout methods.
     */
    public void settingsMashupFacebookSet(String token) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("fb_token", token);
        try {
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.post(fullUrl(URL_API_MASH_FACEBOOK_SET), parameters, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        } catch (Exception e) {
            // session error.
            login();
            Group<MashUp> mashUp = (Group<MashUp>) HttpApi.post(fullUrl(URL_API_MASH_FACEBOOK_SET), parameters, new GroupParser(new MashUpParser()));
            Preferences.setMashups(mashUp);
        }
    }


    /**
     * Fetches pending friend requests as a Group of users. No parameters are sent.
     */
    public Group<User> userRequested() throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_FRIEND_REQUESTED), null,
                    new GroupParser(new UserParser()));
        } catch (Exception e) {
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_FRIEND_REQUESTED), null,
                    new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Shares the user's chart with a comment. share and the "o" flag are passed through unchanged,
     * and the reply is discarded.
     */
    public void shareChart(String comment, String share, String on) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("comment", comment);
        parameters.putString("share", share);
        parameters.putString("o", on);

        try {
            HttpApi.post(fullUrl(URL_API_SETTINGS_SHARE_CHART), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_SETTINGS_SHARE_CHART), parameters, null);
        }

    }


    /**
     * General search for the query, sent with op "asuc". searchSongArtist uses the same path and
     * parser and differs only in the op value.
     */
    public SearchResult search(String query) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("q", query);
        parameters.putString("op", "asuc");

        SearchResult searchResult;
        try {
            searchResult = (SearchResult) HttpApi.get(fullUrl(URL_API_SEARCH), parameters, new SearchResultParser());
        } catch (Exception e) {
            // session error.
            login();
            searchResult = (SearchResult) HttpApi.get(fullUrl(URL_API_SEARCH), parameters, new SearchResultParser());
        }

        return searchResult;
    }

    /**
     * The search() request with op "asc" instead of "asuc".
     */
    public SearchResult searchSongArtist(String query) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("q", query);
        parameters.putString("op", "asc");

        SearchResult searchResult;
        try {
            searchResult = (SearchResult) HttpApi.get(fullUrl(URL_API_SEARCH), parameters, new SearchResultParser());
        } catch (Exception e) {
            // session error.
            login();
            searchResult = (SearchResult) HttpApi.get(fullUrl(URL_API_SEARCH), parameters, new SearchResultParser());
        }

        return searchResult;
    }


    /**
     * Pages through the list of conversations from the "last" cursor.
     */
    public Comments usersConversation(long last) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("last", Long.toString(last));

        Comments comments;

        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_USERS_CONVERSATION), parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_USERS_CONVERSATION), parameters, new CommentsParser());
        }

        return comments;

    }


    /**
     * Pages through messages with one user, identified by id, from the "last" cursor.
     */
    public Comments userConversation(long id, long last) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("last", Long.toString(last));

        Comments comments;
        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_USER_CONVERSATION), parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_USER_CONVERSATION), parameters, new CommentsParser());
        }

        return comments;
    }


    /**
     * Lists concerts for an artist. The argument is sent under "artist_id", not "id", so callers
     * must pass an artist id here.
     */
    public Group<Concert> concertList(long id) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("artist_id", Long.toString(id));

        Group<Concert> concerts;

        try {
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CONCERT_LIST), parameters, new GroupParser(new ConcertParser()));
        } catch (Exception e) {
            // session error.
            login();
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CONCERT_LIST), parameters, new GroupParser(new ConcertParser()));
        }

        return concerts;

    }

    /**
     * Finds concerts near a point. Coordinates are sent as Double.toString text, as in nearby().
     */
    public Group<Concert> concertNearby(double lat, double lng) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("lat", Double.toString(lat));
        parameters.putString("lng", Double.toString(lng));

        Group<Concert> concerts;

        try {
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CONCERT_NEARBY), parameters, new GroupParser(new ConcertParser()));
        } catch (Exception e) {
            // session error.
            login();
            concerts = (Group<Concert>) HttpApi.get(fullUrl(URL_API_CONCERT_NEARBY), parameters, new GroupParser(new ConcertParser()));
        }

        return concerts;
    }

    /**
     * Posts a best-fan comment on a song. The reply is discarded.
     */
    public void songBestfanCommentAdd(long id, String comment, String share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("share", share);
        try {
            HttpApi.post(fullUrl(URL_API_BESTFAN_SONG_COMMENT_ADD), parameters,
                    null);
        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_BESTFAN_SONG_COMMENT_ADD),
                    parameters, null);
        }
    }

    /**
     * Artist counterpart of songBestfanCommentAdd, on its own path.
     */
    public void artistBestfanCommentAdd(long id, String comment, String share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("share", share);
        try {
            HttpApi.post(fullUrl(URL_API_BESTFAN_ARTIST_COMMENT_ADD), parameters,
                    null);
        } catch (Exception e) {
            login();
            HttpApi.post(fullUrl(URL_API_BESTFAN_ARTIST_COMMENT_ADD),
                    parameters, null);
        }
    }

    /**
     * Posts a comment on a concert with the caller's share flag.
     */
    public void concertCommentAdd(long id, String comment, String share) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("comment", comment);
        parameters.putString("share", share);
        try {
            HttpApi.post(fullUrl(URL_API_CONCERT_COMMENT_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.post(fullUrl(URL_API_CONCERT_COMMENT_ADD), parameters, null);
        }

    }

    /**
     * Pages through a concert's comments from the "last" cursor.
     */
    public Comments concertComment(long id, long last) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        parameters.putString("last", Long.toString(last));

        Comments comments;

        try {
            comments = (Comments) HttpApi.get(fullUrl(URL_API_CONCERT_COMMENT), parameters, new CommentsParser());
        } catch (Exception e) {
            // session error.
            login();
            comments = (Comments) HttpApi.get(fullUrl(URL_API_CONCERT_COMMENT), parameters, new CommentsParser());
        }

        return comments;

    }

    /**
     * Fetches one concert by id.
     */
    public Concert concert(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));

        Concert concert;

        try {
            concert = (Concert) HttpApi.get(fullUrl(URL_API_CONCERT), parameters, new ConcertParser());
        } catch (Exception e) {
            // session error.
            login();
            concert = (Concert) HttpApi.get(fullUrl(URL_API_CONCERT), parameters, new ConcertParser());
        }

        return concert;

    }

    /**
     * Likes a concert with a GET. It pairs with concertLikeDel.
     */
    public void concertLikeAdd(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_CONCERT_LIKE_ADD), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_CONCERT_LIKE_ADD), parameters, null);
        }
    }

    /**
     * Removes the like added by concertLikeAdd.
     */
    public void concertLikeDel(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        try {
            HttpApi.get(fullUrl(URL_API_CONCERT_LIKE_DEL), parameters, null);
        } catch (Exception e) {
            // session error.
            login();
            HttpApi.get(fullUrl(URL_API_CONCERT_LIKE_DEL), parameters, null);
        }
    }

    /**
     * Fetches the users who liked a concert.
     */
    public Group<User> concertLikeList(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));
        Group<User> group;
        try {
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_CONCERT_LIKES),
                    parameters, new GroupParser(new UserParser()));
        } catch (Exception e) {
            // session error.
            login();
            group = (Group<User>) HttpApi.get(fullUrl(URL_API_CONCERT_LIKES),
                    parameters, new GroupParser(new UserParser()));
        }
        return group;
    }

    /**
     * Fetches the app notice JSON from the fixed absolute address, without fullUrl and without
     * loginIfRequired. A first failure still triggers login() and one more fetch, so this call can
     * contact the API server as well.
     */
    public Notice notice() throws DrabedexException, DrabedexError, IOException {

        Notice notice;

        try {
            notice = (Notice) HttpApi.get(DRABEDEX_APP_NOTICES_JSON, null, new NoticeParser());
        } catch (Exception e) {
            // session error.
            login();
            notice = (Notice) HttpApi.get(DRABEDEX_APP_NOTICES_JSON, null, new NoticeParser());
        }

        return notice;

    }


    /**
     * Sends a report about an object. Unlike the other calls, it posts only once: there is no
     * re-login retry, so any failure reaches the caller directly.
     */
    public void report(String id, String type, String subtype, String message) throws DrabedexException, DrabedexError, IOException {

        loginIfRequired();

        Bundle parameters = new Bundle();
        parameters.putString("object_id", id);
        parameters.putString("type", type);
        parameters.putString("subtype", subtype);
        parameters.putString("message", message);

        HttpApi.post(fullUrl(Drabedex.URL_API_REPORT), parameters, null);


    }

    /**
     * Fetches the concerts a user liked, using the user-concerts path, as a Group of Concert.
     */
    public Group<Concert> userConcertLikes(long id) throws DrabedexException, DrabedexError, IOException {
        loginIfRequired();
        Bundle parameters = new Bundle();
        parameters.putString("id", Long.toString(id));


        Group<Concert> concerts = null;
        try {
            concerts = (Group<Concert>) HttpApi.get(fullUrl(Drabedex.URL_API_USER_CONCERTS), parameters, new GroupParser(new ConcertParser()));
        } catch (Exception e) {
            // session error.
            login();
            concerts = (Group<Concert>) HttpApi.get(fullUrl(Drabedex.URL_API_USER_CONCERTS), parameters, new GroupParser(new ConcertParser()));
        }

        return concerts;
    }
}
