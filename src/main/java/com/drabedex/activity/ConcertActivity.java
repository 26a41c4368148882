/*
 * Hosts a concert's screens as fragments chosen from an action-bar list-navigation spinner.
 * onCreate reads the concert name and ID from intent extras, then initActionBar builds the spinner
 * from R.array.nav_concert, showing the concert name, and wires a navigation listener that gets
 * the ID, name and fragment manager. The shortcut and post menu actions run only after
 * isAsyncComplete is set and mConcert has been supplied through setConcert. Posting opens
 * CommentWriteActivity in "concert" mode, and a RESULT_OK return switches the spinner to its
 * second entry. Back and Up pop the fragment back stack before they finish the activity.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.MainNavigationUtil;
import com.drabedex.widget.adapter.NavSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConcertActivity extends DrabedexFragmentActivity {
		
	private static final String TAG = "ConcertActivity";
	private static final boolean DEBUG = false;
	private static final int COMMENT_POST_REQUEST_CODE = 20;

	public String concert_name;
	public long concert_id;
	/**
	 * Gates the menu actions that dereference mConcert, which stays null until setConcert is
	 * called.
	 */
	public boolean isAsyncComplete=false;
	
	private boolean isFirstAsync = true;
	public Group<Concert> concert;
	public Concert mConcert;
	public MenuItem menuItem;

	ConcertStateHolder concertStateHolder;
	
	Drabedex drabedex = new Drabedex("api.example");
	NavSpinnerAdapter cl = null;
	
	/**
	 * Groups a concert ID, its users and the concert; an instance is created in the constructor.
	 */
	public static final class ConcertStateHolder {
		public long concertId;
		public Group<User> users;
		public Concert concert;
		
	}
	
	public ConcertActivity(){
		super();
		concertStateHolder = new ConcertStateHolder( );
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concert);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		concert_name = extras.getString("com.drabedex.CONCERT_NAME");
		// getLong yields 0 when the extra is absent.
		concert_id = extras.getLong("com.drabedex.CONCERT_ID");		
		// fragmentManager must be set before initActionBar, because the navigation listener is
		// built with it.
		fragmentManager = getSupportFragmentManager();		
		initActionBar();
	}
	
	@Override
    public void onResume(){
        super.onResume();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("concert_id", concert_id);
	}
	
	@Override
	  public void onBackPressed()
	  {
		// While fragments are stacked, back removes only the top one and re-shows the first menu
		// item; with an empty stack the activity finishes.
		if(fragmentManager.getBackStackEntryCount() > 0){
			if (menuItem != null)
				menuItem.setVisible(true);
			fragmentManager.popBackStack();
		}
		else {
			ConcertActivity.this.finish();
		}
		if (menuItem != null)
			menuItem.setVisible(true);
	  }
	
	/**
	 * Also replaces concert_name, but the spinner adapter keeps the name it was built with until
	 * setActionBarTitle updates it.
	 */
	public void setConcert(Concert concert){
		mConcert = concert;
		concert_name = concert.name;
	}
	
    private void initActionBar(){
    	List<String> navList = new ArrayList<String>();
    	
    	actionBar = getSupportActionBar();
    	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setDisplayUseLogoEnabled(true);
    	String[] nav = getResources().getStringArray(R.array.nav_concert);
    	
    	// The string array is copied into a List because NavSpinnerAdapter is built from a list.
    	for(String e : nav){ navList.add(e); }
    	cl = new NavSpinnerAdapter(this, navList, concert_name);
    	cl.setDropDownViewResource(R.layout.layout_nav_spinner_dropdown);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        MainNavigationUtil.ConcertNavigationListener artistNavListener = new MainNavigationUtil.ConcertNavigationListener(concert_id, concert_name, fragmentManager, menuItem);

        actionBar.setListNavigationCallbacks(cl , artistNavListener);
        
        // The title is blanked because the spinner already shows the concert name.
        actionBar.setTitle("");
    }
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
    	MenuInflater appMenu = getSupportMenuInflater();
    	appMenu.inflate(R.menu.artist_options_menu, menu);
    	// Keeps the first inflated item so the back and Up handlers can make it visible again.
    	menuItem = menu.getItem(0);
    	// The shortcut entry is added in code after inflation, in group 0 with order 0.
    	menu.add(0, R.id.add_shortcut, 0, R.string.add_shortcut);
        return true;  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean stateOk = true;
    	switch (item.getItemId()) {
		case R.id.add_shortcut:
			if (isAsyncComplete) {
				addshortcut("C", concert_id, mConcert.name, mConcert.vname);
			}
			break;
		case R.id.action_post: {
			if(isAsyncComplete){
			Intent postActivity = new Intent(this, CommentWriteActivity.class);
			postActivity.setAction(Intent.ACTION_VIEW);
			postActivity.putExtra("com.drabedex.MODE", "concert");
			postActivity.putExtra("com.drabedex.CONCERT_NAME", mConcert.name);
			postActivity.putExtra("com.drabedex.CONCERT_ID", concert_id);
			postActivity.putExtra("com.drabedex.PHOTOURL", mConcert.image);
			postActivity.putExtra("com.drabedex.TITLE", getString(R.string.concerts));
			// Request code 20 is sent, but onActivityResult checks only the result code.
			this.startActivityForResult(postActivity, COMMENT_POST_REQUEST_CODE);
			this.overridePendingTransition(R.anim.slide_up,R.anim.hold);
			}
			break;
		}
		case android.R.id.home:{
			if(fragmentManager.getBackStackEntryCount() > 0){
				if (menuItem != null)
					menuItem.setVisible(true);
				fragmentManager.popBackStack();
			}
			else {
				finish();
			}
			break;
		}
		default:{
			stateOk = super.onOptionsItemSelected(item);
			break;
		}
		}
		return stateOk;
	}
    	
    	@Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
        	if(resultCode == RESULT_OK){
        		// Selecting index 1, the second nav_concert entry, runs the list navigation
        		// callback and so changes the shown fragment.
        		actionBar.setSelectedNavigationItem(1);
        	}
        }
    
    public void invalidateOptionMenu(){
    	supportInvalidateOptionsMenu();
    }
    
    /**
     * Changes the spinner label through the adapter; cl exists only after initActionBar has run in
     * onCreate.
     */
    public void setActionBarTitle(String user_name) {
        cl.setUsername(user_name);
        cl.notifyDataSetChanged();
    }

}
