/*
 * Copies the youtube_mobile, preview_a and preview_a_buy strings into a Preview; CommentParser
 * uses it for a comment's preview object.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Preview;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewParser extends AbstractParser<Preview> {

	@Override
	public Preview parse(JSONObject jo) throws JSONException {
		Preview res = new Preview();
		
		if( jo.has("youtube_mobile") ){
			res.youtube_mobile = jo.getString("youtube_mobile");
		}
		if( jo.has("preview_a") ){
			res.preview_a = jo.getString("preview_a");
		}
		if( jo.has("preview_a_buy") ){
			res.preview_a_buy = jo.getString("preview_a_buy");
		}
		
		return res;
	}

}
