/*
 * Builds a Chart from two optional arrays, artists and songs, each turned into a Group by
 * GroupParser wrapped around the matching item parser.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Chart;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartParser extends AbstractParser<Chart> {

	@SuppressWarnings("unchecked")
	@Override
	public Chart parse(JSONObject jo) throws JSONException {
		Chart res = new Chart();

		if( jo.has("artists") ){
			res.artists = new GroupParser(new ArtistParser()).parse(jo.getJSONArray("artists"));
		}
		if( jo.has("songs") ){
			res.songs = new GroupParser(new SongParser()).parse(jo.getJSONArray("songs"));
		}

		return res;
	}

}
