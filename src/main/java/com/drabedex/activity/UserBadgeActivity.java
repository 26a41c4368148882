/*
 * Shows one badge in detail, using only values passed as intent extras: its name, a description
 * with tappable links, the date it was earned and its image. When the song id is above zero, a
 * song row is shown that opens SongActivity. When the badge's user id equals
 * Preferences.getUserId(), a post button opens CommentWriteActivity. An OK result from that screen
 * broadcasts a feed-update intent and sets the main tab index to 1.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Badge;
import com.drabedex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UserBadgeActivity extends DrabedexFragmentActivity {
	private static final String TAG = "UserBadgeActivity";
	private static final boolean DEBUG = false;
	
	private DisplayImageOptions badgeOptions;
	/**
	 * The post button starts CommentWriteActivity with this code, and onActivityResult acts only
	 * on this code.
	 */
	public static final int BADGE_COMMENT_POST_REQUEST_CODE = 100;
		
	private final StateHolder mStateHolder = new StateHolder();
	/**
	 * Holds the extras that onCreate reads once; ensureUi only reads from here.
	 */
	private static final class StateHolder {
		long songId;
		String songTitle;
		String artistName;
		Badge badge;
		String date;
		long id;
	}
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate so ensureUi can use it. The badge_default_big image shows
		// while loading and for an empty URL. Images are cached in memory and on disc, decoded as
		// RGB_565 and drawn with corners of radius 100.
		badgeOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.badge_default_big)
		.showImageForEmptyUri(R.drawable.badge_default_big)
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new RoundedBitmapDisplayer(100))
		.build();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_activity);
		
		mStateHolder.songTitle = getIntent().getExtras().getString("com.drabedex.SONG_TITLE");
		// getLong returns 0 when the key holds another type. The grid sends "" for badges without
		// a song, so songId becomes 0 and the song row is hidden.
		mStateHolder.songId = getIntent().getExtras().getLong("com.drabedex.SONG_ID");
		mStateHolder.artistName = getIntent().getExtras().getString("com.drabedex.ARTIST_NAME");
		// The badge must be present: ensureUi reads its fields without a null check.
		mStateHolder.badge= (Badge) getIntent().getExtras().getParcelable("com.drabedex.BADGE");
		mStateHolder.date = getIntent().getExtras().getString("com.drabedex.DATE");
		mStateHolder.id= getIntent().getExtras().getLong("com.drabedex.USER_ID");
		
		// ensureUi needs mStateHolder filled, so it runs after the extras are read.
		ensureUi();
		
		initActionBar();

	}

	
	private void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.user_badge_grid_title);
		actionBar.removeAllTabs();

	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
    		finish();
            handled = true;
            break;
        default:
            handled=super.onOptionsItemSelected(item);
        }
		return handled;
	}
			
	
	private void ensureUi() {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.songLayout);
		((TextView)findViewById(R.id.badge_name)).setText(mStateHolder.badge.name);
		((TextView)findViewById(R.id.badge_desc)).setText(mStateHolder.badge.desc);
		((TextView)findViewById(R.id.badge_desc)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.date)).setText(mStateHolder.date);		
	    // Loads the large image URL photoB, while the post extras below send photo.
	    ImageUtil.setUrlImage(mStateHolder.badge.photoB,(ImageView)findViewById(R.id.badge_photo), badgeOptions);
	    		
			// Only a positive id shows the song row. Example: id 0, from the grid's "" extra,
			// takes the else branch and hides the photo, title and artist views.
			if (mStateHolder.songId > 0) {
				layout.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {	
		            	Intent intent = new Intent(UserBadgeActivity.this, SongActivity.class);
				        intent.setAction(android.content.Intent.ACTION_VIEW);
				        intent.putExtra("com.drabedex.SONG_ID", mStateHolder.songId);
				        startActivity(intent);
		            }
		        });
				
				((TextView)findViewById(R.id.song_name)).setText(mStateHolder.songTitle);
				((TextView)findViewById(R.id.badge_artist_name)).setText(mStateHolder.artistName);
				// mEmptyProgress is hidden only in this branch; the no-song branch leaves it as it
				// is.
				mEmptyProgress.setVisibility(View.GONE);
		    } else {
		    	((ImageView)findViewById(R.id.song_photo)).setVisibility(View.GONE);
		    	((TextView)findViewById(R.id.song_name)).setVisibility(View.GONE);
		    	((TextView)findViewById(R.id.badge_artist_name)).setVisibility(View.GONE);
		    }
			
			Button res = (Button) findViewById(R.id.comment_post_button);
				// Only the owner of the badge, the signed-in user id from Preferences, can post
				// about it. Everyone else gets no button.
				if (mStateHolder.id == Preferences.getUserId()){
					 res.setOnClickListener(new View.OnClickListener() {	            
			            	@Override
				            public void onClick(View view) {

				    			Intent postIntent = new Intent(UserBadgeActivity.this, CommentWriteActivity.class);
					            postIntent.setAction(android.content.Intent.ACTION_VIEW);
							    postIntent.putExtra("com.drabedex.MODE", "badge");
							    postIntent.putExtra("com.drabedex.ID", mStateHolder.badge.id);
								postIntent.putExtra("com.drabedex.BADGENAME", mStateHolder.badge.name);
								postIntent.putExtra("com.drabedex.PHOTOURL", mStateHolder.badge.photo);
								postIntent.putExtra("com.drabedex.TITLE", getString(R.string.user_badge_grid_title));
								startActivityForResult(postIntent, BADGE_COMMENT_POST_REQUEST_CODE);
								overridePendingTransition(R.anim.slide_up, R.anim.hold);
				            }
			        });		
				} else {
					res.setVisibility(View.GONE);
				}
		}
	    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
       switch (requestCode){
       	case BADGE_COMMENT_POST_REQUEST_CODE:
       		if (resultCode == RESULT_OK){
				// The broadcast lets feed listeners refresh, and tab index 1 is stored in
				// Preferences.
				sendBroadcast(new Intent("com.drabedex.INTENT_FEED_UPDATE"));
				Preferences.setMainTabIndex(1);
			}
       }
	}
    
}
