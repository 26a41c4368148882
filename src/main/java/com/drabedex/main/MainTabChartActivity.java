/*
 * Shows three chart lists (songs, artists and concerts) as pages of a ViewPager with a title
 * strip, built in code and added to the main_content view. From a Runnable posted to the pager,
 * three AsyncTasks each fetch one chart through the shared Drabedex client on a background thread.
 * Back on the UI thread, each task hands its result to the matching fragment field or toasts the
 * failure. Those fragment fields are shared state: the pager adapter creates them in getItem and
 * overwrites them in instantiateItem, and the tasks read them. The options menu either closes the
 * activity or opens CommentWriteActivity in chart mode.
 */
package com.drabedex.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.app.DrabedexFragmentActivity;
import com.drabedex.fragment.ArtistChartFragment;
import com.drabedex.fragment.ConcertChartFragment;
import com.drabedex.fragment.SongChartFragment;
import com.drabedex.fragment.TemplateFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;

public class MainTabChartActivity extends DrabedexFragmentActivity {

	private ActionBar actionBar;
	
	/**
	 * Page titles; the array length also sets the page count in getCount and the offscreen page
	 * limit.
	 */
	private static final String[] CONTENT = new String[] { "Songs", "Artists", "Concerts" };
	
    /**
     * Each flag becomes true once the matching chart task's onPostExecute has run, whether the
     * fetch succeeded or failed; nothing here sets them back to false.
     */
    public boolean songChartAsyncCheck = false;
    public boolean artistChartAsyncCheck = false;
    public boolean concertChartAsyncCheck = false;
	
	/**
	 * Written by ChartPagerAdapter and read by the chart tasks; each stays null until the adapter
	 * has produced that page.
	 */
	SongChartFragment songChart;
	ArtistChartFragment artistChart;
	ConcertChartFragment concertChart;
	
	Drabedex drabedex = new Drabedex("api.example");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		initActionBar();
		initUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		// setDisplayOptions replaces every display flag at once; HOME_AS_UP makes the home icon
		// deliver android.R.id.home to onOptionsItemSelected, where it finishes the activity.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.whatshot);
		actionBar.removeAllTabs();
	}

	private void initUi() {
		ViewPager pager = new ViewPager(this);
		// A fragment pager adapter places its fragments into the pager by this id, so a ViewPager
		// made in code needs one before setAdapter.
		pager.setId(R.id.chart_pager);
		ViewPager.LayoutParams top = new ViewPager.LayoutParams();
		top.height = ViewPager.LayoutParams.WRAP_CONTENT;
		top.gravity = Gravity.TOP;
		// The strip takes its labels from getPageTitle and sits above the pages because of the TOP
		// gravity.
		pager.addView(new PagerTitleStrip(this), top);
		// All three pages are kept, as each chart task fills its own fragment.
		pager.setOffscreenPageLimit(CONTENT.length - 1);
		pager.setAdapter(new ChartPagerAdapter(getSupportFragmentManager()));
		((ViewGroup) findViewById(R.id.main_content)).addView(pager);
		// Run once the pager has made its pages, after the loads those fragments start themselves.
		pager.post(new Runnable() {
			@Override
			public void run() {
				// Each task fetches in doInBackground off the UI thread and touches views only in
				// onPostExecute, which runs on the UI thread.
				new ChartSongTask().execute();
				new ChartArtistTask().execute();
				new ChartConcertTask().execute();
			}
		});
	}
	
    /**
     * Loads the song chart; a thrown exception is kept in mException and the result stays null.
     */
    private class ChartSongTask extends AsyncTask<Void, Void, Group<Song>> {

		private static final String TAG = "ChartSongTask";
    	private static final boolean DEBUG = false;
    	
    	private Exception mException;
		
    	@Override
		protected void onPreExecute() {
		}
    	
		@Override
		protected Group<Song> doInBackground(Void... params) {
			
			// Null is the failure signal read by onPostExecute; if chartSong returns null without
			// throwing, the toast receives a null exception.
			Group<Song> songs = null;
			try {
				songs = drabedex.chartSong();
			} catch(Exception e) {
				mException = e;
			}
			return songs;
		}

		@Override
		protected void onPostExecute(Group<Song> songs) {			
			if (songs != null) {
				// songChart must already exist here; it is set by
				// ChartPagerAdapter.instantiateItem(0).
				songChart.populateAdapter(songs);
			} else {
				NotificationsUtil.ToastReasonForFailure(MainTabChartActivity.this, mException);
			}
			// Set after either branch, so the flag marks completion rather than success.
			songChartAsyncCheck = true;
		}

		@Override
		protected void onCancelled() {
		}
    }
    
    /**
     * Same flow as ChartSongTask, for the artist chart; artistChart is assigned in
     * ChartPagerAdapter.instantiateItem(1).
     */
    private class ChartArtistTask extends AsyncTask<Void, Void, Group<Artist>> {

		private static final String TAG = "ChartSongTask";
    	private static final boolean DEBUG = false;
    	
    	private Exception mException;
		
    	@Override
		protected void onPreExecute() {
		}
    	
		@Override
		protected Group<Artist> doInBackground(Void... params) {
			
			Group<Artist> artists = null;
			try {
				artists = drabedex.chartArtist();
			} catch(Exception e) {
				mException = e;
			}
			return artists;
		}

		@Override
		protected void onPostExecute(Group<Artist> artists) {			
			if (artists != null) {
				artistChart.populateAdapter(artists);
			} else {
				NotificationsUtil.ToastReasonForFailure(MainTabChartActivity.this, mException);
			}
			artistChartAsyncCheck = true;
		}

		@Override
		protected void onCancelled() {
		}
    }
    
    /**
     * Same flow as ChartSongTask, filled from chartFriendConcert; concertChart is assigned in
     * ChartPagerAdapter.instantiateItem(2).
     */
    private class ChartConcertTask extends AsyncTask<Void, Void, Group<Concert>> {

		private static final String TAG = "ChartConcertTask";
    	private static final boolean DEBUG = false;
    	
    	private Exception mException;
		
    	@Override
		protected void onPreExecute() {
		}
    	
		@Override
		protected Group<Concert> doInBackground(Void... params) {
			
			Group<Concert> concerts = null;
			try {
				concerts = drabedex.chartFriendConcert();
			} catch(Exception e) {
				mException = e;
			}
			return concerts;
		}

		@Override
		protected void onPostExecute(Group<Concert> concerts) {			
			if (concerts != null) {
				concertChart.populateAdapter(concerts);
			} else {
				NotificationsUtil.ToastReasonForFailure(MainTabChartActivity.this, mException);
			}
			concertChartAsyncCheck = true;
		}

		@Override
		protected void onCancelled() {
		}
    }

	/**
	 * FragmentStatePagerAdapter saves a page's state and removes its fragment when the page leaves
	 * the offscreen range; the limit set in initUi keeps all three pages in range.
	 */
	class ChartPagerAdapter extends FragmentStatePagerAdapter {
		public ChartPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Reuses the fragment already held in the field and creates one only on first request;
			// positions outside 0 to 2 get a TemplateFragment, though getCount never reports more
			// than three pages.
			Fragment f = null;
			switch (position) {
			case 0:
				if(songChart == null){
					songChart = new SongChartFragment();
				}
				f = (SherlockListFragment) songChart;
				break;
			case 1:
				if(artistChart == null){
					artistChart = new ArtistChartFragment();
				}
				f = (SherlockListFragment) artistChart;
				break;
			case 2:
				if(concertChart == null){
					concertChart = new ConcertChartFragment();
				}
				f = (SherlockListFragment) concertChart;
				break;
			default:
	        	f = (TemplateFragment) new TemplateFragment();
			}
            return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns either a fragment the FragmentManager already holds, such as
			// one restored after the activity was recreated, or a new one from getItem. Storing it
			// keeps each field pointing at the fragment actually shown, which is the one the tasks
			// then populate.
			Object o = super.instantiateItem(container, position);
			switch (position) {
			case 0:
				songChart = (SongChartFragment) o;
				break;
			case 1:
				artistChart = (ArtistChartFragment) o;
				break;
			case 2:
				concertChart = (ConcertChartFragment) o;
				break;
			}
			return o;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array: positions 0 to 2 map to themselves, and
			// a position of 3 would wrap to "Songs".
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.artist_options_menu, menu);
    	return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Holds the return value: true for the two items handled here, otherwise whatever the
		// superclass reports.
		boolean showMenu = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				break;
			}
			// Shares the user's chart on the user's page.
			case R.id.action_post: {
				Intent intent = new Intent(this, CommentWriteActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				// The mode and the localised title go to the comment screen as extras.
				intent.putExtra("com.drabedex.MODE", "chart");
				intent.putExtra("com.drabedex.TITLE", getString(R.string.whatshot));
				startActivity(intent);
				// Called straight after startActivity so the new screen slides up while this one
				// holds in place.
				overridePendingTransition(R.anim.slide_up, R.anim.hold);
				break;
			}
			default: {
				showMenu = super.onOptionsItemSelected(item);
			}
		}
		return showMenu;
	}
}
