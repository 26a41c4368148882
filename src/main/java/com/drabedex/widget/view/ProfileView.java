/*
 * Profile header reused for users, songs, artists and concerts. The constructor inflates
 * profile_view, builds four image option sets that differ in placeholder drawable (only the user
 * set draws rounded corners), and keeps every child view. Each setter fills photo, title and
 * subtitle, then toggles the description panel, the button panel and the three stat cells, which
 * are written through setStat. Setters only set the views their own path touches, so whatever an
 * earlier call left in other views stays as it was.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserBadgeGridActivity;
import com.drabedex.types.Artist;
import com.drabedex.types.Concert;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.StringFormatters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProfileView extends RelativeLayout {

    private ImageView mPhoto;
    private TextView mTitleText;
    private TextView mIDText;
    private TextView mSubTitleText;
    /**
     * Public and also refreshed off the UI thread by redrawView.
     */
    public View mDescView;
    private View mDescView1;
    private TextView mDesc1Text1;
    private TextView mDesc1Text2;
    private View mDescView2;
    private TextView mDesc2Text1;
    private TextView mDesc2Text2;
    private TextView mDesc2Text3;
    private View mButtonView;
    private Button mButton1;
    private Button mButton2;
    private TextView mButtonText;
    private ImageView mPreview;
    private ImageView mPreviewBuy;
    private ImageView mOnTour;
    private Song mSong;
    /**
     * Set only by setOnTour.
     */
    private Artist mArtist;
    private Context mContext;
    private DisplayImageOptions userOptions;
    private DisplayImageOptions songOptions;
    private DisplayImageOptions artistOptions;
    private DisplayImageOptions concertOptions;
    
    /**
     * Public listener read by setArtist when it builds the third stat cell, so it must be assigned
     * before that call; while it is null that cell is not clickable.
     */
    public View.OnClickListener lListener;

    public ProfileView(Context context) {
        super(context);

        mContext = context;
        
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        inflater.inflate(R.layout.profile_view, this);
        
        // Shows song_default while loading and for an empty URI, caches in memory and on disk,
        // decodes to RGB_565 (2 bytes a pixel instead of 4), scales exactly and rounds corners
        // with radius 100.
        userOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.showStubImage(R.drawable.song_default)
				.showImageForEmptyUri(R.drawable.song_default)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new RoundedBitmapDisplayer(100))
				.build();
        
        // Same as userOptions but without rounded corners.
        songOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading()
        .showStubImage(R.drawable.song_default)
        .showImageForEmptyUri(R.drawable.song_default)
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
        
        // Differs from songOptions only in its placeholder drawable.
        artistOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.artist_default)
		.showImageForEmptyUri(R.drawable.artist_default)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
        
        // Differs from songOptions only in its placeholder drawable.
        concertOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.concert_default)
		.showImageForEmptyUri(R.drawable.concert_default)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
        
        mPhoto = (ImageView)findViewById(R.id.internal_photo);
        mTitleText = (TextView)findViewById(R.id.internal_title);
        mIDText = (TextView) findViewById(R.id.id_title);
        mSubTitleText = (TextView)findViewById(R.id.internal_subtitle);
        
        mDescView = findViewById(R.id.internal_desc_layout);
        mDescView1 = findViewById(R.id.internal_desc_layout_1);
        mDesc1Text1 = (TextView)findViewById(R.id.internal_desc_layout_1_1);
        mDesc1Text2 = (TextView)findViewById(R.id.internal_desc_layout_1_2);
        mDescView2 = findViewById(R.id.internal_desc_layout_2);
        mDesc2Text1 = (TextView)findViewById(R.id.internal_desc_layout_2_1);
        mDesc2Text2 = (TextView)findViewById(R.id.internal_desc_layout_2_2);
        mDesc2Text3 = (TextView)findViewById(R.id.internal_desc_layout_2_3);
        
        mButtonView = findViewById(R.id.internal_button_layout);
        mButton1 = (Button) findViewById(R.id.internal_button_1);
        mButton2 = (Button) findViewById(R.id.internal_button_2);
        mButtonText = (TextView)findViewById(R.id.internal_button_text);
        mPreview = (ImageView)findViewById(R.id.preview_button);
        
        mPreviewBuy = (ImageView)findViewById(R.id.preview_buy_button);
        mOnTour = (ImageView)findViewById(R.id.ontour_banner);
    }
    
    /**
     * Shows the on-tour banner; no method here hides it again.
     */
    public void setOnTour(Artist artist) {
    	mArtist = artist;
    	mOnTour.setVisibility(VISIBLE);
	}

    public ImageView getPreviewButton() {
        return mPreview;
    }
    
    public ImageView getPreviewBuyButton() {
        return mPreviewBuy;
    }
	
	/**
	 * Asks for a new layout and a redraw on both the calling thread and through the message queue;
	 * the background thread can only use postInvalidate, which is the variant Android allows off
	 * the UI thread.
	 */
	public void redrawView() {
		requestLayout();
		invalidate();
		postInvalidate();
		new Thread(new Runnable() {
			public void run() {
				mDescView.postInvalidate();
			}
		}).start();
	}
	
	/**
	 * Fills one stat cell: the title string, the number formatted by StringFormatters, and a click
	 * listener. A non-null listener shows the disclosure arrow and the pressable btn_neutral
	 * background, while null hides the arrow and uses the plain background. Any exception, such as
	 * a missing id or a view of the wrong type, is swallowed and leaves the cell only partly set.
	 */
	private void setStat(int layoutId, int titleId, int numberId, int disclosureId, int title, int number, OnClickListener listener) {
		try {
			((TextView)findViewById(titleId)).setText(title);
			((TextView)findViewById(numberId)).setText(StringFormatters.getNumberString(number));
			View layout = findViewById(layoutId);
			layout.setOnClickListener(listener);
			if (listener != null) {
				((ImageView)findViewById(disclosureId)).setVisibility(View.VISIBLE);
				layout.setBackgroundResource(R.drawable.btn_neutral);
			} else {
				((ImageView)findViewById(disclosureId)).setVisibility(View.GONE);
				layout.setBackgroundResource(R.drawable.btn_neutral_normal);
			}
		} catch (Exception e) {
		}
	}
	
    /**
     * Enabling and disabling do not change visibility; setUser and setConcert choose which buttons
     * are shown.
     */
    public void toggleButton1(boolean toggle){
    	
    	mButton1.setEnabled(toggle);
    	
    }
   public void toggleButton2(boolean toggle){
    	
    	mButton2.setEnabled(toggle);
    	
    }
    
	/**
	 * relation decides the panels: null or empty offers "add as friend", "I" or "F" hides the
	 * buttons and shows the user's song if there is one, "Q" offers accept and ignore, and any
	 * other value shows the waiting text. After that the three stat cells are filled.
	 */
	public void setUser(final User user,  OnClickListener fListenerAdd, OnClickListener fListenerAccept, OnClickListener fListenerIgnore) {
		ImageUtil.setUrlImage(user.photo, mPhoto, userOptions, user.photoB);
		mTitleText.setText(user.nickname);
		// The username is shown with a leading "@" under the nickname.
		mIDText.setText("@" + user.username);
		mIDText.setTextColor(Color.GRAY);

		mIDText.setVisibility(VISIBLE);
		// Selecting a TextView is what lets a marquee ellipsize scroll, if the layout gives it
		// one.
		mTitleText.setSelected(true);
		mSubTitleText.setText(user.bio);
		mSubTitleText.setSelected(true);
		
		if (TextUtils.isEmpty(user.relation)) {
			mDescView.setVisibility(View.GONE);
			
			mButtonView.setVisibility(View.VISIBLE);
			mButton1.setVisibility(View.VISIBLE);
			mButton2.setVisibility(View.GONE);
			mButtonText.setVisibility(View.GONE);
			mButton1.setText(R.string.addasafriend);
			mButton1.setOnClickListener(fListenerAdd);
		} else if (user.relation.equals("I") || user.relation.equals("F")) { // if friend  
			mButtonView.setVisibility(View.GONE);
			
			// Without a song the whole description panel is hidden; with one, row 2 shows title,
			// artist and a relative time built from user.date.
			if (user.song == null) {
				mDescView.setVisibility(View.GONE);
			} else {
				mDescView.setVisibility(View.VISIBLE);
				mDescView1.setVisibility(View.GONE);
				mDescView2.setVisibility(View.VISIBLE);
				mDesc2Text1.setText(user.song.title);
				mDesc2Text2.setText(user.song.artist.name);
				// Opaque light gray in ARGB form.
				mDesc2Text2.setTextColor(0xffeeeeee);
				mDesc2Text3.setText(StringFormatters.getRelativeTimeSpanString(getContext(), user.date));
				// A tap opens SongActivity with the song's id and title as extras.
				mDescView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { 
						Intent intent = new Intent(getContext(), SongActivity.class);
						intent.putExtra("com.drabedex.SONG_ID", user.song.id);
						intent.putExtra("com.drabedex.SONG_TITLE", user.song.title);
						getContext().startActivity(intent);
					}
				});
			}
		} 
		else if (user.relation.equals("Q") ) { //if waiting for response
			
			mDescView.setVisibility(View.GONE);
			
			mButtonView.setVisibility(View.VISIBLE);
			mButton1.setVisibility(View.VISIBLE);
			mButton2.setVisibility(View.VISIBLE);
			mButtonText.setVisibility(View.GONE);
			mButton1.setText(R.string.accept);
			mButton1.setOnClickListener(fListenerAccept);
			mButton2.setText(R.string.ignore);
			mButton2.setOnClickListener(fListenerIgnore);
		}
		else {	// any other relation: show the waiting text
			mDescView.setVisibility(View.GONE);
			
			mButtonView.setVisibility(View.VISIBLE);
			mButton1.setVisibility(View.GONE);
			mButton2.setVisibility(View.GONE);
			mButtonText.setVisibility(View.VISIBLE);
			mButtonText.setText(R.string.waitingfriendaccept);
		}
		// This runs after the relation branch so the account named "drabedex" never shows action
		// buttons, whatever its relation.
		if (user.username.equals("drabedex")) {
			mButtonView.setVisibility(View.GONE);
		}
		// One variable is reused for all three cells. A count above zero gets a listener, so that
		// cell shows the arrow and pressable background; the best-fans and plays listeners do
		// nothing when tapped.
		View.OnClickListener listener;
		if (user.maniaCount > 0) {
			listener = new OnClickListener() {
				public void onClick(View v) { 
				}
			};
		} else {
			listener = null;
		}
		setStat(R.id.internal_stat_1_layout, R.id.internal_stat_1_title, R.id.internal_stat_1_number, R.id.internal_stat_1_disclosure, R.string.stat_bestfans, user.maniaCount, listener);
		if (user.badgeCount > 0) {
			listener = new OnClickListener() {
				public void onClick(View v) { 
					// Opens the badge grid with the user's id and nickname as extras.
					Class<?> cls = UserBadgeGridActivity.class;
					Intent intent = new Intent(getContext(), cls);
					intent.putExtra("com.drabedex.USER_ID", user.id);
					intent.putExtra("com.drabedex.USERNAME", user.nickname);
					getContext().startActivity(intent);
				}
			};
		} else {
			listener = null;
		}
		setStat(R.id.internal_stat_2_layout, R.id.internal_stat_2_title, R.id.internal_stat_2_number, R.id.internal_stat_2_disclosure, R.string.stat_badges, user.badgeCount, listener);
		if (user.playCount > 0) {
			listener = new OnClickListener() {
				public void onClick(View v) { 
				}
			};
		} else {
			listener = null;
		}
		setStat(R.id.internal_stat_3_layout, R.id.internal_stat_3_title, R.id.internal_stat_3_number, R.id.internal_stat_3_disclosure, R.string.stat_plays, user.playCount, listener);
	}

	/**
	 * Shows one description row with the artist's name; tapping the panel opens ArtistActivity.
	 * All three stats (my plays, plays, listeners) are not clickable, and the subtitle is cleared.
	 */
	public void setSong(final Song song) {
		ImageUtil.setUrlImage(song.photo, mPhoto, songOptions, song.albumart_b);
		mTitleText.setText(song.title);
		mTitleText.setSelected(true);
		mSubTitleText.setText("");
		
		mDescView.setVisibility(View.VISIBLE);
		mDescView1.setVisibility(View.VISIBLE);
		mDescView2.setVisibility(View.GONE);
		mButtonView.setVisibility(View.GONE);
		mDesc1Text1.setText(R.string.artist);
		mDesc1Text2.setText(song.artist.name);
		mDescView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				Class<?> cls = ArtistActivity.class;
				Intent intent = new Intent(getContext(), cls);
				intent.putExtra("com.drabedex.ARTIST_ID", song.artist.id);
				intent.putExtra("com.drabedex.ARTIST_NAME", song.artist.name);
				getContext().startActivity(intent);
			}
		});

		setStat(R.id.internal_stat_1_layout, R.id.internal_stat_1_title, R.id.internal_stat_1_number, R.id.internal_stat_1_disclosure, R.string.stat_myplays, song.myPlayCount, null);
		setStat(R.id.internal_stat_2_layout, R.id.internal_stat_2_title, R.id.internal_stat_2_number, R.id.internal_stat_2_disclosure, R.string.stat_plays, song.playCount, null);
		setStat(R.id.internal_stat_3_layout, R.id.internal_stat_3_title, R.id.internal_stat_3_number, R.id.internal_stat_3_disclosure, R.string.stat_listeners, song.listenerCount, null);
	}
	
	/**
	 * The top-song row appears only when topSong is non-null. No click listener is set on the
	 * description panel here, so one set by an earlier call stays. Only stat 3 can be clickable,
	 * through lListener.
	 */
	public void setArtist(final Artist artist) {
		
		ImageUtil.setUrlImage(artist.photo, mPhoto, artistOptions, artist.photo_b);
		mTitleText.setText(artist.name);
		mTitleText.setSelected(true);
		mSubTitleText.setText("");
		
		mDescView.setVisibility(View.VISIBLE);
		mDescView2.setVisibility(View.GONE);
		mButtonView.setVisibility(View.GONE);
		
		if ( artist.topSong != null) {
			mDescView1.setVisibility(View.VISIBLE);
			mDesc1Text1.setText(R.string.artistTopSong);
			mDesc1Text2.setText(artist.topSong.title);
		} else {
			mDescView1.setVisibility(View.GONE);
		}
		
		setStat(R.id.internal_stat_1_layout, R.id.internal_stat_1_title, R.id.internal_stat_1_number, R.id.internal_stat_1_disclosure, R.string.stat_myplays, artist.myPlayCount, null);
		setStat(R.id.internal_stat_2_layout, R.id.internal_stat_2_title, R.id.internal_stat_2_number, R.id.internal_stat_2_disclosure, R.string.stat_plays, artist.playCount, null);
		setStat(R.id.internal_stat_3_layout, R.id.internal_stat_3_title, R.id.internal_stat_3_number, R.id.internal_stat_3_disclosure, R.string.stat_listeners, artist.listenerCount, lListener);
	}
	
	/**
	 * Hides the whole stat panel, shows the concert date or date range in the subtitle, and shows
	 * either the add button or the delete button.
	 */
	public void setConcert(Concert concert,  OnClickListener fListenerAdd, OnClickListener fListenerDel) {
		
		ImageUtil.setUrlImage(concert.image, mPhoto, concertOptions, concert.image_b);
		((LinearLayout)findViewById(R.id.stat_panel)).setVisibility(View.GONE);
		
		mTitleText.setText(concert.name);
		mTitleText.setSelected(true);
		
		// GregorianCalendar uses the default time zone, so the shown day follows the device's
		// zone.
		Calendar mydate = new GregorianCalendar();
		mSubTitleText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_concert_date), null, null, null);		        
		if (concert.time_start == null) {
			mSubTitleText.setText(mContext.getString(R.string.NA));
		} else
		{
			mydate.setTime(concert.time_start);
			// Calendar.MONTH starts at 0 for January, hence the +1; the parts are not zero-padded,
			// so month 3, day 5 print as "3.5", joined to the year by dots.
			String start = mydate.get(Calendar.YEAR)+"."+(mydate.get(Calendar.MONTH)+1)+"."+mydate.get(Calendar.DAY_OF_MONTH);
			if (concert.time_end != null) {
	            mydate.setTime(concert.time_end);
	            String end = mydate.get(Calendar.YEAR)+"."+(mydate.get(Calendar.MONTH)+1)+"."+mydate.get(Calendar.DAY_OF_MONTH);
	            // With an end time, the range reads "start ~ end".
	            mSubTitleText.setText(start + " ~ " + end);
			} else {
				mSubTitleText.setText(start);
			}
		}
		
		mSubTitleText.setSelected(true);
		mButtonView.setVisibility(View.VISIBLE);
		// Both buttons carry the same text and differ only in background and listener: button 1
		// calls fListenerAdd and button 2 calls fListenerDel.
		mButton1.setText(R.string.wanttogo);
		mButton2.setText(R.string.wanttogo);
		mButton1.setBackgroundResource(R.drawable.btn_not_going);
		mButton2.setBackgroundResource(R.drawable.btn_going);
		mButton1.setOnClickListener(fListenerAdd);
		mButton2.setOnClickListener(fListenerDel);
		
        // liked equal to 0 shows only the add button, and any other value shows only the delete
        // button; both branches hide the description panel and the button text.
        if (concert.liked == 0) //false
		{
        	mDescView.setVisibility(View.GONE);
			mButtonView.setVisibility(View.VISIBLE);
			mButton1.setVisibility(View.VISIBLE);
			mButton2.setVisibility(View.GONE);
			mButtonText.setVisibility(View.GONE);
		}
		else
		{
			mDescView.setVisibility(View.GONE);
			
			mButtonView.setVisibility(View.VISIBLE);
			mButton1.setVisibility(View.GONE);
			mButton2.setVisibility(View.VISIBLE);
			mButtonText.setVisibility(View.GONE);
		}
	}
}
