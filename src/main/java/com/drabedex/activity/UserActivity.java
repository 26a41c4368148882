/*
 * Shows a user's profile screen, with the user's name in an action-bar navigation spinner.
 * onCreate reads the user name and id from saved state or the launching intent, then initActionBar
 * builds the spinner and a MainNavigationUtil.UserNavigationListener from them. setUser stores the
 * loaded User. Once mUser is set, onSaveInstanceState saves that user's id and name, and a menu
 * rebuild through invalidateOptionMenu adds a Post item when the relation is "F". Back and Up pop
 * the fragment back stack first and finish only when it is empty.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.types.Artist;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.MainNavigationUtil;
import com.drabedex.widget.adapter.NavSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends DrabedexFragmentActivity  {
	
	private static final String TAG = "UserActivity";	
	private static final boolean DEBUG = false;
	public User mUser;
	public Artist mArtist;
	public Group<Concert> mConcerts;
	
	private static final int COMMENT_POST_REQUEST_CODE = 20;
	    
	Drabedex drabedex = new Drabedex("api.service.example");
	public boolean isAsyncComplete = false;
	public boolean isInit = true;
	public long user_id;
	public String user_name;
	public MenuItem menuItem;

	NavSpinnerAdapter navAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_artist);	
		   // Saved state wins over the intent, so a recreated screen keeps the loaded user. On
		   // first launch the intent must carry extras, or getExtras() returns null and this
		   // throws.
		   if (savedInstanceState != null) {
		        user_name = savedInstanceState.getString("com.drabedex.USER_NAME");
		        user_id = savedInstanceState.getLong("com.drabedex.USER_ID");
		    } else {
		        user_name = getIntent().getExtras().getString("com.drabedex.USER_NAME");
		        user_id = getIntent().getExtras().getLong("com.drabedex.USER_ID");
		    }
		    // fragmentManager must be set before initActionBar, because the navigation listener is
		    // built with it.
		    fragmentManager = getSupportFragmentManager();
		    mainNavUtil = new MainNavigationUtil(fragmentManager);
			initActionBar();  
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Each press removes one back-stack fragment and shows menuItem again, if it was set; the
		// activity finishes only with an empty stack.
		if (fragmentManager.getBackStackEntryCount() > 0){
			if (menuItem != null){
			menuItem.setVisible(true);
			}
			fragmentManager.popBackStack();
		} else {
			finish();
		}
		if (menuItem != null){
			menuItem.setVisible(true);
		}
	}
	    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUser != null) {
			// Once the user is loaded, its id and username replace the intent values, so a restore
			// uses the fetched name.
			outState.putLong("com.drabedex.USER_ID", mUser.id);
			outState.putString("com.drabedex.USER_NAME", mUser.username);
		} else {
			// The user has not been loaded yet; keep the values from the intent
			outState.putLong("com.drabedex.USER_ID", user_id);
			outState.putString("com.drabedex.USER_NAME", user_name);
		}
	}

	
	/**
	 * navAdapter is null until initActionBar has run, so calling this earlier throws.
	 */
	public void setActionBarTitle(String name){
			navAdapter.setUsername(name);
			navAdapter.notifyDataSetChanged();	
	}

	public void initActionBar(){
		List<String> list = new ArrayList<String>();
			actionBar = getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			// Each entry of R.array.nav_user becomes one spinner row, in array order.
			String[] nav = getResources().getStringArray(R.array.nav_user);
			for (String msg : nav)
			    list.add(msg);
			navAdapter = new NavSpinnerAdapter(this, list, user_name);
			navAdapter.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// menuItem is passed by value here, so assigning the field later does not reach this
			// listener.
			MainNavigationUtil.UserNavigationListener navList = new MainNavigationUtil.UserNavigationListener(user_id, user_name, fragmentManager, menuItem);
			actionBar.setListNavigationCallbacks(navAdapter, navList);
			// The title is blanked because the spinner adapter shows the user name instead.
			actionBar.setTitle("");
	}

	private MenuItem.OnMenuItemClickListener userPostClickListener = new MenuItem.OnMenuItemClickListener(){

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// This needs mUser to be non-null. The item exists only when mUser was set with
			// relation "F". Without a song the click does nothing but is still consumed.
			if(mUser.relation.contentEquals("F") && mUser.song != null){
			
				Intent postIntent = new Intent(UserActivity.this, CommentUserWriteActivity.class);
				postIntent.putExtra("com.drabedex.MODE", "user");
				postIntent.putExtra("com.drabedex.USER_ID", mUser.id);	
				postIntent.putExtra("com.drabedex.SONG_ID", mUser.song.id);
				postIntent.putExtra("com.drabedex.USERNAME", mUser.nickname);
				postIntent.putExtra("com.drabedex.PHOTOURL", mUser.song.photo);
				postIntent.putExtra("com.drabedex.SONG_TITLE", mUser.song.title);
				postIntent.putExtra("com.drabedex.ARTIST_NAME", mUser.song.artist.name);
				postIntent.putExtra("com.drabedex.SONG_LYRIC", mUser.song.lyrics);
				postIntent.putExtra("com.drabedex.TITLE", mUser.nickname);
				// onActivityResult ignores the request code, so an OK result from here selects
				// navigation item 1.
				startActivityForResult(postIntent, 100);
				overridePendingTransition(R.anim.slide_up, R.anim.hold);
			}
			return true;
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    if (mUser != null){
	    	// relation must be non-null, or contentEquals throws.
	    	if (mUser.relation.contentEquals("F")){
	    		menu.add("Post").setIcon(R.drawable.btn_top_write).setOnMenuItemClickListener(userPostClickListener).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    }
	    // The shortcut item is added whether or not the user has loaded.
	    menu.add(0, R.id.add_shortcut, 0, R.string.add_shortcut);
		 
	    return super.onCreateOptionsMenu(menu);
	}
	   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        if (fragmentManager.getBackStackEntryCount() > 0){
	        	if (menuItem != null){
	        		menuItem.setVisible(true);
	        	}
        		fragmentManager.popBackStack();
        	} else {
        		finish();
        	}
	        handled = true;
	        break;
	    case R.id.add_shortcut:
	        if (mUser != null) {
	        	// Before setUser has run, the tap is consumed but adds nothing. Example: username
	        	// "kim" is passed as "@kim".
	        	addshortcut("U", user_id, mUser.nickname, "@" + mUser.username);
	        }
	        handled = true;
	        break;
	    default:
	        handled=super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
	       super.onActivityResult(requestCode, resultCode, intent);
	       if (resultCode == RESULT_OK){
	    	   // Any RESULT_OK, whatever the request code, switches the list navigation to
	    	   // position 1, the second R.array.nav_user entry.
	    	   actionBar.setSelectedNavigationItem(1);
	       }
	}
	

	/**
	 * This makes onCreateOptionsMenu run again, so the Post item reflects the current mUser.
	 */
	public void invalidateOptionMenu(){
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Only mUser and user_name change here; setActionBarTitle must be called separately to update
	 * the spinner.
	 */
	public void setUser(User mUser){
		this.mUser = mUser;
		this.user_name = mUser.username;
	}
}
