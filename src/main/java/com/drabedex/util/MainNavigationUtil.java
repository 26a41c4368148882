/*
 * Swaps the fragment shown in R.id.main_content when an action-bar dropdown item is selected. The
 * outer class's three listener fields serve fixed top-level menus and share its fragmentManager
 * and fragmentTransaction. The nested static listeners each carry their own manager plus the id,
 * name and optional MenuItem of one user, song, artist or concert, and pass them into the
 * fragments they build. Every selection begins a new transaction, replaces the content with a
 * freshly built fragment under a string tag, sets the open transition and commits. Only the badge
 * listener puts its change on the back stack.
 */
package com.drabedex.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.R;
import com.drabedex.fragment.ArtistChartFragment;
import com.drabedex.fragment.ArtistConcertFragment;
import com.drabedex.fragment.ArtistFeedsFragment;
import com.drabedex.fragment.ArtistInfoFragment;
import com.drabedex.fragment.ConcertChartFragment;
import com.drabedex.fragment.ConcertFeedsFragment;
import com.drabedex.fragment.ConcertInfoFragment;
import com.drabedex.fragment.ConcertNearbyFragment;
import com.drabedex.fragment.MyAddressFragment;
import com.drabedex.fragment.MyFacebookFragment;
import com.drabedex.fragment.MyTwitterFragment;
import com.drabedex.fragment.SongChartFragment;
import com.drabedex.fragment.SongFeedsFragment;
import com.drabedex.fragment.SongInfoFragment;
import com.drabedex.fragment.UserBadgeGridFragment;
import com.drabedex.fragment.UserFeedsFragment;
import com.drabedex.fragment.UserFriendsFragment;
import com.drabedex.fragment.UserInfoFragment;
import com.drabedex.fragment.UserNearbyFragment;

import java.util.Formatter;
import java.util.Locale;

public class MainNavigationUtil {
	
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private static final Object[] sTimeArgs = new Object[5];
	
	/**
	 * Set only by the one-argument constructor. The anonymous listeners read it when an item is
	 * selected, not when they are created, so it does not matter that they are declared before the
	 * constructors.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Overwritten by every selection in any of the three anonymous listeners, so it only ever
	 * holds the most recent transaction.
	 */
	private FragmentTransaction fragmentTransaction;
	
	/**
	 * Positions 0, 1 and 2 select the address, Facebook and Twitter fragments in that order, so
	 * the dropdown's item order must match.
	 */
	public ActionBar.OnNavigationListener addFriendsNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				MyAddressFragment myAddress = new MyAddressFragment();
				// replace removes whatever is in main_content before adding the new fragment. The
				// change is not added to the back stack, so Back does not return to the previous
				// choice.
				fragmentTransaction.replace(R.id.main_content, myAddress, "MY_ADDRESS");
				break;
			case 1:
				MyFacebookFragment myFacebook = new MyFacebookFragment();
				fragmentTransaction.replace(R.id.main_content, myFacebook, "MY_FACEBOOK");
				break;
			case 2:
				MyTwitterFragment myTwitter = new MyTwitterFragment();
				fragmentTransaction.replace(R.id.main_content, myTwitter, "MY_TWITTER");
				break;
			}
			// A position outside the cases adds no operation, but the transition is still set and
			// the empty transaction is still committed.
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
	};
	
	/**
	 * Leaves fragmentManager null. The listener fields dereference it on selection, so an instance
	 * built this way must not be attached to them.
	 */
	public MainNavigationUtil() {
		
	}
	
	public MainNavigationUtil(FragmentManager fm) {
		fragmentManager = fm;
	}
	
	/**
	 * Positions 0, 1 and 2 show the song, artist and concert charts in that order.
	 */
	public ActionBar.OnNavigationListener  chartNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				SongChartFragment songChart = new SongChartFragment();
				fragmentTransaction.replace(R.id.main_content, songChart, "SONG_CHART");
				break;
			case 1:
				ArtistChartFragment artistchart = new ArtistChartFragment();
				fragmentTransaction.replace(R.id.main_content, artistchart, "ARTIST_CHART");
				break;
			case 2:
				ConcertChartFragment concertChart = new ConcertChartFragment();
				fragmentTransaction.replace(R.id.main_content, concertChart, "CONCERT_CHART");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();

			return true;
		}
	};
	
	/**
	 * Only two positions: nearby users at 0, nearby concerts at 1.
	 */
	public ActionBar.OnNavigationListener  nearbyNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				UserNearbyFragment userNearbyFragment = new UserNearbyFragment();
				fragmentTransaction.replace(R.id.main_content, userNearbyFragment, "USER_NEARBY");
				break;
			case 1:
				ConcertNearbyFragment concertNearbyFragment = new ConcertNearbyFragment();
				fragmentTransaction.replace(R.id.main_content, concertNearbyFragment, "CONCERT_NEARBY");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			
			return true;
		}
	};
	
	/**
	 * Holds one user's id and name so each position shows that user's info, feed or friends. It
	 * keeps its own transaction field, so instances share no state with the outer class.
	 */
	public static class UserNavigationListener implements ActionBar.OnNavigationListener {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		long user_id;
		String username;
		MenuItem menuItem;
		
		public UserNavigationListener(long id, String username, FragmentManager fm, MenuItem mI) {
			this.user_id = id;
			this.username = username;
			this.fragmentManager = fm;
			this.menuItem = mI;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				// The info fragment gets the same manager and menu item, so it can run its own
				// transactions and change the item.
				UserInfoFragment userInfo = new UserInfoFragment(this.user_id, this.username, this.fragmentManager, this.menuItem);
				fragmentTransaction.replace(R.id.main_content, userInfo, "USER_INFO");
				// The item is made visible only on the info position. Feed and friends leave it as
				// it was, and a null item is allowed.
				if (menuItem != null) {
					menuItem.setVisible(true);
				}
				break;
			case 1:
				UserFeedsFragment userFeeds = new UserFeedsFragment(this.user_id);
				fragmentTransaction.replace(R.id.main_content, userFeeds, "USER_FEED");
				break;
			case 2:
				UserFriendsFragment userFriends = new UserFriendsFragment(this.user_id);
				fragmentTransaction.replace(R.id.main_content, userFriends, "USER_FRIENDS");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
	}
	
	/**
	 * Same pattern for one song, with only info at 0 and feed at 1.
	 */
	public static class SongNavigationListener implements ActionBar.OnNavigationListener {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		long song_id;
		String song_title;
		MenuItem menuItem;
		
		public SongNavigationListener(long id, String title, FragmentManager fm, MenuItem mI) {
			this.song_id = id;
			this.song_title = title;
			this.fragmentManager = fm;
			this.menuItem = mI;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				SongInfoFragment songInfo = new SongInfoFragment(this.song_id, this.song_title, this.fragmentManager, this.menuItem);
				fragmentTransaction.replace(R.id.main_content, songInfo, "SONG_INFO");
				if (menuItem != null) {
					menuItem.setVisible(true);
				}
				break;
			case 1:
				SongFeedsFragment songFeed = new SongFeedsFragment(this.song_id);
				fragmentTransaction.replace(R.id.main_content, songFeed, "SONG_FEED");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
	}
	
	public static class UserBackStackListener implements ActionBar.OnNavigationListener {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		long user_id;
		String username;
		
		public UserBackStackListener(long id, String username, FragmentManager fm) {
			this.user_id = id;
			this.username = username;
			this.fragmentManager = fm;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				UserBadgeGridFragment userBadge = new UserBadgeGridFragment(this.user_id, this.username);
				fragmentTransaction.replace(R.id.main_content, userBadge, "USER_BADGE");
				// Unlike every other listener here, this replacement is pushed on an unnamed
				// back-stack entry. Pressing Back pops it and restores the fragment that was in
				// main_content before.
				fragmentTransaction.addToBackStack(null);
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
	}
	
	/**
	 * Artist info is at 0 and feed at 1. Unlike the user and song listeners, it never changes the
	 * menu item's visibility itself; it only passes the item to the info fragment.
	 */
	public static class ArtistNavigationListener implements ActionBar.OnNavigationListener {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		long artist_id;
		String artist_name;
		String mMode;
		MenuItem menuItem;
		
		public ArtistNavigationListener(long id, String name, FragmentManager fm, String mMode, MenuItem mI) {
			this.artist_id = id;
			this.artist_name = name;
			this.fragmentManager = fm;
			this.mMode = mMode;
			this.menuItem = mI;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				ArtistInfoFragment artistInfo = new ArtistInfoFragment(this.artist_id, this.artist_name, this.fragmentManager, this.menuItem);
				fragmentTransaction.replace(R.id.main_content, artistInfo, "ARTIST_INFO");
				break;
			case 1:
				ArtistFeedsFragment artistFeeds = new ArtistFeedsFragment(this.artist_id);
				fragmentTransaction.replace(R.id.main_content, artistFeeds, "ARTIST_FEED");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
		
		/**
		 * Shows the artist's concert fragment outside any dropdown position, in its own committed
		 * transaction, using the id and manager stored at construction.
		 */
		public void initConcertFragment() {
			fragmentTransaction = fragmentManager.beginTransaction();

			ArtistConcertFragment artistConcert = new ArtistConcertFragment(this.artist_id);
			fragmentTransaction.replace(R.id.main_content, artistConcert, "ARTIST_CONCERT");
			
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Concert info at 0 and feed at 1, passing the concert's id, name, manager and menu item the
	 * same way as the artist listener.
	 */
	public static class ConcertNavigationListener implements ActionBar.OnNavigationListener {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		long concert_id;
		String concert_name;
		MenuItem menuItem;
		
		public ConcertNavigationListener(long id, String name, FragmentManager fm, MenuItem mI) {
			this.concert_id = id;
			this.concert_name = name;
			this.fragmentManager = fm;
			this.menuItem = mI;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			fragmentTransaction = fragmentManager.beginTransaction();
			switch(itemPosition) {
			case 0:
				ConcertInfoFragment concertInfo = new ConcertInfoFragment(this.concert_id, this.concert_name, this.fragmentManager, this.menuItem);
				fragmentTransaction.replace(R.id.main_content, concertInfo, "CONCERT_INFO");
				break;
			case 1:
				ConcertFeedsFragment concertFeeds = new ConcertFeedsFragment(this.concert_id);
				fragmentTransaction.replace(R.id.main_content, concertFeeds, "CONCERT_FEED");
				break;
			}
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.commit();
			return true;
		}
	}
}
