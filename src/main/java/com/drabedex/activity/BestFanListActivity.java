package com.drabedex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.ArtistTopListenerFragment;
import com.drabedex.fragment.SongBestFanFragment;

/**
 * The listeners of a song or an artist that has no best fan yet, most plays first.
 */
public class BestFanListActivity extends DrabedexFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		Bundle extras = getIntent().getExtras();
		long id = extras.getLong("com.drabedex.ID");
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.bestfans);
		if (savedInstanceState == null) {
			Fragment listeners = "artist".equals(extras.getString("com.drabedex.MODE"))
					? new ArtistTopListenerFragment(id) : new SongBestFanFragment(id);
			getSupportFragmentManager().beginTransaction().add(R.id.main_content, listeners).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
