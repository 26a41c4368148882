/*
 * Maps a badge JSON object onto a Badge, parsing an embedded song with SongParser and turning the
 * timestamp into a Date.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Badge;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeParser extends AbstractParser<Badge> {

	@Override
	public Badge parse(JSONObject jo) throws JSONException {
		Badge b = new Badge();
		
		if( jo.has("photo") ){
			b.photo = jo.getString("photo");
		}
		if( jo.has("photo_b") ){
			b.photoB = jo.getString("photo_b");
		}
		if( jo.has("id") ){
			b.id 	= jo.getLong("id");
		}
		if( jo.has("song") && !jo.isNull("song") ){
			b.song 	=  new SongParser().parse(jo.getJSONObject("song"));
		}
		if( jo.has("desc") ){
			b.desc 	= jo.getString("desc");
		}
		if( jo.has("name") ){
			b.name 	= jo.getString("name");
		}

		if( jo.has("timestamp") ){
			// timestamp is in seconds, possibly fractional; multiplying by 1000 before the cast
			// keeps milliseconds, e.g. 1.5 becomes 1500 ms after the epoch.
			b.time 	= (Date) new Date((long)(jo.getDouble("timestamp") * 1000));
		}
		
		return b;
	}

}
