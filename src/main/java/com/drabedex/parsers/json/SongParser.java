/*
 * Maps a song JSON object onto a Song, copying counts, texts and links, converting date_scrobbled
 * from seconds to a Date, and handing nested users, artist and comments to UserParser,
 * ArtistParser and CommentsParser. Because ArtistParser in turn parses an artist's topsong with
 * SongParser, a song can hold an artist that holds another song.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Song;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SongParser extends AbstractParser<Song> {

	@Override
	public Song parse(JSONObject jo) throws JSONException {
		Song song = new Song();

		if( jo.has("my_play_count") ){
			song.myPlayCount = jo.getInt("my_play_count");
		}
		if( jo.has("play_count") ){
			song.playCount = jo.getInt("play_count");
		}
		if( jo.has("id") ){
			song.id = jo.getLong("id");
		}
		if( jo.has("friend_listener_count") ){
			song.friend_listener_count = jo.getInt("friend_listener_count");
		}
		// Both listener objects are skipped on JSON null because getJSONObject throws for it.
		if( jo.has("toplistener") && !jo.isNull("toplistener") ){
			song.toplistener = new UserParser().parse(jo.getJSONObject("toplistener"));
		}
		if( jo.has("friend_top_listener") && !jo.isNull("friend_top_listener") ){
			song.friend_top_listener = new UserParser().parse(jo.getJSONObject("friend_top_listener"));
		}
		if( jo.has("listener_count") ){
			song.listenerCount = jo.getInt("listener_count");
		}
		if( jo.has("title") ){
			song.title = jo.getString("title");
		}
		// albumart goes into the photo field, while albumart_b keeps its own name.
		if( jo.has("albumart") ){
			song.photo = jo.getString("albumart");
		}
		if( jo.has("albumart_b") ){
			song.albumart_b = jo.getString("albumart_b");
		}
		// No null check: an artist key holding JSON null throws JSONException.
		if( jo.has("artist")		){
			song.artist = new ArtistParser().parse(jo.getJSONObject("artist"));
		}
		if( jo.has("youtube") ){
			song.youtube = jo.getString("youtube");
		}
		if( jo.has("comments") ){
			song.comments = new CommentsParser().parse(jo.getJSONObject("comments"));
		}
		if( jo.has("ontour")){
			song.ontour = jo.getInt("ontour");
		}
		if( jo.has("length")){
			song.length = jo.getInt("length");
		}
		if( jo.has("has_lyrics") ){
			song.hasLyrics = jo.getInt("has_lyrics");
		}
		if( jo.has("lyrics") ){
			song.lyrics = jo.getString("lyrics");
		}
		if( jo.has("score") ){
			song.score = jo.getInt("score");
		}
		if( jo.has("version") ){
			song.version = jo.getInt("version");
		}
		if( jo.has("date_scrobbled") ){
			// Seconds are scaled to milliseconds, e.g. 90.5 becomes 90500 ms.
			song.date = (Date) new Date((long) (jo.getDouble("date_scrobbled") * 1000));
		}
		if( jo.has("preview_a") ){
			song.preview_a = jo.getString("preview_a");
		}
		if( jo.has("preview_a_buy") ){
			song.preview_a_buy = jo.getString("preview_a_buy");
		}
		if( jo.has("album_name") ){
			song.album.name = jo.getString("album_name");
		}
		
		return song;
	}

}
