/*
 * Shows the songs a user has played in a pull-to-refresh list, split into sections by how long ago
 * each play happened. onResume finds the pull-to-refresh view, sets up a Refresher and the pull
 * listener, then calls refresh, which resets the list state and starts UserPlayTask for the id
 * restored from the arguments. populateAdapter sorts the task's songs into buckets against the
 * current time and adds one section for each bucket that has songs. After a result or a failure
 * toast, the pull indicator is told the refresh finished, and tapping a row opens the song screen.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.SongActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.SongListAdapter;

import java.util.Date;

public class UserTotalPlayFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.music-backend.example");
	/**
	 * Holds the latest song list, and populateAdapter replaces its songs on every load; the field
	 * is final, so the holder object itself is never swapped.
	 */
	public final SongChartFragment.StateHolder mStateHolder = new SongChartFragment.StateHolder();
	SeparatedListAdapter sepAdapter;
	private long user_id;
	private SongListAdapter songAdapter_recent;
	private SongListAdapter songAdapter_today;
	private SongListAdapter songAdapter_yesterday;
	private SongListAdapter songAdapter_old;

	public UserTotalPlayFragment() {
		super();
	}

	public UserTotalPlayFragment(long id) {
		user_id = id;
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The id is taken from the arguments on attach, so an instance the system rebuilds asks
		// for the same user.
		user_id = getArguments().getLong("user_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// set loading
		setLoading();
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so each return to the fragment rebuilds the refresher and
		// listener and issues a fresh request; getView is non-null here because onCreateView has
		// already returned the view.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);

		initUi();

		refresh();

		sepAdapter = new SeparatedListAdapter(getActivity(), R.layout.section_concert_list);

	}

	@Override
	public void refresh() {
		// Clears the pixel offset, the paging index and the cached comments before each request;
		// while comments is null, isEmpty reports true.
		pixel_difference = 0;
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		new UserPlayTask().execute(user_id);
	}

	@Override
	public boolean isEmpty() {
		return (mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty());
	}

	public void initUi() {
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);

		// A pull gesture goes through the same refresh as onResume, so both paths reset the state
		// in the same way.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
	}

	private class UserPlayTask extends AsyncTask<Long, Void, Group<Song>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "UserPlayTask";

		@Override
		protected void onPreExecute() {

		}

		private Exception mException;

		@Override
		protected Group<Song> doInBackground(Long... params) {
			Group<Song> result = null;
			try {
				result = drabedex.userListenedSong(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group<Song> songs) {
			// a null result means the request failed
			if (songs != null)
				populateAdapter(songs);
			else if (getActivity() == null || getView() == null)
				return;
			else
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);

			// The detached branch returns before this line, so the indicator is stopped only while
			// the fragment still has its activity and view.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
		}

	}

	public void populateAdapter(Group<Song> songs) {
		if (getActivity() == null || getView() == null)
			return;

		// check for empty
		if (songs.size() == 0)
			setEmptyView(R.string.no_current_play);

		mStateHolder.songs = songs;
		SeparatedListAdapter section_adapter = new SeparatedListAdapter(getActivity());

		Group<Song> recentGroup = new Group<Song>();
		Group<Song> todayGroup = new Group<Song>();
		Group<Song> yesterdayGroup = new Group<Song>();
		Group<Song> oldGroup = new Group<Song>();

		// bucket by age: under two hours, one day, two days, older
		long time_now = (new Date()).getTime();
		for (Song song : mStateHolder.songs) {
			// Each song.date must be non-null. A play three hours ago gives 10,800,000 ms, which
			// is past 7,200,000 but under 86,400,000, so it lands in the today bucket; a date
			// later than now gives a negative difference and counts as recent.
			long time_difference = time_now - song.date.getTime();
			if (time_difference < 7200000L) {
				recentGroup.add(song);
			} else if (time_difference < 86400000L) {
				todayGroup.add(song);
			} else if (time_difference < 172800000L) {
				yesterdayGroup.add(song);
			} else {
				oldGroup.add(song);
			}
		}

		// An empty bucket gets no section, so the headers shown depend on the data; with no songs
		// at all, the adapter ends up with no sections.
		if (!recentGroup.isEmpty()) {
			songAdapter_recent = new SongListAdapter(getActivity(), 4);
			songAdapter_recent.setGroup(recentGroup);
			section_adapter.addSection(getResources().getString(R.string.friendtab_recent), songAdapter_recent);
		}
		if (!todayGroup.isEmpty()) {
			songAdapter_today = new SongListAdapter(getActivity(), 4);
			songAdapter_today.setGroup(todayGroup);
			section_adapter.addSection(getResources().getString(R.string.friendtab_today), songAdapter_today);
		}
		if (!yesterdayGroup.isEmpty()) {
			songAdapter_yesterday = new SongListAdapter(getActivity(), 4);
			songAdapter_yesterday.setGroup(yesterdayGroup);
			section_adapter.addSection(getResources().getString(R.string.friendtab_yesterday), songAdapter_yesterday);
		}
		if (!oldGroup.isEmpty()) {
			songAdapter_old = new SongListAdapter(getActivity(), 4);
			songAdapter_old.setGroup(oldGroup);
			section_adapter.addSection(getResources().getString(R.string.friendtab_old), songAdapter_old);
		}

		// A new section adapter is built on each load and replaces the previous one whole, rather
		// than merging in the new plays.
		setListAdapter(section_adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Song song = (Song) parent.getAdapter().getItem(position);
				final Intent intent = new Intent(getActivity(), SongActivity.class);
				intent.putExtra("com.drabedex.SONG_ID", song.id);
				intent.putExtra("com.drabedex.SONG_TITLE", song.title);
				startActivity(intent);
			}
		});

	}

}
