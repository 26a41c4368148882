/*
 * Shows what two users share in two action-bar tabs, songs and artists, each tab wrapping its own
 * fragment built for the user id from the USER_ID extra in an ActionTabListener.
 */
package com.drabedex.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.UserSimilarityArtistFragment;
import com.drabedex.fragment.UserSimilaritySongFragment;
import com.drabedex.util.ActionTabListener;

/**
 * What the user and another user both listen to: two tabs, songs and artists.
 */
public class UserSimilarityActivity extends DrabedexFragmentActivity {

	/**
	 * Read from the intent before either fragment is built, since both take it in their
	 * constructors.
	 */
	public long user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs);
		// The starter must put the id as a long; getLong gives 0 when the key is absent.
		user_id = getIntent().getExtras().getLong("com.drabedex.USER_ID");

		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.similaritytitletext);
		// Tab navigation must be set before tabs are added for the bar to show them as tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.songs).setContentDescription(R.string.songs)
				.setTabListener(new ActionTabListener(new UserSimilaritySongFragment(user_id))));
		actionBar.addTab(actionBar.newTab().setText(R.string.artists).setContentDescription(R.string.artists)
				.setTabListener(new ActionTabListener(new UserSimilarityArtistFragment(user_id))));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen, returning to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
