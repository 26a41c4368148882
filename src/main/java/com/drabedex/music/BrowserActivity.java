/*
 * Hosts the music library as five tabs (playlists, artists, songs, albums and folders), each
 * running an ActivityGroupWithCustomTitle told which browser to show through a string extra. A
 * shared TabObservable tells registered observers when the tab changes, passing the new index, and
 * when the already selected tab is touched again, passing null. The last tab is kept in a static
 * field when the activity finishes and restored on the next start. Static helpers give child
 * screens a custom title whose close button opens PlayerActivity, and search intents start
 * SearchableActivity inside the current tab.
 */
package com.drabedex.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.drabedex.R;
import com.drabedex.app.ActivityGroupWithCustomTitle;
import com.drabedex.app.CustomTitleNew;
import com.drabedex.app.HelpDialog;
import com.drabedex.app.TabActivityWithCustomTitle;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.TabsUtil;

import java.util.Observable;

@SuppressLint("ResourceAsColor")
public class BrowserActivity extends TabActivityWithCustomTitle {

	public static final boolean DEBUG = false;
	public static final String TAG = "BrowserActivity";

	/**
	 * Static, so the value outlives this instance and the next BrowserActivity created in the same
	 * process opens on the tab the user left.
	 */
	private static int sTabIndex = 0;

	private TabHost mTabHost;
	private TabObservable mTabObservable = new TabObservable();
	private OnTouchListener touchListener;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Typing keys that nothing else handles starts a local search.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		//background when VIEW player 
		ColorDrawable black = new ColorDrawable(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(black);
		setContentView(R.layout.main_activity);
		// The custom title is set up before the tabs; the two title calls that follow change it
		// afterwards.
		initPlayerCustomTitle();
		initTabHost();
		setLeftImageButton(-1, null);
		setCustomTitleText(R.string.library);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			overridePendingTransition(R.anim.hold, R.anim.slide_down);
			// The tab is saved only when the activity is really finishing, not on every pause.
			sTabIndex = mTabHost.getCurrentTab();
		}
		
		// Sent on every pause, whether or not the activity is finishing.
		this.sendBroadcast(new Intent("com.drabedex.INTENT_PLAYLIST_SELECTED"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		setBadgeCount(0);
		if (Preferences.getHelpList(4)) {
			showHelpDialog();			
		}
	}
	
	private void showHelpDialog() {
		HelpDialog mDialog = new HelpDialog(this,
				R.layout.help_dialog_feed,
				android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.setLongclickHelpImage(this);
		mDialog.show();
	}
	private void initTabHost() {
		// Each tab would be added a second time, so a repeated call fails at once.
		if (mTabHost != null) {
			throw new IllegalStateException(
					"Trying to intialize already initializd TabHost");
		}

		mTabHost = getTabHost();

		// Tab for Playlists
		TabsUtil.addTab(R.layout.tab, this, mTabHost, "t1", getString(R.string.playlists),
				R.drawable.tab_playlist, new Intent(this,
						ActivityGroupWithCustomTitle.class).putExtra(
						"drabedex.ACTIVITY",
						"com.drabedex.music.PLAYLIST_BROWSER_ACTIVITY"));

		// Tab for Artist
		TabsUtil.addTab(R.layout.tab, this, mTabHost, "t2", getString(R.string.artists),
				R.drawable.tab_artist, new Intent(this,
						ActivityGroupWithCustomTitle.class).putExtra(
						"drabedex.ACTIVITY",
						"com.drabedex.music.ARTIST_BROWSER_ACTIVITY"));

		// Tab for Songs
		TabsUtil.addTab(R.layout.tab, this, mTabHost, "t3", getString(R.string.songs),
				R.drawable.tab_song, new Intent(this,
						ActivityGroupWithCustomTitle.class).putExtra(
						"drabedex.ACTIVITY",
						"com.drabedex.music.TRACK_BROWSER_ACTIVITY"));

		// Tab for Albums
		TabsUtil.addTab(R.layout.tab, this, mTabHost, "t4", getString(R.string.albums),
				R.drawable.tab_album, new Intent(this,
						ActivityGroupWithCustomTitle.class).putExtra(
						"drabedex.ACTIVITY",
						"com.drabedex.music.ALBUM_BROWSER_ACTIVITY"));

		// Tab for Folders
		TabsUtil.addTab(R.layout.tab, this, mTabHost, "t5", getString(R.string.folder),
				R.drawable.tab_folder, new Intent(this,
						ActivityGroupWithCustomTitle.class).putExtra(
						"drabedex.ACTIVITY",
						"com.drabedex.music.FOLDER_BROWSER_ACTIVITY"));

		// Touching the already selected tab notifies the observers
		touchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				// Only ACTION_DOWN is checked, so one tap notifies at most once. Observers hear
				// nothing unless the touched view is the current tab and its content belongs to an
				// ActivityGroupWithCustomTitle.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (v.equals(getTabHost().getCurrentTabView())) {
						View currentView = getTabHost().getCurrentView();
						Context currentViewContext = currentView.getContext();
						if (currentViewContext instanceof ActivityGroupWithCustomTitle) {
							mTabObservable.notifyObservers();
						}
					}
				}
				// Always false, so the tab widget still handles the touch and normal tab selection
				// is unchanged.
				return eventConsumed;
			}
		};

		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			View v = getTabWidget().getChildAt(i);
			v.setOnTouchListener(touchListener);
		}

		// The saved tab is selected before the change listener is attached, so restoring it
		// neither notifies observers nor runs the colour loop below.
		mTabHost.setCurrentTab(sTabIndex);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				int c = getTabHost().getCurrentTab();
				mTabObservable.notifyObservers(c);
				// change color
				int tabSelected = mTabHost.getCurrentTab();
				int m = TabsUtil.getTabCount(mTabHost);
				for (int i = 0; i < m; i++) {
					// Each tab's child view is passed with its own index and the selected index,
					// so TabsUtil can choose between the normal and selected colour resources.
					TabsUtil.setNativeLookingTabTextColor(
							mTabHost.getTabWidget().getChildAt(i), i, tabSelected,
							R.color.tab_normal, R.color.tab_selected);
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search_menu:
			onSearchRequested();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public static void setCustomTitle(CustomTitleNew ct) {
		// The caller must be an Activity, or the cast throws ClassCastException. The loop climbs
		// getParent() to the outermost activity, which supplies the string and starts the player.
		Activity ac = (Activity) ct;
		while (ac.getParent() != null) {
			ac = ac.getParent();
		}
		final Activity a = ac;

		ct.setCustomTitle(a.getString(R.string.library));
		ct.setRightImageButton(R.drawable.btn_close_dark_right, new OnClickListener() {

			@Override
			public void onClick(View v) {
				goPlayer(a);
			};
		});
	}

	public static void setCustomTitle(CustomTitleNew ct, String searchString) {
		Activity ac = (Activity) ct;
		while (ac.getParent() != null) {
			ac = ac.getParent();
		}
		final Activity a = ac;

		// For the query "abc" the title reads the search_title string, then ": abc".
		ct.setCustomTitle(a.getString(R.string.search_title) + ": " + searchString);
		ct.setRightImageButton(R.drawable.btn_close_dark_right, new OnClickListener() {

			@Override
			public void onClick(View v) {
				goPlayer(a);		
			}
		});
	}
	
	public static void goPlayer(Activity context) {
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// With CLEAR_TOP and SINGLE_TOP, an existing PlayerActivity in the task is brought forward
		// and the activities above it are closed, so a second copy is not created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		final String query = intent.getStringExtra(SearchManager.QUERY);
		// Any other action, or an empty or null query, is ignored.
		if (Intent.ACTION_SEARCH.equals(action) && !TextUtils.isEmpty(query)) {
			// This cast assumes every tab's content is an ActivityGroupWithCustomTitle, which
			// holds for the five tabs added in initTabHost.
			ActivityGroupWithCustomTitle child = (ActivityGroupWithCustomTitle) getCurrentActivity();

			Intent it = new Intent(child,
					com.drabedex.music.SearchableActivity.class);
			it.setAction(Intent.ACTION_VIEW);
			it.putExtra(SearchManager.QUERY, query);
			// The search screen is started inside the current tab's group, so the tab bar stays
			// visible.
			child.startChildActivity(it);
		}
	}
	
	/**
	 * Child screens register here to hear about tab changes and reselection.
	 */
	public TabObservable getObservable(){
		return mTabObservable;
	}
	
	public void onTabReselect() {
		mTabObservable.notifyObservers();
	}
	
	public class TabObservable extends Observable {
		@Override
		public void notifyObservers(Object data) {
			// Observable ignores notifications unless the changed flag is set, so it is set on
			// every call. The no-argument notifyObservers() goes through this method with null, so
			// reselect notifications are delivered too.
			setChanged();
			super.notifyObservers(data);
		}
		
	}
	
	public interface OnTabReselectListener {
		void onTabReselect();
	}
}
