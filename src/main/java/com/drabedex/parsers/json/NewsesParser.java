/*
 * Parses a page of news: the news array becomes a Group of News through GroupParser and
 * NewsParser, and hasnext equal to 1 marks a further page.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Newses;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsesParser extends AbstractParser<Newses> {

	@Override
	public Newses parse(JSONObject jo) throws JSONException {
		Newses newses = new Newses();
				
		if( jo.has("news") ){
			// array of objects
			newses.newsList = new GroupParser(new NewsParser()).parse(jo.getJSONArray("news"));
		}
		if( jo.has("hasnext") ){
			newses.hasnext = (boolean) (jo.getInt("hasnext") == 1);
		}
		
		return newses;
	}

}
