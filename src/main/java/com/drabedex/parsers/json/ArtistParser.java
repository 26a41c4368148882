/*
 * Builds an Artist from a JSON object by copying each key that is present into the matching field,
 * and hands nested song, user and comment objects to their own parsers. Absent keys leave the
 * fields at their defaults.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Artist;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistParser extends AbstractParser<Artist> {

	@Override
	public Artist parse(JSONObject jo) throws JSONException {
		Artist res = new Artist();
		
		// isNull is checked because getJSONObject throws JSONException on a JSON null, so a null
		// top song is skipped instead of failing the whole artist.
		if( jo.has("topsong") && !jo.isNull("topsong") ){
			res.topSong = new SongParser().parse(jo.getJSONObject("topsong"));
		}
		if( jo.has("photo") ){
			res.photo = jo.getString("photo");
		}
		if( jo.has("photo_b") ){
			res.photo_b = jo.getString("photo_b");
		}
		if( jo.has("my_play_count") ){
			res.myPlayCount = jo.getInt("my_play_count");
		}
		if( (jo.has("play_count")) ){
			res.playCount = jo.getInt("play_count");
		}
		// A comments value must be an object whenever the key exists; JSON null here throws
		// JSONException.
		if( jo.has("comments") ){
			res.comments = new CommentsParser().parse(jo.getJSONObject("comments"));
		}
		if( jo.has("toplistener") && !jo.isNull("toplistener") ){
			res.toplistener = new UserParser().parse(jo.getJSONObject("toplistener"));
		}
		if( jo.has("id") ){
			res.id = jo.getLong("id");
		}
		if( jo.has("name") ){
			res.name = jo.getString("name");
		}
		if( jo.has("listener_count") ){
			res.listenerCount = jo.getInt("listener_count");
		}
		if( jo.has("youtube") ){
			res.youtube = jo.getString("youtube");
		}
		if( jo.has("friend_top_listener") && !jo.isNull("friend_top_listener") ){
			res.friend_top_listener = new UserParser().parse(jo.getJSONObject("friend_top_listener"));
		}
		if( jo.has("friend_listener_count") ){
			res.friend_listener_count = jo.getInt("friend_listener_count");
		}
		if( jo.has("ontour_count") ){
			res.ontour_count = jo.getInt("ontour_count");
		}
		if( jo.has("past_count") ){
			res.past_count = jo.getInt("past_count");
		}

		return res;
	}
}
