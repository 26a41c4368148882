/*
 * Parses a list by handing each element to the sub-parser fixed at construction and collecting the
 * results in a Group. An array fills a new Group directly; an object may add a type string and any
 * number of arrays, all feeding one Group.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Group;
import com.drabedex.types.DrabedexType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupParser extends AbstractParser<Group> {

	// Sub parser for parsing the items inside the group.
	private Parser<? extends DrabedexType> mSubParser;
	
	public GroupParser(Parser<? extends DrabedexType> subParser) {
		mSubParser = subParser;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Group parse(JSONObject jo) throws JSONException {
		Group<DrabedexType> res = new Group<DrabedexType>();		
		
		Iterator<String> keys= jo.keys();
		while(keys.hasNext()){
			String key = (String) keys.next();
			if( key.equals("type")){
				res.setType(jo.getString(key));
			} else {
				// Every key other than type must hold an array; a string, number or object here
				// aborts the parse.
				Object value = jo.get(key);
				
				if( value instanceof JSONArray ){
					parse(res, (JSONArray) value);
				} else {
					throw new JSONException("Could not parse data.");
				}
			}
		}
		
		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Group parse(JSONArray ja) throws JSONException {
		Group<DrabedexType> group = new Group<DrabedexType>();
		
		parse(group, ja);
		
		return group;
	}
		
	@SuppressWarnings("unchecked")
	private void parse(Group g, JSONArray ja) throws JSONException {
		DrabedexType res;
		int size = ja.length();
		Object value;
		
		for( int i = 0; i < size; ++i ){
			value = ja.get(i);
			
			// Nested arrays use the sub-parser's array overload: plain item parsers throw there,
			// while a GroupParser sub-parser returns a nested Group.
			if( value instanceof JSONArray ){
				res = mSubParser.parse((JSONArray) value);
			} else {
				res = mSubParser.parse((JSONObject) value);
			}
			
			g.add(res);
		}
	}
}
