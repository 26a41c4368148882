package com.drabedex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.util.MainNavigationUtil;
import com.drabedex.widget.adapter.NavSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds friends in the address book, on Facebook and on Twitter, one list each. Right after
 * joining ("JOIN" mode) its done action goes on to the main screen.
 */
public class AddFriendsActivity extends DrabedexFragmentActivity {

	private boolean mJoin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		Intent intent = getIntent();
		mJoin = "JOIN".equals(intent.getStringExtra("MODE"));
		fragmentManager = getSupportFragmentManager();
		mainNavUtil = new MainNavigationUtil(fragmentManager);

		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		NavSpinnerAdapter navAdapter = new NavSpinnerAdapter(this,
				new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.nav_add_friends))),
				getString(R.string.add_friends_title));
		navAdapter.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(navAdapter, mainNavUtil.addFriendsNavigationListener);
		actionBar.setTitle("");
		// After a Facebook sign-in the Facebook list is shown.
		if (intent.getBooleanExtra("com.drabedex.FACEBOOK_JOIN", false)) {
			actionBar.setSelectedNavigationItem(1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mJoin) {
			getSupportMenuInflater().inflate(R.menu.comment_write_post, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_post:
			startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
