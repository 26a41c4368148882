/*
 * Contract for the JSON parsers here: one overload parses a single object into T, the other an
 * array into a Group.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Group;
import com.drabedex.types.DrabedexType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Parser<T extends DrabedexType> {
	public T parse(JSONObject jo) throws JSONException;
	public Group parse(JSONArray ja) throws JSONException;
}
