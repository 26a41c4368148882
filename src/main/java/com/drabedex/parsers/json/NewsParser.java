/*
 * Maps one news item JSON object onto a News, converting the timestamp from seconds to a Date and
 * the r flag to a boolean.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.News;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsParser extends AbstractParser<News> {

	@Override
	public News parse(JSONObject jo) throws JSONException {
		News res = new News();
		
		if( jo.has("id") ){
			res.id = jo.getLong("id");
		}
		if( jo.has("content_type") ){
			res.content_type = jo.getString("content_type");
		}
		if( jo.has("object_id") ){
			res.object_id 	= jo.getLong("object_id");
		}
		if( jo.has("content") ){
			res.content 	= jo.getString("content");
		}
		if ( jo.has("timestamp") ){
			// Seconds times 1000 gives milliseconds, so 2.0 becomes 2000 ms after the epoch.
			res.timestamp	= (Date) new Date((long)(jo.getDouble("timestamp") * 1000));
		}
		if( jo.has("r") ){
			// r is an integer; 1 means read, anything else unread.
			res.read 		= (boolean) (jo.getInt("r") == 1);
		}
		if( jo.has("photo") ){
			res.photo 		= jo.getString("photo");
		}
		if( jo.has("subtype") ){
			res.subtype 	= jo.getString("subtype");
		}
		if( jo.has("extra") ){
			res.extra		= jo.getString("extra");
		}
		
		return res;
	}
}
