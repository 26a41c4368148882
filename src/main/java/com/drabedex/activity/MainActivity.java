/*
 * Hosts the app's main screen. A left sliding drawer lists rows that swap fragments in the main
 * content area, and the action bar's title or list-navigation spinner is rebuilt for each section.
 * Drawer clicks, the notification and home action items, launch-intent MODE extras and the
 * application's isMainFeed flag all go through attachFragment, which commits a fragment
 * replacement and then calls changeActionBar. The shared currentPosition field records the
 * highlighted drawer row and is read each time setLeftMenu rebuilds the drawer. Receivers
 * registered in onCreate refresh the feed, update the notification badge and handle logout, while
 * two AsyncTasks fetch the badge and log out off the main thread.
 */
package com.drabedex.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.c2dm.C2DMessaging;
import com.drabedex.fragment.MainTabFeedsFragment;
import com.drabedex.fragment.MainTabFriendsFragment;
import com.drabedex.fragment.NewsListMoreFragment;
import com.drabedex.fragment.UserTotalPlayFragment;
import com.drabedex.music.MediaPlaybackService;
import com.drabedex.music.PlayerActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.MenuCategory;
import com.drabedex.types.MenuItems;
import com.drabedex.types.Song;
import com.drabedex.util.AppUtil;
import com.drabedex.util.MainNavigationUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.LeftMenuAdapter;
import com.drabedex.widget.adapter.NavSpinnerAdapter;
import com.drabedex.widget.view.ClearableEditText;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Relies on the superclass for initDrawer and the mMenuDrawerLeft drawer, which every
 * drawer-related method here uses.
 */
public class MainActivity extends DrabedexFragmentActivity {

    private static final String TAG = "MainActivity";

    private static final boolean DEBUG = false;
    
	/**
	 * True while the drawer is widened to full screen for the search box; onBackPressed then
	 * restores the normal menu instead of closing the drawer.
	 */
	private boolean isLeftSearch = false;
	
	private boolean isSearching = false;
		
	/**
	 * Set by the back press that opens the drawer. A later press exits only while this is still
	 * true and the drawer is open. The drawer listener clears it whenever the drawer starts
	 * closing, so closing the drawer by hand cancels the pending exit.
	 */
	private boolean isExiting = false;
    
    /**
     * Section codes passed to attachFragment and changeActionBar. Some are also assigned to
     * currentPosition as drawer row indexes, where the numbers mean rows rather than sections: 4
     * is the Feed row and 2 is the Notification row.
     */
    public static final int FRAGMENT_ME = 0;
    public static final int FRAGMENT_MY_PLAY = 1;
    public static final int FRAGMENT_FEEDS = 2;
    public static final int FRAGMENT_FRIENDS = 3;
    public static final int FRAGMENT_CHART = 4;
    public static final int FRAGMENT_NEARBY = 5;
    public static final int FRAGMENT_NOTICE = 6;
    public static final int FRAGMENT_SETTING = 7;
    public static final int FRAGMENT_ARTIST = 8;
    public static final int FRAGMENT_SONG = 9;
	public static final int FRAGMENT_CONCERT = 10;
	public static final int FRAGMENT_NOTIFICATION = 11;
	public static final int FRAGMENT_USER = 12;
    
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    
    MainTabFeedsFragment feedsFragment;
    
    ActionBar actionBar;

    public long user_id;
    
    MainNavigationUtil mainNavUtil;

    /**
     * A separate client from the one held by the application; NewsBadgeTask sends its badge
     * request through both.
     */
    Drabedex drabedex = new Drabedex("api.service.example");
    
	private final StateHolder mStateHolder = new StateHolder();
    
    private MenuItem mNotifiMenuItem;
	
	private MenuItem mPlayerMenuItem;
    
    /**
     * The last clicked list and row, kept by the drawer click handler; mView is passed to
     * setActiveView.
     */
    private AdapterView<?> mParent;

	private View mView;

	/**
	 * Index into the items list built by setLeftMenu, naming the row to highlight. It must point
	 * at a MenuItems row, because setLeftMenu casts the item at this index.
	 */
	private int currentPosition;

	private ListView leftMenuListView;

	private List<Object> items;

	private LeftMenuAdapter mAdapter;

	private ClearableEditText left_search;
    
	/**
	 * Request code whose RESULT_OK results onActivityResult forwards to the feed fragment.
	 */
	protected static final int COMMENT_REPLY_REQUEST_CODE = 0;
    
    /**
     * Fires on the logged-out broadcast, including the one LogoutTask sends. It asks the
     * application to update its widget, then leaves for the welcome screen.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Mironid mironid = (Mironid) getApplication();
			mironid.widgetUpdate();
         	redirectToWelcomeActivity();
        }
    };
    
    
    /**
     * Reloads the feed on the feed-update broadcast, which onActivityResult sends after any
     * successful result.
     */
    private BroadcastReceiver mRefreshListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if (feedsFragment!=null)
        	   feedsFragment.refresh();
        }
    };
    
    /**
     * Opens SearchActivity with the current text on every change of the query, so each keystroke
     * starts a new activity. Submitting does nothing except report the event as handled.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
		
    	@Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }
        
        @Override
        public boolean onQueryTextChange(String newText) {
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            intent.putExtra("QUERY", newText);
            startActivity(intent);
            return true;
        }
	};
	
	/**
	 * Focusing the drawer's search box switches the drawer into full-width search mode. Losing
	 * focus only hides the keyboard; search mode is left for onBackPressed to undo.
	 */
	private View.OnFocusChangeListener leftFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
            	initSearch();
            } else {
            	hideLeftKeyboard();
            }
		}
	};
	
	/**
	 * Maps a drawer row position to an action. Rows 3 and 8 are category headers and fall to
	 * default, row 9 opens settings and row 10 asks to confirm logout. Only rows other than 9 and
	 * 10 move the highlight.
	 */
	private AdapterView.OnItemClickListener LeftItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0: // ME
				attachFragment(MainActivity.FRAGMENT_ME);
				break;
			case 1: // MY PLAY
				attachFragment(MainActivity.FRAGMENT_MY_PLAY);
				break;
			case 2: // NOTIFICATION
				attachFragment(MainActivity.FRAGMENT_NOTIFICATION);
				break;
			case 4: // FEED
				attachFragment(MainActivity.FRAGMENT_FEEDS);
				break;
			case 5: // FRIENDS
				attachFragment(MainActivity.FRAGMENT_FRIENDS);
				break;
			case 6: // WHATSHOT
				attachFragment(MainActivity.FRAGMENT_CHART);
				break;
			case 7: // NEARBY 
				attachFragment(MainActivity.FRAGMENT_NEARBY);
				break;
			case 9: // Settings
				startPrefActivity();
				break;
			default:
				break;
			}
			
			// Logout is confirmed first. The dialog cannot be dismissed with back, and only the
			// positive button starts LogoutTask.
			if (position == 10) // Logout
			{	
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setMessage(
						getResources().getString(R.string.logout_title))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										new LogoutTask().execute();
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				// A fully transparent drawable replaces the dialog window's default background.
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
				alert.show();
			}

			// Settings and logout leave the current highlight unchanged, because they do not
			// switch the content area.
			if (position != 9 && position != 10){
				
				mView = view;
				currentPosition = position;
				mParent = parent;
				
				// Marks only the clicked row as selected and clears every other MenuItems row; the
				// instanceof test skips category rows. For example, a click on row 5 leaves rows 0
				// to 2, 4, 6, 7, 9 and 10 unselected.
				for(int i=0; i<parent.getCount(); i++)
				{
					Object item = parent.getItemAtPosition(i);
				
					if(item instanceof MenuItems)
					{
						if(i == position && position != 10 && position != 11)
							((MenuItems) item).selected = true;
						else
							((MenuItems) item).selected = false;
					}
				}
				
				// Moves the drawer's active indicator to the clicked row, then closes the drawer
				// if it is fully open.
				mMenuDrawerLeft.setActiveView(mView, currentPosition);
				if (mMenuDrawerLeft.getDrawerState() == MenuDrawer.STATE_OPEN) {
					mMenuDrawerLeft.closeMenu();
				}
				
				// The list may wrap LeftMenuAdapter in a HeaderViewListAdapter when it has headers
				// or footers. In that case the inner adapter is unwrapped before it is told to
				// redraw the new selection.
				if(parent.getAdapter() instanceof LeftMenuAdapter)
					((LeftMenuAdapter)parent.getAdapter()).notifyDataSetChanged();
				else
					((LeftMenuAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				
			}
		}
	};

  private TextView.OnEditorActionListener leftActionListener = new TextView.OnEditorActionListener() {

	  // Starts SearchActivity in MENU_SEARCH mode when the keyboard's search or done key is
	  // pressed. Returning false for any other action leaves it to the default handling.
	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		  boolean handled = true;

		  if (actionId == EditorInfo.IME_ACTION_SEARCH
				  || actionId == EditorInfo.IME_ACTION_DONE) {
			  isSearching = true;
			  Intent intent = new Intent(MainActivity.this, SearchActivity.class);
			  intent.putExtra("QUERY", String.valueOf(v.getText()));
			  intent.putExtra("MODE", "MENU_SEARCH");
			  startActivity(intent);
		  } else {
			  handled = false;
		  }
		  return handled;
	  }
  };
	  
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. initDrawer must create mMenuDrawerLeft before setLeftMenu fills it,
        // and initFragment must set currentPosition before setLeftMenu reads it to pick the
        // highlighted row.
        super.onCreate(savedInstanceState);
        
        // ### Activity Contents ###
        setContentView(R.layout.activity_main);
        
		initDrawer();
		
		// Init ActionBar
		setUserId();
		initActionBar();
		
		// Init Fragment
		initFragment();
		
		setLeftMenu();
        
        clearDiscCache();
		
		// setLeftMenu has already highlighted row 4, which initFragment stored; keeping 4 here
		// makes later rebuilds of the menu highlight Feed as well.
		currentPosition = FRAGMENT_CHART;
		
        mMenuDrawerLeft.peekDrawer();
        // From here on, any close of the drawer clears isExiting, which is how a pending exit from
        // onBackPressed gets cancelled.
        mMenuDrawerLeft.setOnDrawerStateChangeListener(drawerStateChangeListener);
        
        // The three receivers stay registered until onDestroy, so their broadcasts are handled
        // even while the activity is in the background.
        registerReceiver(mBadgeUpdateReceiver, new IntentFilter("com.drabedex.UPDATE_BADGE_COUNT"));
        registerReceiver(mRefreshListener, new IntentFilter("com.drabedex.INTENT_FEED_UPDATE"));
        registerReceiver(mLoggedOutReceiver, new IntentFilter("com.drabedex.INTENT_LOGGED_OUT"));

    }
    
    /**
     * Hides this window, then starts the welcome screen. CLEAR_TOP removes activities above an
     * existing instance of it, and EXCLUDE_FROM_RECENTS keeps it out of the recents list. Finally
     * this activity is finished.
     */
    private void redirectToWelcomeActivity() {
		setVisible(false);
		Intent i = new Intent(this, WelcomeActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		finish();
	}
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Matches the three registrations in onCreate; unregistering a receiver that was never
    	// registered throws.
    	unregisterReceiver(mLoggedOutReceiver);
    	unregisterReceiver(mBadgeUpdateReceiver);
    	unregisterReceiver(mRefreshListener);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // The feed fragment only receives results for the comment-reply request code with
        // RESULT_OK. Every RESULT_OK, whatever its request code, also sends a feed-update
        // broadcast that mRefreshListener turns into a refresh.
        if (requestCode == COMMENT_REPLY_REQUEST_CODE &&
               resultCode == RESULT_OK) 
        	if (feedsFragment!= null)
        		feedsFragment.handleActivityResult(requestCode, resultCode, result);
        
        if(resultCode == RESULT_OK)
        	sendBroadcast(new Intent("com.drabedex.INTENT_FEED_UPDATE"));
    }

    
    @Override
    public void onStart() {
    	super.onStart();
    	
    }
    
    @Override
    public void onResume(){
    	super.onResume();      
      
        // BADGE UPDATE
        new NewsBadgeTask().execute();
        
        // A MODE extra on the launch intent either opens a player, comment, song or artist screen
        // on top of this one, or switches the content area to the feed or to notifications.
        if (getIntent().hasExtra("MODE")) {
			String mode = getIntent().getExtras().getString("MODE");
			if (mode.contentEquals("PLAYER")) {
				Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
			else if (mode.contentEquals("POST"))
        	{
        		Intent intent = new Intent(MainActivity.this, CommentWriteActivity.class);
				intent.putExtra("com.drabedex.MODE", "song");
				intent.putExtra("com.drabedex.SONG_TITLE", getIntent().getExtras().getString("com.drabedex.SONG_TITLE"));
				intent.putExtra("com.drabedex.ARTIST_NAME", getIntent().getExtras().getString("com.drabedex.ARTIST_NAME"));
				intent.putExtra("com.drabedex.SONG_ID", getIntent().getExtras().getLong("com.drabedex.SONG_ID"));
				intent.putExtra("com.drabedex.MODE_STANDALONE", true);
				intent.putExtra("com.drabedex.PHOTOURL", getIntent().getExtras().getString("com.drabedex.PHOTOURL"));
				intent.putExtra("com.drabedex.SONG_LYRIC", getIntent().getExtras().getString("com.drabedex.SONG_LYRIC"));
				intent.putExtra("com.drabedex.TITLE", getString(R.string.feed));
        		startActivity(intent);
        	}
        	else if (mode.contentEquals("SONG"))
				{
					Intent intent = new Intent(MainActivity.this, SongActivity.class);
					intent.putExtra("com.drabedex.SONG_ID", getIntent()
							.getExtras().getLong("com.drabedex.SONG_ID"));
					intent.putExtra("com.drabedex.SONG_TITLE", getIntent()
							.getExtras().getString("com.drabedex.SONG_TITLE"));
					startActivity(intent);
				} else if (mode.contentEquals("ARTIST")) {
					Intent intent = new Intent(MainActivity.this,
							ArtistActivity.class);
					intent.putExtra("com.drabedex.ARTIST_ID", getIntent()
							.getExtras().getLong("com.drabedex.ARTIST_ID"));
					intent.putExtra("com.drabedex.ARTIST_NAME", getIntent()
							.getExtras().getString("com.drabedex.ARTIST_NAME"));
					startActivity(intent);
				}
        	else if (mode.contentEquals("FEED")) { 
				attachFragment(MainActivity.FRAGMENT_FEEDS);
			}
        	else if (mode.contentEquals("NOTIFICATION")) {
				attachFragment(MainActivity.FRAGMENT_NOTIFICATION);
				// 2 is the Notification row of the drawer, so the menu is rebuilt with that row
				// highlighted.
				currentPosition = FRAGMENT_FEEDS;
				setLeftMenu();
			}
			// MODE is overwritten with EXIT, which matches none of the branches above. This stops
			// later resumes with the same launch intent from repeating the action.
			getIntent().putExtra("MODE", "EXIT");
		} else if (((Mironid) getApplication()).isMainFeed == true) {
			attachFragment(MainActivity.FRAGMENT_FEEDS);
			// 4 is the Feed row of the left menu.
			currentPosition = FRAGMENT_CHART;
			setLeftMenu();
			((Mironid) getApplication()).isMainFeed = false;
		}
    }
    
    @Override
    public void onNewIntent(Intent newIntent)
    	{
    		// setIntent is not called, so onResume keeps seeing the original launch intent. The
    		// new intent's POST and NOTIFICATION modes are handled right here instead.
    		super.onNewIntent(newIntent);
    	
    		if (newIntent.hasExtra("MODE")) {
    			String mode = newIntent.getExtras().getString("MODE");      			
    			if(mode.contentEquals("POST"))
    			{
    				Intent intent = new Intent(MainActivity.this, CommentWriteActivity.class);
        			intent.putExtra("com.drabedex.MODE", "song");
        			intent.putExtra("com.drabedex.SONG_TITLE", newIntent.getExtras().getString("com.drabedex.SONG_TITLE"));
        			intent.putExtra("com.drabedex.ARTIST_NAME", newIntent.getExtras().getString("com.drabedex.ARTIST_NAME"));
        			intent.putExtra("com.drabedex.SONG_ID", newIntent.getExtras().getLong("com.drabedex.SONG_ID"));
        			intent.putExtra("com.drabedex.MODE_STANDALONE", true);
        			intent.putExtra("com.drabedex.PHOTOURL", newIntent.getExtras().getString("com.drabedex.PHOTOURL"));
                    intent.putExtra("com.drabedex.SONG_LYRIC", newIntent.getExtras().getString("com.drabedex.SONG_LYRIC"));
        			intent.putExtra("com.drabedex.TITLE", getString(R.string.feed));
        			startActivity(intent);
    			}
    			else if  (mode.contentEquals("NOTIFICATION")) {
 					attachFragment(MainActivity.FRAGMENT_NOTIFICATION);
 					currentPosition = FRAGMENT_FEEDS;
 					setLeftMenu();
 				}
    		}
    	}
    
    @Override
    public void onBackPressed() {
    	// Fragments on the back stack are popped before any drawer or exit handling.
    	if(fragmentManager.getBackStackEntryCount() > 0){
    		fragmentManager.popBackStack();
    	} else {
    		hideLeftKeyboard();
    		
	    	// With the drawer closed and isExiting false, a press sets isExiting and opens the
	    	// drawer. If the drawer is closed in between, the listener clears isExiting and the
	    	// sequence starts over. While isExiting is true, presses with the drawer not fully
	    	// open do nothing.
	    	int drawerState = mMenuDrawerLeft.getDrawerState();
	    	// First back press opens the drawer, a second one with the drawer open exits
			if (isExiting){
				if (drawerState == MenuDrawer.STATE_OPEN) {
					super.onBackPressed();
					isExiting = false;
				}
			} else {
				if (mMenuDrawerLeft.getDrawerState() == MenuDrawer.STATE_CLOSED) {
					isExiting = true;
					Toast.makeText(this, "press back one more time to exit", Toast.LENGTH_SHORT).show();
					mMenuDrawerLeft.openMenu();
				} else if (drawerState != MenuDrawer.STATE_OPEN
						&& drawerState != MenuDrawer.STATE_OPENING){
					super.onBackPressed();
				} else {
					// While searching, back restores the normal menu and keeps the drawer open.
					if (isLeftSearch){
						deinitSearch();
					} else {
						mMenuDrawerLeft.closeMenu();
						isExiting = false;
					}
				}
			}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_options_menu, menu);

        // Looks up the items by position, not by id, so the menu resource must list the
        // notification item first and the player item second.
        mNotifiMenuItem = menu.getItem(0);
        mPlayerMenuItem = menu.getItem(1);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        case android.R.id.home :
        	// Home acts as up while fragments are stacked; otherwise it opens the drawer.
        	if(fragmentManager.getBackStackEntryCount() > 0){
        		fragmentManager.popBackStack();
        	}else{
        		mMenuDrawerLeft.openMenu();
        	}
        	break;
        case R.id.action_player :
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
           overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
            break;
        // Opening notifications hides the notification item, resets its icon from the unread look,
        // and highlights the Notification row, index 2.
        case R.id.action_notification :
        	attachFragment(MainActivity.FRAGMENT_NOTIFICATION);
        	mNotifiMenuItem.setVisible(false);
        	mNotifiMenuItem.setIcon(R.drawable.btn_top_notification);
        	currentPosition = FRAGMENT_FEEDS;
        	setLeftMenu();
              break;

        default :
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
    
    // ActionBar
    private void initActionBar() {
    	// Starts with the feed title, matching the fragment that initFragment adds.
    	actionBar = getSupportActionBar();
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.feed);
		actionBar.removeAllTabs();
    }
    
    /**
     * Configures the action bar for a section code. ME, CHART and NEARBY get a list-navigation
     * spinner filled from a string array, with a listener that reacts to the chosen entry. FEEDS,
     * MY_PLAY, FRIENDS, NOTIFICATION and unknown codes get standard navigation with a title, while
     * SETTING changes only visibility. Every code except NOTIFICATION makes the notification item
     * visible; NOTIFICATION leaves it as it was.
     */
    private void changeActionBar(int nav_mode, long id, String name) {
    	
		String[] array;
		List<String> list;
		
    	switch(nav_mode)
    	{
    		// The spinner header shows the username. The navigation listener gets this user's id
    		// and name plus the fragment manager, and entry 0 is selected immediately.
    		case FRAGMENT_ME :
    			array = getResources().getStringArray(R.array.nav_user);
    			list = new ArrayList<String>();
    			for (String title : array) {
    				list.add(title);
    			}
    			    			
	            NavSpinnerAdapter spinnerAdapter = new NavSpinnerAdapter(this, list, Preferences.getUsername());
	            spinnerAdapter.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);
	            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                MainNavigationUtil.UserNavigationListener meNavListener = new MainNavigationUtil.UserNavigationListener(Preferences.getUserId(),
                		Preferences.getUsername(), fragmentManager, null);
	            actionBar.setListNavigationCallbacks(spinnerAdapter, meNavListener);
	            actionBar.setSelectedNavigationItem(0);
	            actionBar.setTitle("");
	            
				mNotifiMenuItem.setVisible(true);
    			break;
    		case FRAGMENT_FEEDS :
    			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        		actionBar.setTitle(R.string.feed);
				mNotifiMenuItem.setVisible(true);
				break;
    		case FRAGMENT_MY_PLAY : 
    			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    			actionBar.setTitle(R.string.my_play);
				mNotifiMenuItem.setVisible(true);
    			break;
    		case FRAGMENT_FRIENDS :
    			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    			actionBar.setTitle(R.string.tab_friends);
				mNotifiMenuItem.setVisible(true);
    			break;
    		case FRAGMENT_CHART :
    			array = getResources().getStringArray(R.array.nav_chart);
    			list = new ArrayList<String>();
    			for (String title : array) {
    				list.add(title);
    			}
    			    			
	            spinnerAdapter = new NavSpinnerAdapter(this, list, getString(R.string.whatshot));
	            spinnerAdapter.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);
	            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	            actionBar.setListNavigationCallbacks(spinnerAdapter, mainNavUtil.chartNavigationListener);
	            
	            actionBar.setTitle("");
				mNotifiMenuItem.setVisible(true);    			
    			break;
    		case FRAGMENT_NEARBY :
    			// Location updates are requested only for a logged-in user who allows location
    			// sharing.
    			if(Preferences.isLoggedIn() && Preferences.getShareLoc())
    				AppUtil.getMironid(this).requestLocationUpdates(true);
    			
    			array = getResources().getStringArray(R.array.nav_nearby);
    			list = new ArrayList<String>();
    			for (String title : array) {
    				list.add(title);
    			}
    			
	            spinnerAdapter = new NavSpinnerAdapter(this, list, getString(R.string.nearby));
	            spinnerAdapter.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);
	            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	            actionBar.setListNavigationCallbacks(spinnerAdapter, mainNavUtil.nearbyNavigationListener);
	      
	            actionBar.setTitle("");
				mNotifiMenuItem.setVisible(true);
    			
    			break;
    		case FRAGMENT_SETTING :
    			mNotifiMenuItem.setVisible(true);
    			break;
    		case FRAGMENT_NOTIFICATION :
    			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        		actionBar.setTitle(R.string.notification_title);
				break;
	        default :
	        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    		actionBar.setTitle("");
				mNotifiMenuItem.setVisible(true);
				break;
    	}
    }
    
    // FRAGMENT 
    private void initFragment() {
    	
    	// Adds the feed fragment under the tag FEEDS and keeps it in feedsFragment, so later
    	// switches to the feed reuse that instance instead of creating a new one. Also creates
    	// mainNavUtil, whose listeners changeActionBar uses for the chart and nearby spinners.
    	fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        
        feedsFragment = new MainTabFeedsFragment();
        
        fragmentTransaction.replace(R.id.main_content, feedsFragment, "FEEDS");
        fragmentTransaction.commit();
        
        currentPosition = FRAGMENT_CHART;
        
        mainNavUtil = new MainNavigationUtil(fragmentManager);
    }
    
    private void attachFragment(int fragment) {
    	
    	// Each call starts its own transaction. Only MY_PLAY, FRIENDS, FEEDS and NOTIFICATION
    	// replace the content; for any other code the empty transaction is committed and only the
    	// action bar changes. For example, FRAGMENT_CHART (4) keeps the current fragment and shows
    	// the chart spinner.
    	fragmentTransaction = fragmentManager.beginTransaction();
	   
    	switch(fragment)
    	{
    		// None of the replacements here is added to the back stack, so back does not return to
    		// the previous section.
    		case FRAGMENT_MY_PLAY :
    	        UserTotalPlayFragment userTotalPlayFragment = new UserTotalPlayFragment(Preferences.getUserId());
    	        fragmentTransaction.replace(R.id.main_content, userTotalPlayFragment, "TOTALPLAY");              
    	        break;
    		case FRAGMENT_FRIENDS :
    	        MainTabFriendsFragment FriendsFragment = new MainTabFriendsFragment();
    	        fragmentTransaction.replace(R.id.main_content, FriendsFragment, "FRIENDS");
    			break;
    		case FRAGMENT_FEEDS :
    			
    			if(feedsFragment != null){
    				fragmentTransaction.replace(R.id.main_content, feedsFragment, "FEEDS");
    			}else{
    				initFragment();
    			}
    			break;
    		case FRAGMENT_NOTIFICATION :
		        NewsListMoreFragment newsFragment = new NewsListMoreFragment();
		        fragmentTransaction.replace(R.id.main_content, newsFragment, "NEWS");
    			break;
    		default :
    			break;
    	}
    	// commit only schedules the replacement rather than running it at once, so changeActionBar
    	// below runs before the new fragment is shown.
    	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	fragmentTransaction.commit();
    	
        changeActionBar(fragment, 0, "");
    }
    
    /**
     * Search mode widens the drawer to the full screen width and detaches the list's adapter and
     * click listener, so the menu rows vanish and cannot be clicked. It also cancels any pending
     * exit.
     */
    private void initSearch() {
		isExiting = false;
		isLeftSearch = true;
		mMenuDrawerLeft.setMenuSize(getResources().getDisplayMetrics().widthPixels);
		mMenuDrawerLeft.openMenu(true);
		
		leftMenuListView.setAdapter(null);
		leftMenuListView.setOnItemClickListener(null);
		
		((TextView) findViewById(R.id.copyright)).setVisibility(View.GONE);
		
    }

    /**
     * Rebuilding the menu through setLeftMenu restores the adapter and listener that initSearch
     * removed. The drawer width returns to the screen width minus 48 dp.
     */
    private void deinitSearch() {
    	isLeftSearch = false;
    	setLeftMenu();
		mMenuDrawerLeft.setMenuSize(getResources().getDisplayMetrics().widthPixels - AppUtil.getDptoPx(48));
		mMenuDrawerLeft.openMenu(true);
    }

    /**
     * Sets the drawer's menu view from the layout on every call, so the list view, search box and
     * their listeners are looked up and attached again, and a new adapter is built over a new item
     * list. The click handler's switch and currentPosition refer to these row indexes: 0 to 2 are
     * user rows, 3 and 8 are category headers, 4 to 7 are sections, 9 is settings and 10 is
     * logout.
     */
    public void setLeftMenu() {
    	
		mMenuDrawerLeft.setMenuView(R.layout.menu_drawer_left);

		leftMenuListView = ((ListView) findViewById(R.id.leftMenuList));
		leftMenuListView.setOnItemClickListener(LeftItemClickListener);

		items = new ArrayList<Object>();
		
		items.add(new MenuItems(Preferences.getUsername(), R.drawable.ic_tab_me_normal));
		items.add(new MenuItems(getString(R.string.my_play), R.drawable.ic_tab_history_normal));
		items.add(new MenuItems(getString(R.string.notification_title), R.drawable.ic_nav_notification));
		items.add(new MenuCategory("Menu"));
		items.add(new MenuItems(getString(R.string.feed), R.drawable.ic_tab_feed_normal));
		items.add(new MenuItems(getString(R.string.tab_friends), R.drawable.ic_tab_friends_normal));
		items.add(new MenuItems(getString(R.string.whatshot), R.drawable.ic_tab_chart_normal));
		items.add(new MenuItems(getString(R.string.nearby), R.drawable.ic_tab_nearby_normal));
		items.add(new MenuCategory("Menu"));
		items.add(new MenuItems(getString(R.string.settings), R.drawable.ic_tab_settings_normal));
		items.add(new MenuItems(getString(R.string.logout_title), R.drawable.ic_tab_logout_normal));
		
		((MenuItems)items.get(currentPosition)).selected = true;
		
		mAdapter = new LeftMenuAdapter(items, this, ((Mironid) getApplication()).getTypeface());

		leftMenuListView.setAdapter(mAdapter);

		left_search = (ClearableEditText) findViewById(R.id.left_search);
		left_search.setClearDrawable(R.drawable.btn_leftpane_search_clear);
		left_search.setOnFocusChangeListener(leftFocusListener);
		left_search.setOnEditorActionListener(leftActionListener);

		((TextView) findViewById(R.id.copyright)).setVisibility(View.VISIBLE);
	}

    private void startPrefActivity()
    {

    	Intent intent = new Intent(this, PreferenceActivity.class);
		intent.putExtra("com.drabedex.USER_ID", Preferences.getUserId());
		startActivity(intent);
    }

	/**
	 * Uses left_search, so it can only run after setLeftMenu has assigned it.
	 */
	private void hideLeftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(left_search.getWindowToken(), 0);
	}
    
    public void setUserId()
    {
    	user_id = Preferences.getUserId();
    }
	
	private MenuDrawer.OnDrawerStateChangeListener drawerStateChangeListener = new MenuDrawer.OnDrawerStateChangeListener() {
		@Override
		public void onDrawerStateChange(int oldState, int newState) {
			if (newState == MenuDrawer.STATE_CLOSING
					|| newState == MenuDrawer.STATE_CLOSED) {
				isExiting = false;
			}
		}

		@Override
		public void onDrawerSlide(float openRatio, int offsetPixels) {
		}
	};

	/**
	 * Cancels a scheduled alarm-play service intent by rebuilding a matching PendingIntent with
	 * the same service component, action and request code 0. Extras take no part in PendingIntent
	 * matching, so the song id does not choose which alarm is cancelled.
	 */
	private void resetAlarm()
	{

		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		ComponentName service = new ComponentName(this, MediaPlaybackService.class);
		long alarmSongId = Preferences.getAlarmSongId();
		 Intent intent = new Intent("com.drabedex.musicsvccmd.alarmplay");
		 intent.setComponent(service);	     
		 intent.putExtra("alarmSongId", alarmSongId);
		 PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 alarm.cancel(pi);		
	}

    /**
     * Reacts to the badge-count broadcast, which LogoutTask also sends.
     */
    protected BroadcastReceiver mBadgeUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateBadge();
		}
	};
	
    /**
     * Switches the notification icon to its unread look only when the stored count is non-zero. A
     * zero count leaves the icon unchanged; the reset to the plain icon happens when notifications
     * are opened from the action bar.
     */
    protected void updateBadge()
	{
		if (Preferences.getBadgeCount() != 0) {
			mNotifiMenuItem.setIcon(R.drawable.ic_navtop_notification_got);
		}

	}
	
	/**
	 * Clears the image loader's disc cache once. The preference flag is cleared right after, so
	 * later launches skip this.
	 */
	public void clearDiscCache() {
        if(Preferences.getFirstUpdatedApp()){
        	ImageLoader.getInstance().clearDiscCache();
        	Preferences.setFirstUpdatedApp(false);
        }		
	}
    
	/**
	 * Sends the badge request in the background through the activity's own client and then the
	 * application's client; if the first throws, the second is skipped. On the main thread it then
	 * either refreshes the icon or shows a toast for the caught exception.
	 */
	private class NewsBadgeTask extends AsyncTask<Void, Void, Void> {

		private static final boolean DEBUG = false;

		private static final String TAG = "CommentLikeTask";

	     private Exception mException;

	    protected void onPreExecute() {
	  
	    }

	    protected Void doInBackground(Void... params) {
	    	try {
	    		drabedex.newsBadge();
	    		
	    		Mironid mironid = (Mironid) getApplication();
	            Drabedex drabedex_ = mironid.getDrabedex();
	            drabedex_.newsBadge();
	    	
	    	}
	        catch (Exception e) {
	            mException = e;
	        }
	        return null;
	    }

		protected void onPostExecute(Void param) {
	    	
	        if (mException == null) {
	        	updateBadge();
	        } else {
	        	NotificationsUtil.ToastReasonForFailure(MainActivity.this, mException);
	        }
	    }
	    
	    protected void onCancelled () {
	    
	    }
	}
    
    /**
     * Calls logout on the server in the background and swallows any failure, so the local sign-out
     * in onPostExecute runs whether or not the request succeeded.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {

		private static final boolean DEBUG = false;

		private static final String TAG = "LogoutTask";

		protected void onPreExecute() {

		}

		protected Void doInBackground(Void... params) {
			Mironid mironid = (Mironid) getApplication();
			Drabedex drabedex = mironid.getDrabedex();
			try {
				drabedex.logout();
			} catch (Exception e) {

			}
			return null;
		}

		/**
		 * Unregisters from push messaging, zeroes and broadcasts the badge count, and broadcasts
		 * the logged-out event. It then cancels the alarm, clears WebView cookies, finishes this
		 * activity and opens the welcome screen. If mLoggedOutReceiver is still registered, the
		 * logged-out broadcast reaches it too, and it also opens the welcome screen.
		 */
		protected void onPostExecute(Void param) {
			C2DMessaging.unregister(getApplication());
			Preferences.setBadgeCount(0);
			sendBroadcast(new Intent("com.drabedex.UPDATE_BADGE_COUNT"));
			sendBroadcast(new Intent("com.drabedex.INTENT_LOGGED_OUT"));
			
			resetAlarm();
			
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			finish();
			Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
			startActivity(intent);

		}

		protected void onCancelled() {

		}
	}

    
    public static final class StateHolder {
        long userId;
        Group<Song> songs;
    }
    
}
