package com.drabedex.parsers.json;

import com.drabedex.types.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser extends AbstractParser<Message> {

	@Override
	public Message parse(JSONObject jo) throws JSONException {
		Message res = new Message();

		// Each key is optional; an absent language leaves its text null.
		if( jo.has("id") ){
			res.id = jo.getInt("id");
		}
		res.type = getJsonString(jo, "type");
		res.ko = getJsonString(jo, "ko");
		res.ja = getJsonString(jo, "ja");
		res.en = getJsonString(jo, "en");

		return res;
	}

}
