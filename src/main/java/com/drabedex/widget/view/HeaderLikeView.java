/*
 * Shows a comment's like state: exactly one of the like and unlike buttons, a like count with a
 * heart icon, and a tap area that opens the list of users who liked the comment. The constructor
 * inflates comment_like_view into this layout and keeps its child views. setView must be called
 * with a Comment before anything reflects it, and it can be called again to refresh the view.
 * Callers attach the actual like and unlike actions to the buttons returned by the two getters.
 */
package com.drabedex.widget.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.activity.UserLikeListActivity;
import com.drabedex.types.Comment;

public class HeaderLikeView extends RelativeLayout {
	private LayoutInflater mInflater;
	private ImageView heart;
	private TextView likeDesc;
	private LinearLayout likeViewLayout;
	private Button likeButton;
    private Button unlikeButton;
	
	private Context mContext;
	private Comment mComment;

	public HeaderLikeView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.comment_like_view, this);
		heart  = (ImageView) findViewById(R.id.feed_user_image);
		likeViewLayout  = (LinearLayout) findViewById(R.id.like_view_layout1);
		likeDesc = (TextView) findViewById(R.id.like_desc);
		likeButton = (Button) findViewById(R.id.like_button);
        unlikeButton = (Button) findViewById(R.id.unlike_button);

		mContext = context;
	}
	
	public void setView(final Comment comment) {
		mComment = comment;
        // me_liked picks which one of the two buttons is visible, so the user only sees the action
        // that changes the current state.
        if (comment.me_liked) {
        	likeButton.setVisibility(View.GONE);
        	unlikeButton.setVisibility(View.VISIBLE);
        }
        else
        {
        	likeButton.setVisibility(View.VISIBLE);
        	unlikeButton.setVisibility(View.GONE);
        }
        
        // A count of 1 uses the singular string, and e.g. 3 gives "3 " followed by the plural
        // string; zero or a negative count clears the text, drops the click listener and hides the
        // icon.
        if (comment.likeCount == 1)
			likeDesc.setText(new Integer(comment.likeCount).toString() + " " + mContext.getString(R.string.personlike));
		else if (comment.likeCount > 1)
			likeDesc.setText(new Integer(comment.likeCount).toString() + " " + mContext.getString(R.string.peoplelikes));
		else{
			likeDesc.setText("");
			likeViewLayout.setOnClickListener(null);
			likeDesc.setVisibility(View.INVISIBLE);
			heart.setVisibility(View.INVISIBLE);
		}
		
		// These views are shown again here because an earlier call with a zero count left them
		// INVISIBLE.
		if (comment.likeCount > 0) {
			likeDesc.setVisibility(View.VISIBLE);
			heart.setVisibility(View.VISIBLE);
			likeViewLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(mContext, UserLikeListActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					// mComment is read at click time, so after a later setView the tap opens the
					// likes of the newest comment.
					i.putExtra("com.drabedex.COMMENT_ID", mComment.id);
					getContext().startActivity(i);
				}
			});
		}
	}

	 public Button getLikeButtnon() {
	        return likeButton;
	    }

	 public Button getUnlikeButtnon() {
	        return unlikeButton;
	 }
}
