/*
 * Lists the friends who are top listeners of a song. On each resume it starts
 * FriendTopListenersTask while no listeners are held, and it re-installs the row click listener.
 * The task fetches through songFriendTopListener and passes a non-null result to populateAdapter.
 * That method shows the users in a UserListAdapter, or clears the adapter for an empty result.
 * Tapping a row opens UserActivity with the user's id and nickname, and a failed fetch shows a
 * toast with the reason.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

/**
 * Fragment listing the song's top listeners among friends.
 */
public class SongFriendsFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.tuneshare.example");

	SeparatedListAdapter sepAdapter;

	private long song_id;
	/**
	 * Null until a non-empty result arrives; onResume fetches while it is null.
	 */
	private Group<User> users;

	public static final int NORMAL = 1;

	/**
	 * Public constructor required by the framework
	 */
	public SongFriendsFragment() {
	}

	/*
	 * Creates the fragment for the song with the given id.
	 */
	public SongFriendsFragment(long id) {
		// The id is stored in the arguments bundle so it survives the framework re-creating the
		// fragment.
		this.song_id = id;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads the id back so instances re-created through the no-argument constructor still know
		// their song.
		song_id = getArguments().getLong("song_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate our UI from its XML layout description.
		View view = inflater.inflate(R.layout.fragment_artist_with_friends,
				null);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-empty load is kept, so later resumes don't fetch again. An empty result leaves
		// users null and is fetched again.
		if (users == null) {
			new FriendTopListenersTask().execute(song_id);
		}
		// Runs on every resume, after onCreateView, so the list view already exists when the
		// listener is set.
		getListView().setOnItemClickListener(listItemListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();

	}

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// Each tapped row's item is treated as a User, and its id and nickname are passed to
			// the profile screen.
			User user = (User) ((Adapter) parent.getAdapter())
					.getItem(position);

			Intent intent = new Intent(getActivity(), UserActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("com.drabedex.USER_ID", user.id);
			intent.putExtra("com.drabedex.USER_NAME", user.nickname);

			startActivity(intent);

		}

	};

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	public void populateAdapter(Group<User> topListeners) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		// A null or empty result clears the list, and users stays null so the next resume retries.
		if (topListeners != null && topListeners.size() != 0) {
			this.users = topListeners;

			for (User user : users) {
				if (user.bestfan == true) {
					break;
				}
			}
			final UserListAdapter userAdapter = new UserListAdapter(
					getActivity(), 1);
			userAdapter.setGroup(users);
			setListAdapter(userAdapter);
		} else {
			setListAdapter(null);
		}
	}

	private class FriendTopListenersTask extends
			AsyncTask<Long, Void, Group<User>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "FriendTopListenersTask";
		private Exception mException;

		public FriendTopListenersTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Group<User> doInBackground(Long... params) {
			// Stays null when the call throws; onPostExecute then shows a toast using the
			// exception kept in mException.
			Group<User> topListeners = null;
			try {
				topListeners = drabedex.songFriendTopListener(params[0]);
			} catch (Exception ex) {
				mException = ex;
			}
			return topListeners;
		}

		@Override
		protected void onPostExecute(Group<User> topListeners) {
			if (topListeners != null) {
				populateAdapter(topListeners);
			} else {
				// A failure that arrives after the fragment lost its activity or view is ignored,
				// and no toast is shown.
				if (getActivity() == null || getView() == null) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						mException);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
