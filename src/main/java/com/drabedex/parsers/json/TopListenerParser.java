/*
 * Builds a TopListener from two optional arrays of users, all and friends, each parsed into a
 * Group by GroupParser with UserParser.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.TopListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TopListenerParser extends AbstractParser<TopListener> {

	@Override
	public TopListener parse(JSONObject jo) throws JSONException {
		TopListener topListener = new TopListener();

		if( jo.has("all") ){
			topListener.all = new GroupParser(new UserParser()).parse(jo.getJSONArray("all"));
		}
		if( jo.has("friends") ){
			topListener.friends = new GroupParser(new UserParser()).parse(jo.getJSONArray("friends"));
		}

		return topListener;
	}

}
