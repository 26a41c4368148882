/*
 * Copies the three keys site_userid, site_username and site into a MashUp; SettingParser calls it
 * for each element of its mashup array.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.MashUp;

import org.json.JSONException;
import org.json.JSONObject;

public class MashUpParser extends AbstractParser<MashUp>{

	@Override
	public MashUp parse(JSONObject jo) throws JSONException {
		MashUp res = new MashUp();
		
		if( jo.has("site_userid") ){
			res.site_userid = jo.getLong("site_userid");
		}
		if( jo.has("site_username") ){
			res.site_username = jo.getString("site_username");
		}
		if( jo.has("site")){
			res.site = jo.getString("site");
		}
		
		return res;
	}

}
