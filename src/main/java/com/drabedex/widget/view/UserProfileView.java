/*
 * Builds a user profile screen as a RelativeLayout. The constructor inflates the profile layout
 * into this view, looks up its children, fills the section titles and wires a click handler to
 * each section and to the photo. A caller then passes a User to setUser, which fills the header
 * (photo, nickname, handle, bio) and the recent-song row. Each section click either starts an
 * Activity with the user id in its Intent extras or pushes a fragment onto the supplied
 * FragmentManager's back stack. The badge and photo handlers read mUser, so setUser has to run
 * before those two are clicked.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.activity.PhotoViewActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserBadgeGridActivity;
import com.drabedex.activity.UserBestFanActivity;
import com.drabedex.activity.UserSimilarityActivity;
import com.drabedex.fragment.UserTopArtistsFragment;
import com.drabedex.fragment.UserTopSongsFragment;
import com.drabedex.fragment.UserTotalPlayFragment;
import com.drabedex.fragment.UserWantToGoFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class UserProfileView extends RelativeLayout {

	private Context mContext;
	/**
	 * Assigned only by setUser and null until then; badgeListener and photoListener dereference
	 * it.
	 */
	public User mUser;
	
	public View.OnClickListener lListener;
	
	public LinearLayout mBadgeLayout;
	public LinearLayout mTotalLayout;
	public LinearLayout mBothLayout;
	public LinearLayout mBestFanLayout;
	public LinearLayout mTopSongLayout;
	public LinearLayout mTopArtistLayout;
	public LinearLayout mConcertLayout;
	
	public TextView mBadgeTextTitle;
	public TextView mTotalTextTitle;
	public TextView mBothTextTitle;
	public TextView mBestFanTextTitle;
	public TextView mTopSongTextTitle;
	public TextView mTopArtistTextTitle;
	public TextView mConcertTextTitle;
	
	public TextView mBadgeTextDesc;
	public TextView mTotalTextDesc;
	public TextView mBothTextDesc;
	public TextView mBestFanTextDesc;
	public TextView mTopSongTextDesc;
	public TextView mTopArtistTextDesc;
	public TextView mConcertTextDesc;
	
	private DisplayImageOptions userOptions;
	
	private DisplayImageOptions artistOptions;
	private DisplayImageOptions concertOptions;
	private DisplayImageOptions songOptions;
	
	public ImageButton mTwitter;
	public ImageButton mFacebook;
	public ImageButton mBtnFriend;
	
 	private ImageView mPreview;
 	private ImageView mPreviewBuy;
	private Artist mArtist;
	private Song mSong;
	private ImageView mPhoto;
	private TextView mTitleText;
	private TextView mIDText;
	private TextView mSubTitleText;
	
	public View mDescView;
	private TextView mDesc2Text1;
	private TextView mDesc2Text2;
	private TextView mDesc2Text3;
	
	private View mButtonView;
	private Button mButton1;
	private Button mButton2;
	private TextView mButtonText;
	private ImageView mOnTour;
	/**
	 * The constructor supplies this and user_id; the four fragment sections and the similarity and
	 * best-fan activities use user_id rather than mUser.id, so they work even before setUser runs.
	 */
	FragmentManager fragmentManager;
	long user_id;
	
	/**
	 * Used only as the title for the photo viewer; it is the constructor argument, not
	 * mUser.username.
	 */
	String username;
	/**
	 * May be null; every handler that hides it checks for null first.
	 */
	public MenuItem menuItem;
	
	/**
	 * The context must be an Activity, because inflation casts getContext() to Activity and any
	 * other context throws ClassCastException.
	 */
	public UserProfileView(Context context, long user_id, String username, FragmentManager fragmentManager, MenuItem menuItem) {
		super(context);
		mContext = context;
		this.user_id = user_id;
		this.username = username;
		this.fragmentManager = fragmentManager;
		this.menuItem = menuItem;
		
		((Activity)getContext()).getLayoutInflater().inflate(R.layout.user_profile_view, this);
		// The profile photo shows the default user drawable while loading and for an empty URI, is
		// cached in memory and on disc, and is decoded as RGB_565 at two bytes per pixel instead
		// of four.
		userOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading()
					.showStubImage(R.drawable.user_default)
					.showImageForEmptyUri(R.drawable.user_default)
					.cacheInMemory()
					.cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new SquareImageDisplayer(100))
					.build();
		
		// The order is required: setText and setListener use fields that initUi assigns and would
		// throw NullPointerException first. The listener fields are field initializers, which run
		// after super(context) and before this body, so they are already non-null here.
		initUi();
		setText();
		setListener();
	}
	
	/**
	 * Only the seven sections and the photo get handlers here; the preview buttons are handed out
	 * by getters for the owner to wire.
	 */
	public void setListener() {
		
		mBadgeLayout.setOnClickListener(badgeListener);
		mTotalLayout.setOnClickListener(totalListener);
		mBothLayout.setOnClickListener(bothListener);
		mBestFanLayout.setOnClickListener(bestFanListener);
		mTopSongLayout.setOnClickListener(topsongListener);
		mTopArtistLayout.setOnClickListener(topartistListener);
		mConcertLayout.setOnClickListener(concertListener);
		mPhoto.setOnClickListener(photoListener);
	}
	public void initUi() {
		mBadgeLayout = (LinearLayout) findViewById(R.id.badge_layout);
		mTotalLayout = (LinearLayout) findViewById(R.id.total_layout);
		mBothLayout = (LinearLayout) findViewById(R.id.friend_both_layout);
		mBestFanLayout = (LinearLayout) findViewById(R.id.bestfan_layout);
		mTopSongLayout = (LinearLayout) findViewById(R.id.topsong_layout);
		mTopArtistLayout = (LinearLayout) findViewById(R.id.topartist_layout);
		mConcertLayout = (LinearLayout) findViewById(R.id.concert_layout);
		
		mBadgeTextTitle = (TextView) findViewById(R.id.badge_text_title);
		mTotalTextTitle = (TextView) findViewById(R.id.total_text_title);
		mBothTextTitle = (TextView) findViewById(R.id.both_text_title);
		mBestFanTextTitle = (TextView) findViewById(R.id.bestfan_text_title);
		mTopSongTextTitle = (TextView) findViewById(R.id.topsong_title);
		mTopArtistTextTitle = (TextView) findViewById(R.id.topartist_title);
		mConcertTextTitle = (TextView) findViewById(R.id.concert_title);
		
		mBadgeTextDesc = (TextView) findViewById(R.id.badge_text_desc);
		mTotalTextDesc = (TextView) findViewById(R.id.total_text_desc);
		mBothTextDesc = (TextView) findViewById(R.id.both_text_desc);
		mBestFanTextDesc  = (TextView) findViewById(R.id.bestfan_text_desc); 
		mTopSongTextDesc  = (TextView) findViewById(R.id.topsong_desc);
		mTopArtistTextDesc  = (TextView) findViewById(R.id.topartist_desc);
		mConcertTextDesc = (TextView) findViewById(R.id.concert_desc);
		
		mFacebook = (ImageButton) findViewById(R.id.facebook);
		mTwitter = (ImageButton) findViewById(R.id.twitter);
		// Enabled only for a user who has linked the site.
		mFacebook.setEnabled(false);
		mTwitter.setEnabled(false);
		mBtnFriend = (ImageButton) findViewById(R.id.btn_friend);
		
		mPhoto = (ImageView) findViewById(R.id.internal_photo);
		mTitleText = (TextView) findViewById(R.id.internal_title);
		mIDText = (TextView) findViewById(R.id.id_title);
		mSubTitleText = (TextView) findViewById(R.id.internal_subtitle);
		
		mDescView = findViewById(R.id.internal_desc_layout);
		mDesc2Text1 = (TextView) findViewById(R.id.internal_desc_layout_2_1);
		mDesc2Text2 = (TextView) findViewById(R.id.internal_desc_layout_2_2);
		mDesc2Text3 = (TextView) findViewById(R.id.internal_desc_layout_2_3);
		
		mButtonView = findViewById(R.id.internal_button_layout);
		mButton1 = (Button) findViewById(R.id.internal_button_1);
		mButton2 = (Button) findViewById(R.id.internal_button_2);
		mButtonText = (TextView) findViewById(R.id.internal_button_text);
		
		mPreview = (ImageView) findViewById(R.id.preview_button);
		mPreviewBuy = (ImageView) findViewById(R.id.preview_buy_button);
		mOnTour = (ImageView) findViewById(R.id.ontour_banner);
	}
	
	public void setText() {
		
		mBadgeTextTitle.setText(R.string.badges);
		mTotalTextTitle.setText(R.string.stat_plays);
		mBothTextTitle.setText(R.string.similaritytitletext);
		mBestFanTextTitle.setText(R.string.bestfan);
		mTopSongTextTitle.setText(R.string.top_songs);
		mTopArtistTextTitle.setText(R.string.top_artists);
		mConcertTextTitle.setText(R.string.wanttogo);
		
	}
	
	/**
	 * Returned so the owner can attach its own handling; this class sets no listener on it.
	 */
	public ImageView getPreviewButton() {
		return mPreview;
	}
	
	public ImageView getPreviewBuyButton() {
		return mPreviewBuy;
	}
	
	/**
	 * requestLayout schedules a new measure and layout pass, and invalidate redraws this view and
	 * must be called on the UI thread. postInvalidate may be called from any thread, because it
	 * queues the redraw on the UI thread, which is why the background thread uses it for
	 * mDescView.
	 */
	public void redrawView() {
		requestLayout();
		invalidate();
		postInvalidate();
		new Thread(new Runnable(){
			public void run() {
				mDescView.postInvalidate();
			}
		}).start();
	}
	
	/**
	 * True enables the button and false disables it; nothing else in this class changes its
	 * enabled state.
	 */
	public void toggleButton1(boolean toggle) {
		mButton1.setEnabled(toggle);
	}

	public void toggleButton2(boolean toggle) {
		mButton2.setEnabled(toggle);
	}
	
	/**
	 * user.username must be non-null because of the equals call at the end, and when user.song is
	 * set its artist must be too.
	 */
	public void setUser(final User user) {
		
		mUser = user;
		
		ImageUtil.setUrlImage(user.photo, mPhoto, userOptions, user.photoB);
		mTitleText.setText(user.nickname);
		mIDText.setText("@"+user.username);
		// An opaque mid-gray in ARGB, the same format as the near-white set on the artist name
		// below.
		mIDText.setTextColor(0xFF888888);
		mIDText.setVisibility(View.VISIBLE);
		
		// Selecting the title and the bio lets a marquee ellipsize, if the layout sets one, scroll
		// the text.
		mTitleText.setSelected(true);
		mSubTitleText.setText(user.bio);
		mSubTitleText.setSelected(true);
		
		// With no song the row is hidden and gets no click listener.
		if(user.song == null){
			mDescView.setVisibility(View.GONE);
		}else{
			mDescView.setVisibility(View.VISIBLE);
			
			mDesc2Text1.setText(user.song.title);
			// Shown as a time relative to now, computed from user.date.
			mDesc2Text3.setText(StringFormatters.getRelativeTimeSpanString(getContext(), user.date));
			mDesc2Text2.setText(user.song.artist.name);
			mDesc2Text2.setTextColor(0xFFEEEEEE);
			
			// The handler captures the final user parameter, so it opens the song given to this
			// call even if mUser is replaced later.
			mDescView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), SongActivity.class);
					intent.putExtra("com.drabedex.SONG_ID", user.song.id);
					intent.putExtra("com.drabedex.SONG_TITLE", user.song.title);
					getContext().startActivity(intent);
				}
			});
		}
		// The button row is hidden only for the account with this exact username.
		if(user.username.equals("drabedex")){
			mButtonView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses mUser.id and mUser.username, unlike the fragment sections, so a click before setUser
	 * throws NullPointerException.
	 */
	View.OnClickListener badgeListener = new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserBadgeGridActivity.class);
			intent.putExtra("com.drabedex.USER_ID", mUser.id);
			intent.putExtra("com.drabedex.USER_NAME", mUser.username);
			mContext.startActivity(intent);
			
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
	};
	
	View.OnClickListener totalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserTotalPlayFragment userTotalFragment = new UserTotalPlayFragment(user_id);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// add keeps the profile view underneath instead of replacing it; R.id.main_content
			// must exist in the host activity's layout, and the tag lets the fragment be found
			// again with findFragmentByTag.
			fragmentTransaction.add(R.id.main_content, userTotalFragment, "USER_TOTALPLAY");
			// With the transaction on the back stack, Back removes the fragment and shows the
			// profile again.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			// The menu item stays hidden while the sub-screen shows; nothing in this class makes
			// it visible again.
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
	};
	
	/**
	 * Unlike the badge and fragment handlers, this one and the best-fan handler leave the menu
	 * item visible.
	 */
	View.OnClickListener bothListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserSimilarityActivity.class);
			intent.putExtra("com.drabedex.USER_ID", user_id);
			mContext.startActivity(intent);
		}
	};
	
	View.OnClickListener bestFanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserBestFanActivity.class);
			intent.putExtra("com.drabedex.USER_ID", user_id);
			mContext.startActivity(intent);
		}
	};
	
	View.OnClickListener topsongListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserTopSongsFragment userTopSongs = new UserTopSongsFragment(user_id);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Same pattern as the total-plays section, tagged so this list can be looked up
			// separately.
			fragmentTransaction.add(R.id.main_content, userTopSongs, "USER_SONGS");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
	};
	
	View.OnClickListener topartistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserTopArtistsFragment userTopArtists = new UserTopArtistsFragment(user_id);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Same add-and-back-stack pattern, with its own tag.
			fragmentTransaction.add(R.id.main_content, userTopArtists, "USER_ARTISTS");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
	};
	
	View.OnClickListener concertListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UserWantToGoFragment userWantToGo = new UserWantToGoFragment(user_id);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Same add-and-back-stack pattern, with its own tag.
			fragmentTransaction.add(R.id.main_content, userWantToGo, "USER_CONCERT");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			if(menuItem != null){
				menuItem.setVisible(false);
			}
		}
	};
	
	
	View.OnClickListener photoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, PhotoViewActivity.class);
			// Passes photoB, the second URL field that setUser also hands to ImageUtil, together
			// with the constructor username as the viewer title.
			intent.putExtra("com.drabedex.URL", mUser.photoB);
			intent.putExtra("com.drabedex.TITLE", username);
			mContext.startActivity(intent);
		}
	};
}
