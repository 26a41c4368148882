/*
 * Builds a User from one JSON object by copying each key that is present into the matching field;
 * absent keys leave the field as User sets it. Arrays of songs, mashups, artists and concerts are
 * handed to a new GroupParser wrapping the element parser for that type, and a single "song"
 * object goes straight to SongParser. A key whose value has the wrong type makes its getter throw
 * JSONException, which ends the whole parse with no User returned.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.User;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends AbstractParser<User> {

    /**
     * {@inheritDoc}
     */
    @Override
    public User parse(final JSONObject json) throws JSONException {

        User user = new User();

    
    	if (json.has("username")){
    		user.username = json.getString("username");
    	}
    	if (json.has("bio")){
    		user.bio = json.getString("bio");
    	}
    	if (json.has("nickname")){
    		user.nickname = json.getString("nickname");
    	}
    	if (json.has("gender")){
    		user.gender = json.getString("gender");
    	}
    	if (json.has("mania_count")){
    		user.maniaCount = json.getInt("mania_count");
    	}
    	if (json.has("badge_count")){
    		user.badgeCount = json.getInt("badge_count");
    	}
    	if (json.has("play_count")){
    		user.playCount = json.getInt("play_count");
    	}
    	if (json.has("s_song_count")){
    		user.sSongCount = json.getInt("s_song_count");
    	}
    	if (json.has("photo")){
    		// "photo" is read through the getJsonString helper of AbstractParser, while "photo_b"
    		// uses getString directly.
    		user.photo = getJsonString(json, "photo");
    	}
    	if (json.has("photo_b")){
    		user.photoB = json.getString("photo_b");
    	}
    	if (json.has("id")){
    		user.id = json.getLong("id");
    	}
    	if (json.has("friend_count")){
    		user.friendCount = json.getInt("friend_count");
    	}
    	if (json.has("nl_date")){
    		// nl_date is read as seconds, possibly fractional, and scaled to milliseconds for
    		// Date; the cast truncates, so 1.5 becomes 1500 ms and 1.0004 becomes 1000 ms.
    		user.date = new Date((long) (json.getDouble("nl_date") * 1000));
    	}
    	if (json.has("topsongs")){
    		// A fresh GroupParser and element parser are built for each key, so no parser state
    		// carries over between the lists.
    		user.topSongs = new GroupParser(new SongParser()).parse(json.getJSONArray("topsongs"));
    	}
    	if (json.has("mashup")){
    		user.mashUp = new GroupParser(new MashUpParser()).parse(json.getJSONArray("mashup"));
    	}
    	if (json.has("song")){
    		user.song = new SongParser().parse(json.getJSONObject("song"));
    	}
    	if (json.has("s_artist_count")){
    		user.sArtistCount = json.getInt("s_artist_count");
    	}
    	if (json.has("relation")){
    		user.relation = json.getString("relation");
    	}
    	if (json.has("topartists")){
    		user.topArtists = new GroupParser(new ArtistParser()).parse(json.getJSONArray("topartists"));
    	}
    	if (json.has("site_username")){
    		user.site_username = json.getString("site_username");
    	}
    	// listened_songs is stored as recentSongs; "songs" further down fills bestSongs, and
    	// "song" above is a single object, not a list.
    	if (json.has("listened_songs")){
    		user.recentSongs = new GroupParser(new SongParser()).parse(json.getJSONArray("listened_songs"));
    	}
    	if (json.has("similarity")){
    		user.similarity = json.getInt("similarity");
    	}
    	if (json.has("similar_artists")){
    		user.similarArtists = new GroupParser(new ArtistParser()).parse(json.getJSONArray("similar_artists"));
    	}
    	if (json.has("dist")){
    		user.dist = json.getInt("dist");
    	}
    	if (json.has("concerts")){
    		user.concerts = new GroupParser(new ConcertParser()).parse(json.getJSONArray("concerts"));
    	}
    	if (json.has("songs")){
    		user.bestSongs = new GroupParser(new SongParser()).parse(json.getJSONArray("songs"));
    	}
    	if (json.has("artists")){
    		user.bestArtists = new GroupParser(new ArtistParser()).parse(json.getJSONArray("artists"));
    	}
    	if (json.has("s_song")){
    		user.sSongs = new GroupParser(new SongParser()).parse(json.getJSONArray("s_song"));
    	}
    	if (json.has("s_artist")){
    		user.sArtists = new GroupParser(new ArtistParser()).parse(json.getJSONArray("s_artist"));
    	}
    	if (json.has("s_albumarts")){
    		// s_albumarts is kept as the raw JSONArray with no element parsing, so callers must
    		// read its entries themselves.
    		user.sAlbumarts = json.getJSONArray("s_albumarts");
    	}
    	if (json.has("toplistener")){
    		// Only the integer 1 gives true; 0, 2 or -1 all give false.
    		user.bestfan = json.getInt("toplistener") == 1 ? true : false;
    	}
    	
        return user;
    }
}
