/*
 * Parses a page of comments: the comments array through GroupParser and CommentParser, plus a
 * hasnext flag and a friend count.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Comments;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsParser extends AbstractParser<Comments> {

	@Override
	public Comments parse(JSONObject jo) throws JSONException {
		Comments c = new Comments();
				
		if( jo.has("comments") ){
			// array of objects
			c.commentsList = new GroupParser(new CommentParser()).parse(jo.getJSONArray("comments"));
		}
		if( jo.has("hasnext") ){
			// hasnext is sent as an integer; only 1 means another page exists.
			c.hasnext = (boolean) (jo.getInt("hasnext") == 1);
		}
		if( jo.has("friend_count") ){
			c.friend_count = jo.getInt("friend_count");
		}
		
		return c;
	}

}
