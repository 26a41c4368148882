/*
 * Maps the account settings JSON object onto a Setting: profile strings are copied as they are,
 * the two sharing flags become booleans, and the mashup array is parsed item by item with
 * MashUpParser.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Setting;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingParser extends AbstractParser<Setting> {

	@Override
	public Setting parse(JSONObject jo) throws JSONException {
		Setting setting = new Setting();

		if( jo.has("id") ){
			setting.id = jo.getLong("id");
		}
		if( jo.has("username") ){
			setting.username 	= jo.getString("username");
		}
		if( jo.has("nickname") ){
			setting.nickname	= jo.getString("nickname");
		}
		if( jo.has("email") ){
			setting.email 		= jo.getString("email");
		}
		if( jo.has("phone") ){
			setting.phone 		= jo.getString("phone");
		}
		if( jo.has("gender") ){
			setting.gender 		= jo.getString("gender");
		}
		if( jo.has("dob") ){
			// dob is kept as the raw string; no date parsing happens here.
			setting.dob 		= jo.getString("dob");
		}
		if( jo.has("photo") ){
			setting.photo 		= jo.getString("photo");
		}
		if( jo.has("photo_b") ){
			setting.photoBig 	= jo.getString("photo_b");
		}
		if( jo.has("bio") ){
			setting.bio 		= jo.getString("bio");
		}
		if( jo.has("share_loc") ){
			// Both sharing flags are integers on the wire; only 1 turns them on.
			setting.share_loc 	= (boolean) (jo.getInt("share_loc") == 1);
		}
		if( jo.has("share_sns") ){
			setting.shareSNS 	= (boolean) (jo.getInt("share_sns") == 1);
		}
		if( jo.has("mashup") ){
			// mashup must be an array when present; an object or null value throws JSONException.
			setting.mashUp 		= new GroupParser(new MashUpParser()).parse(jo.getJSONArray("mashup"));
		}
		if( jo.has("friend_request_count") ){
			setting.friendRequestCount = jo.getInt("friend_request_count");
		}
		
		return setting;
	}

}
