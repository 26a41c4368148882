package com.drabedex.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.ArtistSearchFragment;
import com.drabedex.fragment.ConcertSearchFragment;
import com.drabedex.fragment.SongSearchFragment;
import com.drabedex.fragment.UserSearchFragment;
import com.drabedex.types.SearchResult;
import com.drabedex.util.ActionTabListener;
import com.drabedex.util.NotificationsUtil;

/**
 * Searches songs, artists, users and concerts, one tab each. In USER_COMMENT mode it picks the
 * subject of a post on a user's page (a song, artist or concert), which the tabs hand back through
 * Mironid.userCommentSearch.
 */
public class SearchActivity extends DrabedexFragmentActivity {

	public String mMode;
	public String mQuery;
	public SearchResult mResult;

	private EditText mSearchText;
	private Fragment mShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		readIntent(getIntent());

		mSearchText = (EditText) findViewById(R.id.search_edittext);
		mSearchText.setText(mQuery);
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.search_title);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(R.string.songs, new SongSearchFragment(mQuery));
		addTab(R.string.artists, new ArtistSearchFragment(mQuery));
		if (!mMode.contentEquals("USER_COMMENT")) {
			addTab(R.string.user_search, new UserSearchFragment(mQuery));
		}
		addTab(R.string.concerts, new ConcertSearchFragment(mQuery));

		search(mQuery);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readIntent(intent);
		mSearchText.setText(mQuery);
		search(mQuery);
	}

	/** The query comes from the menu's search box ("QUERY") or from the system's search. */
	private void readIntent(Intent intent) {
		mMode = intent.getStringExtra("MODE") != null ? intent.getStringExtra("MODE") : "MENU_SEARCH";
		mQuery = intent.getStringExtra("QUERY");
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mQuery = intent.getStringExtra(SearchManager.QUERY);
		}
	}

	private void addTab(int title, final Fragment fragment) {
		actionBar.addTab(actionBar.newTab().setText(title).setContentDescription(title)
				.setTabListener(new ActionTabListener(fragment) {
					@Override
					public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab,
							android.support.v4.app.FragmentTransaction ft) {
						super.onTabSelected(tab, ft);
						mShown = fragment;
					}
				}));
	}

	private void search(String query) {
		if (query == null || query.trim().length() == 0) {
			return;
		}
		mQuery = query.trim();
		new SearchTask().execute(mQuery);
	}

	/** Shows the result in the tab on screen; the other tabs read it when selected. */
	private void onSearchComplete(SearchResult result) {
		mResult = result;
		if (mShown != null && mShown.isAdded()) {
			getSupportFragmentManager().beginTransaction().detach(mShown).attach(mShown).commitAllowingStateLoss();
		}
	}

	private class SearchTask extends AsyncTask<String, Void, SearchResult> {
		private Exception mException;

		@Override
		protected SearchResult doInBackground(String... params) {
			try {
				return ((Mironid) getApplication()).getDrabedex().search(params[0]);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			if (result != null) {
				onSearchComplete(result);
			} else {
				NotificationsUtil.ToastReasonForFailure(SearchActivity.this, mException);
			}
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
