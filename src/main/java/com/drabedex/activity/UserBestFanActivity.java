/*
 * Shows a user's best-fan rankings in two action-bar tabs, songs and artists. Each tab has an
 * ActionTabListener for one of two fragments that are created when the activity is constructed.
 * onCreate reads user_id from the intent extras and then builds the tabs. The Up button finishes
 * the activity.
 */
package com.drabedex.activity;

import android.os.Bundle;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.UserBestFanArtistFragment;
import com.drabedex.fragment.UserBestFanSongFragment;
import com.drabedex.util.ActionTabListener;

public class UserBestFanActivity extends DrabedexFragmentActivity {
	 
	Drabedex drabedex = new Drabedex("api.service.example");
	public long user_id;

	/**
	 * Each fragment is created once per activity instance and handed to its tab listener, so tab
	 * switches reuse the same object.
	 */
	UserBestFanSongFragment bestfanSong = new UserBestFanSongFragment();
	UserBestFanArtistFragment bestfanArtist = new UserBestFanArtistFragment();
	TabHost mTabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment_tabs);
	    // The intent must carry extras, or getExtras() returns null and this throws.
	    user_id = getIntent().getExtras().getLong("com.drabedex.USER_ID");
	    initActionBar();

	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
	  super.onPause();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	private void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.user_bestfan_title);
		// The first tab added, Songs, becomes the selected tab.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		actionBar.addTab(actionBar.newTab().setContentDescription(R.string.songs)
                .setText(R.string.songs).setTabListener(new ActionTabListener(bestfanSong)));
		actionBar.addTab(actionBar.newTab().setContentDescription(R.string.artists)
                .setText(R.string.artists).setTabListener(new ActionTabListener(bestfanArtist)));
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

	
}
