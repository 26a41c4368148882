/*
 * Sets up a shared comment-writing screen for whichever kind of post the caller asked for, using
 * the values held in mStateHolder. onCreate calls getIntentInfo and setTitleImageButton before
 * applyPostInfo and addLyricFunction, and those last two read mStateHolder.mode and its other
 * fields. applyPostInfo picks one branch per mode string to hide or show views, load the photo and
 * set the input hint. addLyricFunction then may start a lyrics fetch for song or user posts.
 */
package com.drabedex.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.drabedex.R;
import com.drabedex.util.ImageUtil;

public class CommentWriteActivity extends CommentWriteBaseActivity{

	private static final String TAG = "CommentWriteActivity";
	private static final boolean DEBUG = false;
	public static final int PHOTO_SELECT_IMAGE = 15;

	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getIntentInfo();
	setTitleImageButton();
	applyPostInfo();
	addLyricFunction();
	}

@Override
protected void onResume() {
	super.onResume();
	}


/**
 * desc1 is always applied, but desc2 is written only when it is non-empty, so an empty desc2
 * leaves the view's existing text. The mode branches use exact equals matches. A mode that matches
 * none of them keeps the layout from the base screen unchanged, as "user" does on purpose.
 */
protected void applyPostInfo(){
	mUserLayout.setVisibility(View.GONE);
	mCommonDesc1.setText(mStateHolder.desc1);
	if(!TextUtils.isEmpty(mStateHolder.desc2)){
		mCommonDesc2.setText(mStateHolder.desc2);
		}
	if(mStateHolder.mode.equals("artist")){
		mCommonDesc2.setVisibility(View.GONE);
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		}
	else if(mStateHolder.mode.equals("song")){
		if(mStateHolder.photoUrl==null){
			ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
			}
		else{
			ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
			}
		}

	else if(mStateHolder.mode.equals("user")){
		// wall posts keep the default layout
		}
	else if(mStateHolder.mode.equals("chart")){
		mUserCommentLayout.setVisibility(View.GONE);
		mCommonDesc2.setVisibility(View.GONE);
		}
	else if(mStateHolder.mode.equals("badge")){
		mCommonDesc2.setVisibility(View.GONE);
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		}
	else if(mStateHolder.mode.equals("reply")){
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mFacebook.setVisibility(View.GONE); mTwitter.setVisibility(View.GONE);
		}
	else if(mStateHolder.mode.equals("profile")){
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mFacebook.setVisibility(View.GONE); mTwitter.setVisibility(View.GONE);
		// Profile mode prefills the input with the existing text and clears the hint, so the user
		// edits rather than writes from scratch.
		mEditText.setText(mStateHolder.text);mEditText.setHint("");
		}
	
	else if(mStateHolder.mode.equals("bestfan_song")){
		mBestfanIcon.setVisibility(View.VISIBLE);
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mPicCover.setImageResource(R.drawable.img_bf_comment_pic_cover);
		mEditText.setHint(getString(R.string.became_bestfan_hint));
		}
	else if(mStateHolder.mode.equals("bestfan_artist")){
		mBestfanIcon.setVisibility(View.VISIBLE);
		mCommonDesc2.setVisibility(View.GONE);
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mPicCover.setImageResource(R.drawable.img_bf_comment_pic_cover);
		mEditText.setHint(getString(R.string.became_bestfan_hint));
		}
	
	else if(mStateHolder.mode.equals("concert")){
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mEditText.setHint("");
		mCommonDesc2.setVisibility(View.GONE);
		}
	
	else if(mStateHolder.mode.equals("report")){
		ImageUtil.setUrlImage(mStateHolder.photoUrl, mCommonCommentImage);
		mEditText.setHint("");
		mFacebook.setVisibility(View.GONE); mTwitter.setVisibility(View.GONE);
		}
	}

/**
 * The mode test uses contains rather than equals, so "song", "bestfan_song" and "user" all
 * qualify. For example, "bestfan_song" with a non-empty lyric hides the soft keyboard and starts
 * SongLyricsTask for songId, while "chart" or an empty lyric does nothing.
 */
protected void addLyricFunction(){
	if(mStateHolder.mode.contains("song")||mStateHolder.mode.contains("user")){
		if(!TextUtils.isEmpty(mStateHolder.lyric)){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			new SongLyricsTask().execute(mStateHolder.songId);}
		}
	}

public void setTitleImageButton() {
	
}

}
