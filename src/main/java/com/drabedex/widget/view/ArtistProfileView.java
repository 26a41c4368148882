/*
 * Builds an artist profile screen inside a RelativeLayout. The constructor inflates
 * artist_profile_view into this view, looks up its child views, fills the fixed captions and wires
 * click listeners. A caller then passes an Artist to setArtist, and to setOnTour when the tour
 * banner should show. Each clickable stat row opens a detail fragment for artist_id by replacing
 * R.id.main_content through the supplied FragmentManager on the back stack, and hides the optional
 * menu item. Tapping the photo starts PhotoViewActivity with the photo_b URL and name of the
 * Artist last passed in.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.activity.PhotoViewActivity;
import com.drabedex.fragment.ArtistBestFanFragment;
import com.drabedex.fragment.ArtistConcertFragment;
import com.drabedex.fragment.ArtistFriendsFragment;
import com.drabedex.fragment.ArtistListenersFragment;
import com.drabedex.fragment.ArtistTopSongsFragment;
import com.drabedex.fragment.ArtistYoutubeFragment;
import com.drabedex.types.Artist;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.SquareImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ArtistProfileView extends RelativeLayout{
	public ImageView mPhoto;
	public TextView mTitleText;
	public TextView mIDText;
	public ImageView mOnTour;
	public TextView mSongTitle;
	public TextView mTopSong;
	
	public LinearLayout mMyPlayCountLayout;
	public LinearLayout mTotalLayout;
	public LinearLayout mBothLayout;
	public LinearLayout mBestFanLayout;
	public LinearLayout mListenerCountLayout;
	public RelativeLayout mSongLayout;
	public LinearLayout mYoutubeLayout;
	public LinearLayout mConcertLayout;
	
	public TextView mMyPlayCountTextTitle;
	public TextView mTotalTextTitle;
	public TextView mBothTextTitle;
	public TextView mBestFanTextTitle;
	public TextView mListenerCountTextTitle;
	public TextView mConcertTextTitle;
	public TextView mYoutubeTextTitle;
	
	public TextView mMyPlayCountTextDesc;
	public TextView mTotalTextDesc;
	public TextView mBothTextDesc;
	public TextView mBestFanTextDesc;
	public TextView mConcertTextDesc;
	public TextView mYoutubeTextDesc;
	public TextView mListenerCountTextDesc;
	
	/**
	 * Built once in the constructor and reused for every profile photo load done through
	 * setArtist.
	 */
	public DisplayImageOptions artistOptions;
	
	public FragmentManager fragmentManager;
	/**
	 * Passed to every detail fragment this view opens; it is fixed at construction and does not
	 * come from mArtist.
	 */
	public long artist_id;
	public Context mContext;
	public String artist_name;
	/**
	 * Null until setArtist or setOnTour runs; the photo click handler reads it, so one of them
	 * must be called before the photo can be tapped.
	 */
	public Artist mArtist;
	/**
	 * May be null; each navigation handler checks for that before hiding it.
	 */
	public MenuItem menuItem;
	
	public ArtistProfileView(Context context, long artist_id, String artist_name, FragmentManager fragmentManager, MenuItem menuItem) {
		super(context);
		mContext = context;
		this.artist_id = artist_id;
		this.artist_name = artist_name;
		this.fragmentManager = fragmentManager;
		this.menuItem = menuItem;
		
		((Activity) getContext()).getLayoutInflater().inflate(R.layout.artist_profile_view, this);
		// Pending and empty-URI loads show artist_default_circle. The view is reset before each
		// load so a reused view does not keep the previous photo. Results are cached in memory and
		// on disc and drawn through SquareImageDisplayer.
		artistOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.artist_default_circle)
		.showImageForEmptyUri(R.drawable.artist_default_circle)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new SquareImageDisplayer(120))
		.build();
		
		// Order matters: initUi assigns every view field, and setText and setListener dereference
		// them, so calling either one first would throw NullPointerException. The listener fields
		// are instance initializers, so they are already set when setListener runs.
		initUi();
		setText();
		setListener();
	}
	
	/**
	 * The my-plays, total and song rows get no handler here, so this class never makes them
	 * clickable.
	 */
	public void setListener() {
		mListenerCountLayout.setOnClickListener(listenerCountListener);
		mBothLayout.setOnClickListener(bothListener);
		mBestFanLayout.setOnClickListener(bestFanListener);
		mConcertLayout.setOnClickListener(concertListener);
		mYoutubeLayout.setOnClickListener(youtubeListener);
		
		mPhoto.setOnClickListener(photoListener);
	}
	
	public void initUi() {
		mMyPlayCountLayout = (LinearLayout) findViewById(R.id.my_play_layout);
		mTotalLayout = (LinearLayout) findViewById(R.id.total_layout);
		mBothLayout = (LinearLayout) findViewById(R.id.friend_both_layout);
		mListenerCountLayout = (LinearLayout) findViewById(R.id.listener_count_layout);
		mBestFanLayout = (LinearLayout) findViewById(R.id.bestfan_layout);
		mSongLayout = (RelativeLayout) findViewById(R.id.song_layout);
		mConcertLayout = (LinearLayout) findViewById(R.id.concert_layout);
		mYoutubeLayout = (LinearLayout) findViewById(R.id.youtube_layout);
		
		mMyPlayCountTextTitle = (TextView) findViewById(R.id.my_play_text_title);
		mTotalTextTitle = (TextView) findViewById(R.id.total_text_title);
		mBothTextTitle = (TextView) findViewById(R.id.both_text_title);
		mListenerCountTextTitle = (TextView) findViewById(R.id.listener_count_text_title);
		mBestFanTextTitle = (TextView) findViewById(R.id.bestfan_text_title);
		mConcertTextTitle = (TextView) findViewById(R.id.concert_title);
		mYoutubeTextTitle = (TextView) findViewById(R.id.youtube_title);
		
		mMyPlayCountTextDesc = (TextView) findViewById(R.id.my_play_text_desc);
		mTotalTextDesc = (TextView) findViewById(R.id.total_text_desc);
		mBothTextDesc = (TextView) findViewById(R.id.both_text_desc);
		mListenerCountTextDesc = (TextView) findViewById(R.id.listener_count_text_desc);
		mBestFanTextDesc = (TextView) findViewById(R.id.bestfan_text_desc);
		mConcertTextDesc = (TextView) findViewById(R.id.concert_desc);
		mYoutubeTextDesc = (TextView) findViewById(R.id.youtube_desc);
		
		mPhoto = (ImageView) findViewById(R.id.internal_photo);
		mTitleText = (TextView) findViewById(R.id.internal_title);
		mIDText = (TextView) findViewById(R.id.id_title);
		mSongTitle = (TextView) findViewById(R.id.song_desc_name);
		mTopSong = (TextView) findViewById(R.id.song_title_name);
		mOnTour = (ImageView) findViewById(R.id.ontour_banner);
		
	}
	
	/**
	 * Only captions are fixed here; the description fields, apart from the YouTube one, keep
	 * whatever text the layout gives them.
	 */
	public void setText() {
		mMyPlayCountTextTitle.setText(R.string.stat_myplays);
		mTotalTextTitle.setText(R.string.stat_plays);
		mBothTextTitle.setText(R.string.listened_friends);
		mBestFanTextTitle.setText(R.string.bestfan_profile);
		mListenerCountTextTitle.setText(R.string.stat_listeners);
		mConcertTextTitle.setText(R.string.concerts);
		mYoutubeTextTitle.setText(R.string.videos);
		mTopSong.setText(R.string.top_songs);
		mYoutubeTextDesc.setText(R.string.youtube);
	}
	
	/**
	 * Stores the artist for the photo handler, then hands both artist.photo and artist.photo_b to
	 * ImageUtil.setUrlImage with the shared options.
	 */
	public void setArtist(Artist artist) {
		mArtist = artist;
        ImageUtil.setUrlImage(artist.photo, mPhoto, artistOptions, artist.photo_b);
        mTitleText.setText(artist.name);
        // A TextView ellipsized as a marquee only scrolls while selected, so this lets a long name
        // scroll if the layout uses marquee.
        mTitleText.setSelected(true);
	}
	
	/**
	 * Shows the tour banner and makes it open the same concert fragment as the concert row.
	 * Calling it again just replaces the banner's click handler.
	 */
	public void setOnTour(Artist artist) {
		mArtist = artist;
		mOnTour.setVisibility(View.VISIBLE);
		mOnTour.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArtistConcertFragment fragment = new ArtistConcertFragment(artist_id);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_content, fragment, "ARTIST_CONCERT");
                transaction.addToBackStack(null);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
				if(menuItem != null)
					menuItem.setVisible(false);
			}
		});
	}
	
	
	/**
     * listener
     */
	View.OnClickListener photoListener = new OnClickListener() {
        public void onClick(View v) {
        	// mContext is the constructor's Activity, so starting an activity from it needs no
        	// new-task flag.
        	Intent intent = new Intent(mContext, PhotoViewActivity.class);
        	intent.putExtra("com.drabedex.URL", mArtist.photo_b);
        	intent.putExtra("com.drabedex.TITLE", mArtist.name);
   		 	mContext.startActivity(intent);
        }
    };
	
	
	View.OnClickListener listenerCountListener = new OnClickListener() {
	public void onClick(View v) {
		// replace swaps out whatever R.id.main_content holds, and addToBackStack(null) records the
		// swap so Back returns to this profile. The tag lets the fragment be found later by
		// findFragmentByTag.
		ArtistListenersFragment fragment = new ArtistListenersFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_LISTENERS");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		// Skipped when no menu item was supplied; nothing in this class makes the item visible
		// again after Back.
		if(menuItem != null)
			menuItem.setVisible(false);
	}
};
	
	View.OnClickListener youtubeListener = new OnClickListener() {
	public void onClick(View v) {
		// Same back-stack navigation as the listener-count handler, opening ArtistYoutubeFragment
		// for artist_id under the tag ARTIST_YOUTUBE.
		ArtistYoutubeFragment fragment = new ArtistYoutubeFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_YOUTUBE");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		if(menuItem != null)
			menuItem.setVisible(false);
	}
};
	
	View.OnClickListener concertListener = new OnClickListener() {
	public void onClick(View v) {
		// The setOnTour banner builds an identical transaction, so each tap from either place
		// pushes one more ARTIST_CONCERT entry onto the back stack.
		ArtistConcertFragment fragment = new ArtistConcertFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_CONCERT");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		if(menuItem != null)
			menuItem.setVisible(false);
	}
};
	
	View.OnClickListener topsongListener = new OnClickListener() {
	public void onClick(View v) {
		// Opens ArtistTopSongsFragment under the tag ARTIST_TOPSONG, with the same replace and
		// back-stack steps as the other rows.
		ArtistTopSongsFragment fragment = new ArtistTopSongsFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_TOPSONG");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		if(menuItem != null)
			menuItem.setVisible(false);
	}
};
	
	View.OnClickListener bothListener = new View.OnClickListener() {
	public void onClick(View v) {
		// Opens ArtistFriendsFragment for artist_id; setListener attaches this handler to the
		// friends-who-listened row.
		ArtistFriendsFragment fragment = new ArtistFriendsFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_FRIENDS");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		if(menuItem != null)
			menuItem.setVisible(false);
	}
	};
	
	View.OnClickListener bestFanListener = new View.OnClickListener() {
	public void onClick(View v) {
		// Opens ArtistBestFanFragment under the tag ARTIST_BESTFAN; a second tap pushes a second
		// back-stack entry.
		ArtistBestFanFragment fragment = new ArtistBestFanFragment(artist_id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_content, fragment, "ARTIST_BESTFAN");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
		if(menuItem != null)
			menuItem.setVisible(false);
	}
	};
}
