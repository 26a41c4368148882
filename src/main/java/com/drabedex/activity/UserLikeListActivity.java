/*
 * Hosts a UserLikeListFragment for the comment whose id arrives in the COMMENT_ID extra, under an
 * action bar with an up button and a fixed title.
 */
package com.drabedex.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.UserLikeListFragment;

/**
 * The people who like a comment.
 */
public class UserLikeListActivity extends DrabedexFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		Bundle extras = getIntent().getExtras();
		// The starter must put the id as a long; getLong gives 0 when the key is absent.
		long commentId = extras.getLong("com.drabedex.COMMENT_ID");
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.peoplelikes);
		// Only on a fresh start: after re-creation the fragment manager restores the fragment it
		// already holds, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.main_content, new UserLikeListFragment(commentId)).commit();
		}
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
