/*
 * Shows a song's top listeners as a list. On resume, if no listeners have been loaded yet,
 * TopListenersTask fetches them by song id in the background, and its result goes to
 * populateAdapter. That method builds a merged adapter: a large header for the first listener
 * flagged as best fan, followed by every listener in a user list. Tapping a row whose item is a
 * User opens UserActivity with that user's id and nickname. A failed fetch shows a toast with the
 * reason, and an empty result shows the no-results empty view.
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
import android.widget.GridView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.BestFanSongGridAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.UserListAdapter;
import com.drabedex.widget.view.HeaderBestFanViewLarge;

/**
 * The song topfan fragment class.
 */
public class SongBestFanFragment extends DrabedexListFragment {
	/**
	 * Client the background task uses to fetch the listeners; each fragment instance creates its
	 * own.
	 */
	Drabedex drabedex = new Drabedex("api.tuneshare.example");

	private long song_id;
	private GridView mGridView;
	private BestFanSongGridAdapter mAdapter;

	private HeaderBestFanViewLarge mHeaderBFView;
	/**
	 * Stays null until a non-empty result arrives; onResume uses that null to decide whether to
	 * fetch. An empty result never sets it, so every later resume fetches again.
	 */
	private Group<User> users;
	public Artist mArtist;

	/**
	 * Public constructor required by the framework
	 */
	public SongBestFanFragment() {
	}

	/*
	 * Creates the fragment for the song with the given id.
	 */
	public SongBestFanFragment(long id) {
		// The id is also stored in the arguments bundle, which the framework keeps when it
		// re-creates the fragment through the no-argument constructor.
		this.song_id = id;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reading the id back here restores it for instances the framework re-created, whose
		// song_id field would otherwise be 0.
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
		// Fetches once per instance; after a non-empty load, later resumes reuse the list already
		// built.
		if (users == null) {
			new TopListenersTask().execute(song_id);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading image stays until populateAdapter installs the list or the empty view.
		setLoading();

	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	public void populateAdapter(Group<User> topListeners) {
		// The task can finish after the fragment lost its activity or view; building adapters then
		// would have no context, so the result is dropped.
		if (getActivity() == null || getView() == null) {
			return;
		}
		// Check if group is empty before continuing.
		if (topListeners.size() != 0) {
			this.users = topListeners;

			MergeAdapter adapter = new MergeAdapter();

			// Only the first user with bestfan set gets the header, because of the break. With two
			// flagged users, only the first is shown in the header, and both still appear in the
			// list below.
			for (User user : users) {
				if (user.bestfan == true) {
					mHeaderBFView = new HeaderBestFanViewLarge(getActivity());
					mHeaderBFView.setData(user);
					adapter.addView(mHeaderBFView);
					break;
				}
			}
			final UserListAdapter userAdapter = new UserListAdapter(
					getActivity(), 1);
			userAdapter.setGroup(users);
			adapter.addAdapter(userAdapter);
			setListAdapter(adapter);

			// Items are looked up through the merged adapter, so a row whose item is not a User
			// does nothing when tapped.
			getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(final AdapterView<?> parent,
								View view, int position, long id) {
							Object obj = ((Adapter) parent.getAdapter())
									.getItem(position);
							if (obj instanceof User) {
								Intent intent = new Intent(getActivity(),
										UserActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra("com.drabedex.USER_ID",
										((User) obj).id);
								intent.putExtra("com.drabedex.USER_NAME",
										((User) obj).nickname);
								startActivity(intent);
							}
						}
					});

		} else {
			setEmptyView(R.string.no_results);
		}
	}

	private class TopListenersTask extends AsyncTask<Long, Void, Group<User>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "TopListenersTask";
		private Exception mException;

		public TopListenersTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Group<User> doInBackground(Long... params) {
			// Stays null when the call throws, and onPostExecute treats null as failure, with
			// mException holding the cause.
			Group<User> topListeners = null;
			try {
				topListeners = drabedex.songTopListener(params[0]);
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
				// On failure a toast is shown only while the fragment is still attached and has a
				// view.
				if (getActivity() == null || getView() == null) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(activity, mException);
			}

		}

		@Override
		protected void onCancelled() {
		}
	}

}
