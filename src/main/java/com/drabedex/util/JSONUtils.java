package com.drabedex.util;

import com.drabedex.error.DrabedexError;
import com.drabedex.error.DrabedexException;
import com.drabedex.error.DrabedexParseException;
import com.drabedex.parsers.json.Parser;
import com.drabedex.types.DrabedexType;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger("com.drabedex");

	/**
	 * Only the first key of the top-level object is read. An "error" key throws DrabedexError
	 * carrying its string. An empty object returns null only when parser is null or content is
	 * exactly "{}", so "{ }" still throws.
	 */
	public static DrabedexType consume(Parser<? extends DrabedexType> parser, String content) throws DrabedexParseException, DrabedexException, IOException {
		DrabedexType type = null;
		try {
			JSONObject obj = new JSONObject(content);
			Iterator<String> i = obj.keys();
			
			if (i.hasNext()) {
				String key = i.next();
				if (key.equals("error")) {
					throw new DrabedexError(obj.getString(key));
				}
				Object o = obj.get(key);
				
				if (o instanceof JSONArray) {
					type = parser.parse((JSONArray)o);					
				} else if (o instanceof Integer) {
					type = parser.parse(obj);
				} else if (o instanceof JSONObject) {
					type = parser.parse((JSONObject)o);
				} else {
					throw new DrabedexException("Error parsing JSON response, unexpected value type.");
				}
			} else {
				if (parser == null || content.contentEquals("{}")) {
					return type;
				}
				throw new DrabedexException("Error parsing JSON response, object had no single child key.");
			}
		} catch (JSONException ex) {
			throw new DrabedexException("Error parsing JSON response: " + ex.getMessage());
		}
		
		return type;
	}
}
