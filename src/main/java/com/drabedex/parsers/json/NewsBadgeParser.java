/*
 * Fills only the news badge count and notice id of a new Setting from the badge and notice keys,
 * leaving every other field at its default.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsBadgeParser extends AbstractParser<Setting> {

	@Override
	public Setting parse(JSONObject jo) throws JSONException {
		Setting setting = new Setting();

		if( jo.has("badge") ){
			setting.newsBadge = jo.getInt("badge");
		}

		if( jo.has("notice") ){
			setting.notice_id = jo.getInt("notice");
		}

		return setting;
	}

}
