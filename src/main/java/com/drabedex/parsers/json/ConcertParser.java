/*
 * Maps a concert JSON object onto a Concert: strings and numbers are copied as they are,
 * second-based times become Dates, and the nested top liker, comments and artist list go to
 * UserParser, CommentsParser and GroupParser with ArtistParser. Absent keys keep the field's
 * default.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Concert;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcertParser extends AbstractParser<Concert> {

	@Override
	public Concert parse(JSONObject jo) throws JSONException {
		Concert concert = new Concert();

		if( jo.has("id") ){
			concert.id 		= jo.getLong("id");
		}
		if( jo.has("name") ){
			concert.name 	= jo.getString("name");
		}
		if( jo.has("link_ko") ){
			concert.link_ko = jo.getString("link_ko");
		}
		if( jo.has("link_ja") ){
			concert.link_ja	= jo.getString("link_ja");
		}
		if( jo.has("link_en") ){
			concert.link_en = jo.getString("link_en");
		}
		if( jo.has("text") ){
			concert.text 	= jo.getString("text");
		}
		if( jo.has("date") ){
			// date is converted even when it is 0, which yields the epoch itself rather than null,
			// unlike the three time fields below.
			concert.date 	= (Date) new Date((long)(jo.getDouble("date") * 1000));
		}
		if( jo.has("friend_likes_count") ){
			concert.friend_likes_count = jo.getInt("friend_likes_count");
		}
		if( jo.has("event") ){
			concert.event 	= jo.getInt("event");
		}
		if( jo.has("liked") ){
			concert.liked 	= jo.getInt("liked");
		}
		if( jo.has("like_count") ){
			concert.like_count = jo.getInt("like_count");
		}
		if( jo.has("gone_button") ){
			concert.gone_button = jo.getInt("gone_button");
		}
		if( jo.has("vname") ){
			concert.vname 	= jo.getString("vname");
		}
		if( jo.has("image") ){
			concert.image 	= jo.getString("image");
		}
		if( jo.has("image_b") ){
			concert.image_b = jo.getString("image_b");
		}
		if( jo.has("time_end") ){
			// A zero time_end means no end time and is stored as null; otherwise seconds are
			// scaled to milliseconds, e.g. 60 becomes a Date 60000 ms after the epoch.
			concert.time_end = (jo.getDouble("time_end") == 0 ? 
					null : new Date((long)(jo.getDouble("time_end") * 1000)));
		}
		if( jo.has("time_start") ){
			concert.time_start = (jo.getDouble("time_start") == 0 ? 
					null : new Date((long)(jo.getDouble("time_start") * 1000)));
		}
		if( jo.has("timestamp") ){
			concert.timestamp = (jo.getDouble("timestamp") == 0 ? 
					null : new Date((long)(jo.getDouble("timestamp") * 1000)));
		}
		// Skipped when the value is JSON null, since getJSONObject would throw on it.
		if( jo.has("friend_top_liker") && !jo.isNull("friend_top_liker") ){
			concert.friend_top_liker = new UserParser().parse(jo.getJSONObject("friend_top_liker"));
		}
		if( jo.has("venue_lng") ){
			concert.venue_lng 	= jo.getDouble("venue_lng");
		}
		if( jo.has("venue_lat") ){
			concert.venue_lat 	= jo.getDouble("venue_lat");
		}
		// comments and artists need an object and an array respectively whenever the key is
		// present; any other type throws JSONException.
		if( jo.has("comments") ){
			concert.comments 	= new CommentsParser().parse(jo.getJSONObject("comments"));
		}
		if( jo.has("artists") ){
			concert.artists		= new GroupParser(new ArtistParser()).parse(jo.getJSONArray("artists"));
		}
		if( jo.has("dist") ){
			concert.dist 		= jo.getInt("dist");
		}
		if( jo.has("info") ){
			concert.info 	= jo.getString("info");
		}
		if( jo.has("ontour") ){
			concert.ontour 		= jo.getInt("ontour");
		}
		
		return concert;
	}

}
