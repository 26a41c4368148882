/*
 * Parses a page of songs: the songs array through GroupParser and SongParser, and an integer
 * hasnext where 1 means more songs follow.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Songs;

import org.json.JSONException;
import org.json.JSONObject;

public class SongsParser extends AbstractParser<Songs> {

	@SuppressWarnings("unchecked")
	@Override
	public Songs parse(JSONObject jo) throws JSONException {
		Songs songs = new Songs();
		
		if( jo.has("songs") ){
			songs.songs = new GroupParser(new SongParser()).parse(jo.getJSONArray("songs"));
		}
		if( jo.has("hasnext")){
			songs.hasnext = (boolean) (jo.getInt("hasnext") == 1);
		}
		
		return songs;
	}

}
