/*
 * Builds a SearchResult from up to five optional arrays, parsing each with GroupParser wrapped
 * around the item parser for songs, users, artists or concerts.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.SearchResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultParser extends AbstractParser<SearchResult> {

	@SuppressWarnings("unchecked")
	@Override
	public SearchResult parse(JSONObject jo) throws JSONException {
		SearchResult res = new SearchResult();

		if( jo.has("songs") ){
			res.songs = new GroupParser(new SongParser()).parse(jo.getJSONArray("songs"));
		}
		// friends and users both use UserParser but fill separate fields, userFriends and users.
		if( jo.has("friends") ){
			res.userFriends = new GroupParser(new UserParser()).parse(jo.getJSONArray("friends"));
		}
		if( jo.has("users") ){
			res.users = new GroupParser(new UserParser()).parse(jo.getJSONArray("users"));
		}
		if( jo.has("artists") ){
			res.artists = new GroupParser(new ArtistParser()).parse(jo.getJSONArray("artists"));
		}
		if( jo.has("concerts") ){
			res.concerts = new GroupParser(new ConcertParser()).parse(jo.getJSONArray("concerts"));
		}

		return res;
	}

}
