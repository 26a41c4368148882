/*
 * Base class for the JSON parsers: subclasses supply the object overload, and the array overload
 * throws unless a subclass overrides it.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Group;
import com.drabedex.types.DrabedexType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<T extends DrabedexType> implements Parser<T> {

	public abstract T parse(JSONObject jo) throws JSONException;
	
	public Group parse(JSONArray ja) throws JSONException {
		throw new JSONException("Unexpected JSONArray parse type encountered.");
	}
	
	/**
	 * Returns null both when the key is absent and when its value is the literal text null.
	 */
	public String getJsonString(JSONObject jo, String key) throws JSONException{
		String res = null;
		if( jo.has(key) ){
			res = jo.getString(key);
			if( res.equals("null") )
				res = null;
		}
		return res;
	}
}
