/*
 * Turns one comment JSON object into a Comment, copying scalar fields and handing the user, the
 * preview and the replies to other parsers. Replies are parsed with a fresh CommentParser wrapped
 * in GroupParser, so a reply can carry its own replies, and the recursion stops only where a
 * comment has no replies key.
 */
package com.drabedex.parsers.json;

import com.drabedex.types.Comment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser  extends AbstractParser<Comment> {

	@SuppressWarnings("unchecked")
	@Override
	public Comment parse(JSONObject jo) throws JSONException {
		Comment comment = new Comment();

		if( jo.has("id") ){
			comment.id 			= jo.getLong("id");
		}
		if( jo.has("comment") ){
			comment.comment 	= jo.getString("comment");
		}
		if( jo.has("submit_date") ){
			// submit_date is seconds since the epoch; times 1000 gives the milliseconds Date
			// expects, so 10.25 seconds becomes 10250 ms.
			comment.submitDate 	= (Date) new Date((long)(jo.getDouble("submit_date") * 1000));
		}
		if( jo.has("privacy") ){
			comment.privacy 	= jo.getInt("privacy");
		}
		if( jo.has("reply_count") ){
			comment.replyCount 	= jo.getInt("reply_count");
		}
		// No null check here: user must be a JSON object when present, otherwise getJSONObject
		// throws.
		if( jo.has("user") ){
			comment.user 		= new UserParser().parse(jo.getJSONObject("user"));
		}	
		if( jo.has("object_desc") ){
			comment.object_desc = jo.getString("object_desc");
		}
		if( jo.has("object_id") ){
			comment.object_id = jo.getLong("object_id");
		}
		if( jo.has("content_type") ){
			comment.content_type = jo.getString("content_type");
		}
		if( jo.has("replies") ){
			comment.replies 	= new GroupParser(new CommentParser()).parse(jo.getJSONArray("replies"));
		}
		if( jo.has("meta_caption") ){
			comment.meta_caption = jo.getString("meta_caption");
		}
		if( jo.has("meta_name") ){
			comment.meta_name = jo.getString("meta_name");
		}
		if( jo.has("meta_photo") ){
			comment.meta_photo = jo.getString("meta_photo");
		}
		if( jo.has("meta_link_type") ){
			comment.meta_link_type = jo.getString("meta_link_type");
		}
		if( jo.has("meta_link_id") ){
			comment.meta_link_id  = jo.getLong("meta_link_id");
		}
		if( jo.has("object_name")){
			comment.objName = jo.getString("object_name");
		}
		if( jo.has("like_count")){
			comment.likeCount = jo.getInt("like_count");
		}
		if( jo.has("like")){
			// Only the number 1 counts as liked; 0, 2 or any other integer gives false.
			comment.me_liked = jo.getInt("like") == 1;
		}
		if( jo.has("type")){
			comment.type = jo.getString("type");
		}
		if( jo.has("subtype")){
			comment.subtype = jo.getString("subtype");
		}
		// preview likewise must be an object whenever the key exists.
		if( jo.has("preview") ){
			comment.preview = new PreviewParser().parse(jo.getJSONObject("preview"));
		}
		if( jo.has("extra")){
			comment.extra = jo.getString("extra");
		}
		if( jo.has("object_name_ori") ){
			comment.object_name_ori = jo.getString("object_name_ori");
		}
		
		return comment;
	}

}
