/*
 * Reads the optional maintenace, update and message sections of a notice JSON object into a
 * Notice, parsing the message array with GroupParser around MessageParser.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Notice;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeParser extends AbstractParser<Notice> {

	@SuppressWarnings("unchecked")
	@Override
	public Notice parse(JSONObject jo) throws JSONException {
		Notice notice = new Notice();

		if( jo.has("maintenace") ){
			// Once the maintenace key exists, its object must contain both on and time, or getInt
			// and getDouble throw; time is seconds scaled to milliseconds.
			notice.maintenanceOn = jo.getJSONObject("maintenace").getInt("on");
			notice.time = new Date((long)(jo.getJSONObject("maintenace").getDouble("time") * 1000));
		}
		
		if( jo.has("update") ){
			notice.latestVer = jo.getJSONObject("update").getString("latest");
			notice.minimumVer = jo.getJSONObject("update").getString("mininum");
		}

		if( jo.has("message") ){
			notice.messages = new GroupParser(new MessageParser()).parse(jo.getJSONArray("message"));
		}
		
		return notice;
	}

}
