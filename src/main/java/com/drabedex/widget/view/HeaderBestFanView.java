/*
 * Fills a header showing the top listener, the "best fan", of a song or an artist. The constructor
 * inflates the layout and looks up the views; the three-argument constructor also records player
 * mode and builds the options for user photos. Each setData overload branches on whether
 * toplistener is null. Without one, it shows a disabled crown and, if anyone has listened, links
 * the header to BestFanListActivity. With one, it loads the fan's photo and nickname and links to
 * UserActivity.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.R;
import com.drabedex.activity.BestFanListActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.types.Artist;
import com.drabedex.types.Song;
import com.drabedex.util.ImageUtil;
import com.drabedex.util.RemoteResourceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class HeaderBestFanView extends BaseImageRelativeView{
	private ImageView mBFPhotoView;
	private TextView mBFUsernameView,mBFLabelView;
	private ImageView mBFUserPhotoView;
	private RelativeLayout mBFLayout;
	
	private Song song;
	private Artist artist;
	/**
	 * Built only by the three-argument constructor; after the two-argument one it stays null when
	 * passed to ImageUtil.
	 */
	private DisplayImageOptions userOptions;
	
	/**
	 * False unless the three-argument constructor sets it. It controls the background tint, the
	 * extra MODE flag and, in the song overload, the slide-down transition.
	 */
	private boolean mIsPlayer = false;
	private RelativeLayout mWrapperLayout;
	
	public HeaderBestFanView(Context context, RemoteResourceManager remoteResourceManager) {
		super(context, remoteResourceManager);
		
		((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.bestfan_header_info, this);
		this.mBFPhotoView = (ImageView) this.findViewById(R.id.bf_crown);
		this.mBFUsernameView = (TextView) this.findViewById(R.id.bf_username);
		this.mBFLabelView = (TextView) this.findViewById(R.id.bf_label);
		this.mBFUserPhotoView = (ImageView) this.findViewById(R.id.bf_userphoto);
		this.mBFLayout = (RelativeLayout) this.findViewById(R.id.layout);
		this.mWrapperLayout = (RelativeLayout) this.findViewById(R.id.artist_activity_bestfan_layout);
	}
	
	public HeaderBestFanView(Context context, RemoteResourceManager remoteResourceManager,boolean isPlayer) {
		this(context, remoteResourceManager);
		this.mIsPlayer = isPlayer;
		this.userOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.user_default)
		.showImageForEmptyUri(R.drawable.user_default)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	public void setData(Song song){
		this.song = song;
		if(this.mIsPlayer){
			// ARGB colour: alpha 0xcc (about 80 percent opaque) over light grey e6e6e6.
			this.mWrapperLayout.setBackgroundColor(0xcce6e6e6);
		}
		if(this.song.toplistener == null){
			this.mBFPhotoView.setBackgroundResource(R.drawable.img_crown_disabled2x);
			this.mBFUsernameView.setText(R.string.nobestfan);
			this.mBFLabelView.setVisibility(View.INVISIBLE);
			this.mBFUserPhotoView.setVisibility(View.INVISIBLE);
			// With no best fan, the header links somewhere only if at least one listener exists. A
			// count of zero or less removes any earlier click handler and hides the disclosure
			// arrow.
			if(this.song.listenerCount > 0){
				this.mBFLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(HeaderBestFanView.this.getContext(), BestFanListActivity.class);
	                    i.setAction(Intent.ACTION_VIEW);
	                    i.putExtra("com.drabedex.MODE","song");
	                    // BestFanListActivity receives MODE "song", the "nobestfan" marker and the
	                    // song id, so it can list the song's listeners.
	                    i.putExtra("com.drabedex.BESTFAN","nobestfan");
	        			i.putExtra("com.drabedex.ID", HeaderBestFanView.this.song.id);
	        			HeaderBestFanView.this.getContext().startActivity(i);
	        			
	        			// overridePendingTransition must directly follow startActivity to replace
	        			// the default animation; the cast again assumes an Activity context.
	        			if(HeaderBestFanView.this.mIsPlayer){
	    	    			((Activity)HeaderBestFanView.this.getContext()).overridePendingTransition(R.anim.slide_down_from_top,R.anim.hold);
	    	    		}
					}
				});
			} else {
				this.mBFLayout.setOnClickListener(null);
				this.findViewById(R.id.disclosure).setVisibility(View.GONE);
			}
		} else {
			this.mBFUsernameView.setVisibility(View.VISIBLE);
			this.mBFUserPhotoView.setVisibility(View.VISIBLE);
			// Uses userOptions, so an empty photo URL falls back to user_default.
			ImageUtil.setUrlImage(this.song.toplistener.photo,this.mBFUserPhotoView,this.userOptions);
			this.mBFUsernameView.setText(this.song.toplistener.nickname);
			this.mBFLabelView.setText(R.string.isbestfan);
			// The photo and the whole header open the same UserActivity with the fan's id and
			// username; MODE true is added only in player mode.
			this.mBFUserPhotoView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(HeaderBestFanView.this.getContext(), UserActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("com.drabedex.USER_ID", HeaderBestFanView.this.song.toplistener.id);
					i.putExtra("com.drabedex.USER_NAME", HeaderBestFanView.this.song.toplistener.username);
					i.putExtra("com.drabedex.BESTFAN", "bestfan");
					
					if(HeaderBestFanView.this.mIsPlayer){
						i.putExtra("com.drabedex.MODE", true);
					}
					
					HeaderBestFanView.this.getContext().startActivity(i);
					
					if(HeaderBestFanView.this.mIsPlayer){
		    			((Activity)HeaderBestFanView.this.getContext()).overridePendingTransition(R.anim.slide_down_from_top,R.anim.hold);
		    		}
				}
			});
			this.mBFLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(HeaderBestFanView.this.getContext(), UserActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("com.drabedex.USER_ID", HeaderBestFanView.this.song.toplistener.id);
					i.putExtra("com.drabedex.USER_NAME", HeaderBestFanView.this.song.toplistener.username);
					i.putExtra("com.drabedex.BESTFAN", "bestfan");
					
					if(HeaderBestFanView.this.mIsPlayer){
						i.putExtra("com.drabedex.MODE", true);
					}
					
					HeaderBestFanView.this.getContext().startActivity(i);
					
					if(HeaderBestFanView.this.mIsPlayer){
		    			((Activity)HeaderBestFanView.this.getContext()).overridePendingTransition(R.anim.slide_down_from_top,R.anim.hold);
		    		}
				}
			});
		}
	}
	
	/**
	 * Mirrors setData(Song) for an artist, with these differences: the list opens with MODE
	 * "artist", and a best fan gets the big crown. UserActivity receives only the id, not the
	 * username, and no slide-down transition is applied.
	 */
	public void setData(Artist artist){
		this.artist = artist;
		
		if(this.mIsPlayer){
			this.mWrapperLayout.setBackgroundColor(0xcce6e6e6);
		}
		
		if(this.artist.toplistener == null){
			this.mBFPhotoView.setBackgroundResource(R.drawable.img_crown_disabled2x);
			this.mBFUsernameView.setText(R.string.nobestfan);
			this.mBFLabelView.setVisibility(View.INVISIBLE);
			this.mBFUserPhotoView.setVisibility(View.INVISIBLE);
			if(this.artist.listenerCount > 0){
				this.mBFLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(HeaderBestFanView.this.getContext(), BestFanListActivity.class);
	                    i.setAction(Intent.ACTION_VIEW);
	                    i.putExtra("com.drabedex.MODE","artist");
	                    i.putExtra("com.drabedex.BESTFAN","nobestfan");
	        			i.putExtra("com.drabedex.ID", HeaderBestFanView.this.artist.id);
	        			HeaderBestFanView.this.getContext().startActivity(i);
	        			
					}
				});
			} else {
				this.mBFLayout.setOnClickListener(null);
				this.findViewById(R.id.disclosure).setVisibility(View.GONE);
			}
		} else {
			this.mBFPhotoView.setBackgroundResource(R.drawable.img_bigcrown2x);
			this.mBFUsernameView.setVisibility(View.VISIBLE);
			this.mBFUserPhotoView.setVisibility(View.VISIBLE);
			ImageUtil.setUrlImage(this.artist.toplistener.photo,this.mBFUserPhotoView,this.userOptions);
			this.mBFUsernameView.setText(this.artist.toplistener.nickname);
			this.mBFLabelView.setText(R.string.isbestfan);
			
			this.mBFLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(HeaderBestFanView.this.getContext(), UserActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("com.drabedex.USER_ID", HeaderBestFanView.this.artist.toplistener.id);
					i.putExtra("com.drabedex.BESTFAN", "bestfan");
					HeaderBestFanView.this.getContext().startActivity(i);
				}
			});
		}
	}
}
