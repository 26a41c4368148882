/*
 * Lists a user's badges in a grid. onCreate reads the user id and name, ensureUi finds the views,
 * and refresh shows the loading view and starts BadgeTask. BadgeTask fetches drabedex.badge(id)
 * off the main thread. On success, onBadgeTaskComplete pads the list with blank badges, builds a
 * BadgeAdapter and opens UserBadgeActivity on taps. On failure it shows the reason as a toast and
 * finishes. onDestroy recycles the adapter and the view tree.
 */
package com.drabedex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.types.Badge;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.StringFormatters;
import com.drabedex.widget.adapter.BadgeAdapter;

public class UserBadgeGridActivity extends DrabedexFragmentActivity{
	private static final String TAG = "UserBadgeGridActivity";	
	private static final boolean DEBUG = false;
	
	private LinearLayout mEmptyLoading;
	private GridView mGridView;
	private ActionBar actionBar;
	
	private final StateHolder mStateHolder = new StateHolder();
	/**
	 * Holds the user whose badges are listed and the last loaded badge list; refresh resets badges
	 * to null.
	 */
	private static class StateHolder {
		long id;
		String name;
		Group<Badge> badges;
	}
	
	Drabedex drabedex = new Drabedex("api.service.example");

	private BadgeAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.badge_grid_activity);
	    
	    mStateHolder.id= getIntent().getExtras().getLong("com.drabedex.USER_ID");
		mStateHolder.name = getIntent().getExtras().getString("com.drabedex.USER_NAME");
	    	    
	    // ensureUi must come before refresh, because refresh uses mEmptyLoading and mGridView.
	    ensureUi();
	    refresh();
	    
	    initActionBar();

	}
    
    @Override
	public void onPause(){
		super.onPause();
	}
				
    @Override
	protected void onDestroy() {
    	// Recycles the adapter and the view tree's resources before super.onDestroy.
    	if (mAdapter != null)
    		mAdapter.recycle();
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    	System.gc();
	    super.onDestroy();
    }
    
    private void initActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setTitle(R.string.user_badge_grid_title);
		actionBar.removeAllTabs();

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
    
    private void ensureUi() {
		mEmptyLoading = (LinearLayout) findViewById(R.id.badgeLoading);
		((TextView)findViewById(R.id.title_banner)).setText(getString(R.string.badges)+" - "+mStateHolder.name);
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setAdapter(null);
    }
    
    @Override
    public void refresh() {
		// Dropping the old adapter keeps stale badges from showing while the new task loads.
		mEmptyLoading.setVisibility(View.VISIBLE);
		mStateHolder.badges = null;
		if (mAdapter != null){
			mAdapter = null;
			mGridView.setAdapter(null);
		}
		BadgeTask task = new BadgeTask();
		// Runs doInBackground with this id as params[0].
		task.execute(new Long(mStateHolder.id));
	}
    
	private class BadgeTask extends AsyncTask<Long, Void, Group<Badge>> {
    	
    	private static final String TAG = "BadgeTask";
    	private static final boolean DEBUG = false;
        
        @Override
		protected void onPreExecute() {			
		}
    
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes background writes
         * visible to onPostExecute.
         */
        private Exception mException;
	    @Override
	    protected Group<Badge> doInBackground(Long... params) {
	    	try {
	    		// A null result means failure. A null from drabedex.badge also fails, with
	    		// mException left null.
	    		return drabedex.badge(params[0]);
	    	} catch (Exception e) {
	    		mException = e;
	    		return null;
	    	}
        }
	    	    
	    @Override
	    protected void onPostExecute(Group<Badge> badges) {
	    	if (badges != null) {
        		onBadgeTaskComplete(badges);
	    	} else {

	    		NotificationsUtil.ToastReasonForFailure(UserBadgeGridActivity.this, mException);
	    		// A failed load closes the screen instead of showing an empty grid.
	    		UserBadgeGridActivity.this.finish();
	    	}
	    	// Runs after both branches, so the progress is hidden even after finish().
	    	hideProgress();
	    }
	 
	    @Override
	    protected void onCancelled() {
	    	hideProgress();
	    	// A cancelled load also closes the screen.
	    	UserBadgeGridActivity.this.finish();
	    }
    }
	
	private void onBadgeTaskComplete(Group<Badge> badges) {

		// Pad the grid with blank badges to fill at least 28 cells, or to complete the last row of 4
		int numBadge;
		// Example: 10 badges get 18 blanks (28 cells), 30 get 2 (32), and 32 get none.
		if (badges.size() < 28)
			numBadge = (28 - badges.size());
		else 
			numBadge = (4 - (badges.size() % 4)) % 4;

		if(numBadge > 0){
			// One shared instance fills every padded cell. The id -1 marks it so the click
			// listener ignores it. The padding is added to the list the task returned.
			Badge blankBadge = new Badge();
			blankBadge.id = -1;
			for (int i = 0; i < numBadge; i++) {
				badges.add(blankBadge);
			}
		}
		        
		mStateHolder.badges = badges;

        mAdapter = new BadgeAdapter(this);
		mAdapter.setGroup(mStateHolder.badges);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Badge badge = (Badge) ((Adapter) parent.getAdapter()).getItem(position);
                // Padding cells are skipped, so taps on blank cells do nothing.
                if (badge.id != -1){
                Intent intent = new Intent(UserBadgeGridActivity.this, UserBadgeActivity.class); 
                if (badge.song == null){
                	intent.putExtra("com.drabedex.SONG_TITLE", "");
                	// The empty string becomes songId 0 in UserBadgeActivity, because its getLong
                	// returns 0 for a value of another type.
                	intent.putExtra("com.drabedex.SONG_ID", "");
                	intent.putExtra("com.drabedex.ARTIST_NAME", "");
                } else {
                	intent.putExtra("com.drabedex.SONG_TITLE", badge.song.title);
                	intent.putExtra("com.drabedex.SONG_ID", badge.song.id);
                	intent.putExtra("com.drabedex.ARTIST_NAME", badge.song.artist.name);
                }
                
                intent.putExtra("com.drabedex.BADGE", badge);
                // The date is formatted here as relative text, so the detail screen only displays
                // it.
                intent.putExtra("com.drabedex.DATE", StringFormatters.getRelativeTimeSpanString(badge.time));
                // Passing the grid owner's id lets the detail screen show the post button only to
                // that user.
                intent.putExtra("com.drabedex.USER_ID", mStateHolder.id);
                startActivity(intent);
                }
            }
        });	
		// The adapter is attached only after the list is padded and the listener is set.
		mGridView.setAdapter(mAdapter);
		mEmptyLoading.setVisibility(View.INVISIBLE);
	}
}
