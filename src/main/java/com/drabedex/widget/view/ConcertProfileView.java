/*
 * Shows one concert's profile screen. The constructor inflates the layout, builds the poster image
 * options, then runs initUi, setText and setListener in that order. The concert data arrives later
 * through setConcert, which stores it in mConcert, loads the poster and picks which attend button
 * is shown. The venue and photo listeners read mConcert, so they depend on setConcert having run
 * before a tap. The info, lineup and want-to-go sections each swap a fragment keyed by concert_id
 * into R.id.main_content through the supplied FragmentManager, and hide the optional menu item.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.activity.PhotoViewActivity;
import com.drabedex.fragment.ConcertDetailFragment;
import com.drabedex.fragment.ConcertLineupFragment;
import com.drabedex.fragment.ConcertWantToGoFragment;
import com.drabedex.types.Concert;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ConcertProfileView extends RelativeLayout {
	
	public Context mContext;
	public TextView mConcertTitle,mConcertDate,mInfoTextTitle,mLineUpTextTitle;
	public TextView mWantToGoTextTitle,mVenueTextTitle,mInfoTextDesc,mLineUpTextDesc;
	public TextView mWantToGoTextDesc,mVenueTextDesc,mArtistName,mIDText,mTitleText;
	public LinearLayout mLineUpLayout,mWantToGoLayout,mVenueLayout,mInfoLayout;
	
	public RelativeLayout mArtistLayout;
	
	public ImageView mArtistIcon;
	public ImageView mPhoto;

	private LinearLayout mButtonView;
    private Button mButton1;
    private Button mButton2;
    private TextView mButtonText;
    
	public Bitmap bitmap,bitmapImage;
	public Concert mConcert;
	
	public FragmentManager fragmentManager;
	public long concert_id;
	public String concert_name;
	public MenuItem menuItem;
	
	/**
	 * Poster options: concert_default is shown while loading and for an empty URI, images are
	 * cached in memory and on disc, decoded as RGB_565 (two bytes per pixel), scaled exactly and
	 * faded in over 1000 ms, and resetViewBeforeLoading clears the previous image first.
	 */
	public DisplayImageOptions concertOptions;
	
	// Constructor
	public ConcertProfileView(Context context,long concert_id,String concertname,FragmentManager fragmentManager,MenuItem mMenuItem) {
		// The context must be an Activity, because the layout is inflated through a cast to
		// Activity and getLayoutInflater, with this view as the parent of the inflated content.
		super(context);
		
		mContext = context;
		this.concert_id = concert_id;
		this.concert_name = concertname;
		this.fragmentManager = fragmentManager;
		this.menuItem = mMenuItem;
		
		// Inflate the concert_profile_view
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.concert_profile_view, this);
		
		this.concertOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.concert_default)
		.showImageForEmptyUri(R.drawable.concert_default)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(1000))
		.build();
		
		// Order matters: setText and setListener dereference views that initUi looks up, so
		// calling either one first would throw a NullPointerException.
		initUi();
		setText();
		setListener();
	}
	
	// Custom Object Listeners
	View.OnClickListener venueListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Builds a geo URI centred on the venue at zoom 18 that also queries the same point so
			// a marker appears, e.g. lat 35.5 and lng 139.7 give
			// "geo:35.5,139.7?z=18&q=35.5,139.7"; mConcert must already be set by setConcert.
			String concertLocation = "geo:"+new Double(mConcert.venue_lat).toString()+","+new Double(mConcert.venue_lng).toString()+"?z=18&q="+new Double(mConcert.venue_lat).toString()+","+new Double(mConcert.venue_lng).toString();
			// Any app that handles ACTION_VIEW for geo URIs can answer; if none is installed,
			// startActivity throws ActivityNotFoundException.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(concertLocation)));
		}
	};
	
	View.OnClickListener photoListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Passes image_b, the same value setConcert hands to ImageUtil alongside the smaller
			// image, as the URL for the full-size view, plus the concert name as its title.
			Intent i = new Intent(mContext, PhotoViewActivity.class);
			i.putExtra("com.drabedex.URL",mConcert.image_b);
			i.putExtra("com.drabedex.TITLE",mConcert.name);
			mContext.startActivity(i);
		}
	};
	
	View.OnClickListener detailListener= new View.OnClickListener()
     {
           @Override
           public void onClick(View v) {       
           ConcertDetailFragment fragment = new ConcertDetailFragment(concert_id);
           // replace removes whatever fragment occupies main_content, and addToBackStack(null)
           // lets Back return to this profile.
           FragmentTransaction ft = fragmentManager.beginTransaction();
           ft.replace(R.id.main_content, fragment, "CONCERT_DETAIL"); 
           ft.addToBackStack(null);
           ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
           ft.commit();
           // The menu item is optional; when one was passed to the constructor it is hidden once a
           // sub-screen opens.
           if(menuItem!=null)
               menuItem.setVisible(false);
           }
     };
     
     View.OnClickListener listenerCountListener= new View.OnClickListener()
     {
          @Override
          public void onClick(View v) {
          
          }
     };
     
     View.OnClickListener lineupListener= new View.OnClickListener()
     {
           @Override
           public void onClick(View v) {       
           // Same transaction pattern as the detail listener, tagged CONCERT_LINEUP so the
           // fragment can be found by tag later.
           ConcertLineupFragment fragment = new ConcertLineupFragment(concert_id);
           FragmentTransaction ft = fragmentManager.beginTransaction();
           ft.replace(R.id.main_content, fragment, "CONCERT_LINEUP"); 
           ft.addToBackStack(null);
           ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
           ft.commit();
           if(menuItem!=null)
                menuItem.setVisible(false);
           }
     };
     
     View.OnClickListener wanttogoListener= new View.OnClickListener()
     {
           @Override
           public void onClick(View v) {            
           // Same pattern again, tagged CONCERT_WANTTOGO.
           ConcertWantToGoFragment fragment = new ConcertWantToGoFragment(concert_id);
           FragmentTransaction ft = fragmentManager.beginTransaction();
           ft.replace(R.id.main_content, fragment, "CONCERT_WANTTOGO"); 
           ft.addToBackStack(null);
           ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
           ft.commit();
           if(menuItem!=null)
                menuItem.setVisible(false);
           }
     };
	
	// Make sure the listener is hooked up.
	public void setListener()
	{
		mInfoLayout.setOnClickListener(detailListener); // Redirect to main details of the concert
		mLineUpLayout.setOnClickListener(lineupListener); // Redirect to lineup
		mWantToGoLayout.setOnClickListener(wanttogoListener); // Redirect to want-to-go list
		mVenueLayout.setOnClickListener(venueListener); // Redirect to map for the venue
		mPhoto.setOnClickListener(photoListener); // Redirect to full-size poster view
		
	}
	
	// Instantiate UI components
	public void initUi(){
		
		// Layouts
		mLineUpLayout = (LinearLayout)findViewById(R.id.lineup_layout);
		mWantToGoLayout = (LinearLayout)findViewById(R.id.wanttogo_layout);
		mVenueLayout = (LinearLayout)findViewById(R.id.venue_layout);
		mInfoLayout = (LinearLayout)findViewById(R.id.info_layout);
		
		// TextViews
		mConcertTitle = (TextView)findViewById(R.id.concert_title);
		mConcertDate = (TextView)findViewById(R.id.concert_date);
		mArtistLayout = (RelativeLayout)findViewById(R.id.artist_layout);
		
		// Section Titles
		mInfoTextTitle = (TextView)findViewById(R.id.info_title);
		mLineUpTextTitle = (TextView)findViewById(R.id.lineup_title);
		mWantToGoTextTitle = (TextView)findViewById(R.id.wanttogo_title);
		mVenueTextTitle = (TextView)findViewById(R.id.venue_title);
		
		// Section Description
		mInfoTextDesc = (TextView)findViewById(R.id.info_desc);
		mLineUpTextDesc = (TextView)findViewById(R.id.lineup_desc);
		mWantToGoTextDesc = (TextView)findViewById(R.id.wanttogo_desc);
		mVenueTextDesc = (TextView)findViewById(R.id.venue_desc);
		
		// Forces the description text to white in code, overriding any colour set in the layout.
		mInfoTextDesc.setTextColor(Color.WHITE);
		mLineUpTextDesc.setTextColor(Color.WHITE);
		mWantToGoTextDesc.setTextColor(Color.WHITE);
		mVenueTextDesc.setTextColor(Color.WHITE);
		
		// Poster
		mPhoto = (ImageView)findViewById(R.id.concert_poster);
		
		// Attend Button Layout
		this.mButtonView = (LinearLayout) this.findViewById(R.id.internal_button_layout);
	    // The attend buttons are only looked up here; their labels, backgrounds, handlers and
	    // visibility are all set in setConcert.
	    this.mButton1 = (Button) this.findViewById(R.id.internal_button_1);
	    this.mButton2 = (Button) this.findViewById(R.id.internal_button_2);
	    this.mButtonText = (TextView) this.findViewById(R.id.internal_button_text);
	}
	
	// Set the Text
	public void setText()
	{
		// Section titles come from string resources, so they follow the device locale.
		mVenueTextTitle.setText(R.string.location);
		mInfoTextTitle.setText(R.string.concert_info);
		mLineUpTextTitle.setText(R.string.lineup);
		mWantToGoTextTitle.setText(R.string.wanttogo);
		
	}

	// Used to set the Concert details
	public void setConcert(Concert concert,View.OnClickListener listener1,View.OnClickListener listener2)
	{
		
		// Save the Concert in a field
		mConcert = concert;
		
		// Concert Banner Image
		ImageUtil.setUrlImage(mConcert.image,mPhoto,concertOptions,mConcert.image_b);
		
		// Both buttons get the same label but different backgrounds; the liked check below decides
		// which of them is visible.
		this.mButtonView.setVisibility(View.VISIBLE);
		this.mButton1.setText(R.string.wanttogo);
	    this.mButton2.setText(R.string.wanttogo);
	    this.mButton1.setBackgroundResource(R.drawable.btn_not_going);
	    this.mButton2.setBackgroundResource(R.drawable.btn_going);
	    
		// Click handlers come from the caller, so whatever a tap does to the liked state lives
		// outside this view.
		this.mButton1.setOnClickListener(listener1);
		this.mButton2.setOnClickListener(listener2);
		
		// Exactly one button stays visible: liked equal to zero shows mButton1, and any other
		// value, negative included, shows mButton2; the button text stays hidden in both cases.
		if( concert.liked == 0){
			// Show Button1 (Like button)
			this.mButtonView.setVisibility(View.VISIBLE);
			this.mButton1.setVisibility(View.VISIBLE);
			this.mButton2.setVisibility(View.GONE);
			this.mButtonText.setVisibility(View.GONE);
			
		} else {
			// Show Button2 (Already Like button)
			this.mButtonView.setVisibility(View.VISIBLE);
			this.mButton1.setVisibility(View.GONE);
			this.mButton2.setVisibility(View.VISIBLE);
			this.mButtonText.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Changes only the enabled state, not visibility, so a hidden button stays hidden; this works
	 * before setConcert because initUi has already found the buttons.
	 */
	public void toggleButton1(boolean on) {
	    this.mButton1.setEnabled(on);
	  
	}
	
	public void toggleButton2(boolean on) {
	    this.mButton2.setEnabled(on);
	  
	}
	
}
