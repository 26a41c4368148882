/*
 * Shows the user's friends in a pull-to-refresh list, grouped by how long ago each one last
 * listened. FriendsActivityTask fetches every friend at once into mTotalUsers. loadMore then
 * reveals them LIST_LIMIT at a time by appending the next slice to tempUsers and calling
 * populateAdapter. populateAdapter sorts the shown users into time sections, adds a favourites
 * section from favFriendsDB and sets the list adapter. refresh resets the counters and both user
 * groups before starting a new fetch, and scrolling to the end calls loadMore again while
 * mTotalCount is greater than mCurrentCount.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.favFriendsDB;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserNowListenListAdapter;
import com.drabedex.widget.view.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.Date;

public class MainFriendsFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.service.example");

	/**
	 * Users revealed so far; it grows by one slice on each loadMore call.
	 */
	private Group<User> tempUsers;

	/**
	 * Entries whose id matches the signed-in user's id, collected by setUserGroup and read by
	 * isEmpty.
	 */
	private Group<User> mMe = null;

	/**
	 * Every friend returned by the last fetch. Favourites are looked up across this whole group,
	 * not only across the shown slice.
	 */
	private Group<User> mTotalUsers;

	SeparatedListAdapter sep_adapter;

	private UserNowListenListAdapter user_adapter_now;

	private UserNowListenListAdapter user_adapter_fav;
	
	private UserNowListenListAdapter user_adapter_today;

	private UserNowListenListAdapter user_adapter_yesterday;
	
	private UserNowListenListAdapter user_adapter_recent;

	private UserNowListenListAdapter user_adapter_old;
	
	private UserNowListenListAdapter user_adapter_me;

	private Handler processHandler;

	/**
	 * Number of users meant to be shown. It is 0 after refresh, rises by LIST_LIMIT on each
	 * loadMore call, and can pass mTotalCount on the last page.
	 */
	private int mCurrentCount = 0;

	/**
	 * Size of mTotalUsers, set when a fetch succeeds.
	 */
	private int mTotalCount;

	private boolean loading;

	/**
	 * last_index and pixel_difference hold the row and top offset saved before a page is added, so
	 * that populateAdapter can restore the scroll position.
	 */
	private int last_index = 0;

	private int pixel_difference;

	private User mUser;

	public static final int NOW_PLAYING_COMMENT_POST_REQUEST_CODE = 100;

	/**
	 * The page size for loadMore, and also the row count a list must exceed before scrolling to
	 * its end loads more.
	 */
	private static final int LIST_LIMIT = 40;

	private favFriendsDB favDB;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	boolean pauseOnScroll = true;

	boolean pauseOnFling = true;

	PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,pauseOnScroll, pauseOnFling);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoading();

		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);

		// The section adapter is created once here and reused by every populateAdapter call. favDB
		// is also created here because populateAdapter reads it.
		sep_adapter = new SeparatedListAdapter(getActivity(),tf_bold);

		favDB = new favFriendsDB(getActivity());

		initUi();

		refresh();

		// This call must follow initUi, because it uses the list view that initUi looks up.
		setFriendsListListenerSimple();

	}
	
	
    @Override
    public void onResume() {
		super.onResume();

	}

	/**
	 * Refresh can start from above class or by pull to refresh mechanism too
	 */
	@Override
	public void refresh() {
		// Both groups are replaced with new empty ones, so the revealed slices start over when the
		// fetch completes.
		synchronized (this) {
			mTotalUsers = new Group<User>();
			tempUsers = new Group<User>();
			last_index = 0;
			pixel_difference = 0;
			mCurrentCount = 0;
			new FriendsActivityTask().execute();
		}
	}

	@Override
	public boolean isEmpty() {
		// The list counts as empty only when no friends came back and mMe was never built. After
		// any successful fetch mMe is a non-null group, even if it holds nothing.
		return (mTotalCount == 0) && (mMe == null);
	}

	private void setHandler() {
		// Each message delivered to this handler adds the next slice through loadMore.
		processHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				loadMore();
			}
		};
	}

	/**
	 * Initiate UI Items
	 */
	public void initUi() {
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});
	}

	public void populateAdapter(final Group<User> user_group, boolean refreshusers) {
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}
		
		actualListView.setOnScrollListener(listener);

		MergeAdapter mergeAdapter = new MergeAdapter();
		
		Group<User> me_group = new Group<User>();
		
		Group<User> now_group = new Group<User>();
		Group<User> recent_group = new Group<User>();
		Group<User> today_group = new Group<User>();
		Group<User> yesterday_group = new Group<User>();
		Group<User> old_group = new Group<User>();
		
		// A single clock reading is taken here, so every user in this pass is bucketed against the
		// same instant.
		long milliseconds_now = new Date().getTime();
		
		long range_30mins = 1800000; //(30m*60s*1000ms) (range_30mins_2hours)
		long range_2hours = 7200000; //(3600 x 2 hours) (range_2hours_24hours)
		long range_24hours = 86400000; //(3600 x 24 hours) (range_24hours_48hours)
		long range_48hours = 172800000; //(3600 x 48 hours) (range_beyond48hours)
		
		
		for (final User user : user_group) {
			long milliseconds_listen = milliseconds_now - user.date.getTime();
		
			// the own user is left out of the time sections
			if(user.id != Preferences.getUserId()) {		
				// Users are bucketed by age using half-open ranges: under 30 minutes is now, under
				// 2 hours recent, under 24 hours today, under 48 hours yesterday, and anything
				// older is old. For example, 45 minutes is 2,700,000 ms, which is not under
				// 1,800,000 but is under 7,200,000, so that user lands in recent.
				if(milliseconds_listen< range_30mins)
					now_group.add(user);
				else if (milliseconds_listen < range_2hours)
					recent_group.add(user);
				else if(milliseconds_listen < range_24hours)
					today_group.add(user);
				else if(milliseconds_listen < range_48hours)
					yesterday_group.add(user);
				else
					old_group.add(user);
			}	
		}
		
		// favDB picks favourites from mTotalUsers rather than from the shown slice.
		Group<User> favfriends = favDB.getItems(mTotalUsers);
		
		// Sections are added in this order: favourites, now, recent, today, yesterday, old. A
		// group with no users gets no section.
		if(favfriends.isEmpty() == false) {
			user_adapter_fav = new UserNowListenListAdapter(getActivity());	
			user_adapter_fav.setGroup(favfriends);
			
			sep_adapter.addSection(getResources().getString(R.string.friendtab_fav), user_adapter_fav);
		}
		
		if(now_group.isEmpty() == false) {
			user_adapter_now = new UserNowListenListAdapter(getActivity());	
			user_adapter_now.setGroup(now_group);		
			sep_adapter.addSection(getResources().getString(R.string.friendtab_now), user_adapter_now);
		}
		
		if(recent_group.isEmpty() == false) {
			user_adapter_recent = new UserNowListenListAdapter(getActivity());	
			user_adapter_recent.setGroup(recent_group);		
			sep_adapter.addSection(getResources().getString(R.string.friendtab_recent), user_adapter_recent);		
		}
	
		if(today_group.isEmpty() == false) {
			user_adapter_today = new UserNowListenListAdapter(getActivity());	
			user_adapter_today.setGroup(today_group);		
			sep_adapter.addSection(getResources().getString(R.string.friendtab_today), user_adapter_today);
		}
			
		if(yesterday_group.isEmpty() == false) {
			user_adapter_yesterday = new UserNowListenListAdapter(getActivity());	
			user_adapter_yesterday.setGroup(yesterday_group);		
			sep_adapter.addSection(getResources().getString(R.string.friendtab_yesterday), user_adapter_yesterday);
		}
		
		if(old_group.isEmpty() == false) {
			user_adapter_old = new UserNowListenListAdapter(getActivity());	
			user_adapter_old.setGroup(old_group);		
			sep_adapter.addSection(getResources().getString(R.string.friendtab_old), user_adapter_old);		
		}
			
		mergeAdapter.addAdapter(sep_adapter);
								
		// When no section has rows, an add-friends view is shown below the section adapter, with a
		// button that opens AddFriendsActivity.
		if(sep_adapter.isEmpty()) {

			final RelativeLayout emptyLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.list_empty_addbutton, null);
			Button addButton = (Button)emptyLayout.findViewById(R.id.addfriend_button);
			addButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
		            startActivity(intent);	
				}
			});
			
			mergeAdapter.addView(emptyLayout);
		}

		// More users exist than are shown, so a loading row, a spacer and a paging scroll listener
		// are added. Otherwise the plain image-pause listener set above stays in place.
		if (mTotalCount > mCurrentCount) {
			final LoadMoreView mLoadMoreView = new LoadMoreView(activity);
			mLoadMoreView.setloading();
			mergeAdapter.addView(mLoadMoreView);
		
			final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
			mergeAdapter.addView(footerView);
		
			
			actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView v, int s) {									
					listener.onScrollStateChanged(v, s);
				}
				public void onScroll(AbsListView v, int first, int vis, int ttl) {
					listener.onScroll(v, first, vis, ttl);
					// Loads more only when the last row is visible and the list holds more than
					// LIST_LIMIT rows. loading stops repeat calls until loadMore or
					// populateAdapter clears it. Unlike the fetch, loadMore runs immediately on
					// the UI thread.
					if (first + vis == ttl && ttl > LIST_LIMIT && !loading) {
						loading = true;					
						last_index = first + 1;
						
						View topView = actualListView.getChildAt(1);
						pixel_difference = (topView == null) ? 0 : topView.getTop();						
						loadMore();
						
					}
				}
			});
		}

		setListAdapter(mergeAdapter);
		if (user_group.size() > 100) {
			getListView().setFastScrollEnabled(true);
		}
		// The saved row and offset put the list back where it was before the adapter was replaced.
		// After refresh both are 0.
		getListView().setSelection(last_index);
		actualListView.setSelection(last_index);
		
		if (last_index != 0) {
			actualListView.setSelectionFromTop(last_index, pixel_difference);
		}
		actualListView.setSelectionFromTop(last_index, pixel_difference);
		loading = false;
	}

	private void setFriendsListListenerSimple() {
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's adapter item is cast to User, and its id and nickname are
				// passed to UserActivity as extras.
				mUser = (User) parent.getAdapter().getItem(position);

				final Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("com.drabedex.USER_ID", mUser.id);
				intent.putExtra("com.drabedex.USER_NAME", mUser.nickname);

				MainFriendsFragment.this.startActivity(intent);

			}
		});
	}

	private void setUserGroup(Group<User> users) {
		// mMe is rebuilt on each call and collects every entry whose id equals the signed-in
		// user's id.
		mMe = new Group<User>();

		for (final User user : users) {
			if (user.id == Preferences.getUserId())
				mMe.add(user);
		}

	}

	private void loadMore() {
		// A worked example with 100 users: successive calls raise mCurrentCount to 40, 80 and then
		// 120. The first two calls append slices 0 to 40 and 40 to 80. At 120 the count passes
		// mTotalCount, so tempUsers becomes the whole list, and populateAdapter, finding 100 not
		// greater than 120, adds no paging row.
		mCurrentCount = mCurrentCount + LIST_LIMIT;

		if (mTotalCount < mCurrentCount) {
			tempUsers = mTotalUsers;
			
		} else {

			// This branch is reached only when mCurrentCount is not above mTotalCount. If no users
			// are held, the step is undone and loading is cleared; otherwise the slice ending at
			// mCurrentCount is appended.
			if (mTotalUsers.size() == 0) {
				mCurrentCount -= LIST_LIMIT;
				loading = false;
				return;
			}
			tempUsers.addAll(mTotalUsers.subList(mCurrentCount - LIST_LIMIT, mCurrentCount));
		}

		populateAdapter(tempUsers, false);
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private class FriendsActivityTask extends AsyncTask<Void, Void, Group<User>> {

		private Exception mException;
		private static final String TAG = "FriendsActivityTask";
		private static final boolean DEBUG = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Group<User> doInBackground(Void... params) {
			Group<User> users = null;
			try {
				// Any exception is kept for onPostExecute and the result stays null, which signals
				// failure.
				users = drabedex.friend();
			} catch (Exception e) {

				mException = e;
			}
			return users;
		}

		@Override
		protected void onPostExecute(Group<User> result) {
			if (result != null) {
				// A successful fetch stores every friend, records the total, picks out the
				// signed-in user's entries and shows the first LIST_LIMIT users through loadMore.
				mTotalUsers = result;
				mTotalCount = mTotalUsers.size();

				setUserGroup(mTotalUsers);
				loadMore();
				
			} else {
				// When the fragment is detached, the failure is dropped without touching any views
				// or the refresh indicator.
				if ((getActivity() == null) || (getView() == null)) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				setEmptyView();
			}
			mPullRefreshListView.onRefreshComplete();
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
		}
	}
}
