/*
 * Lists the songs returned by a similarity lookup for one user. The user id is taken from the
 * argument bundle in onAttach and then replaced in onActivityCreated by the host
 * UserSimilarityActivity's user_id. Every onResume starts UserSimilarityTask, which loads a User
 * from the Drabedex client in the background. That user's sSongs group fills a SongListAdapter,
 * and tapping a song opens SongActivity. When the lookup yields no User, the stored exception is
 * toasted and the host activity finishes.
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
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.activity.UserSimilarityActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.SongListAdapter;

public class UserSimilaritySongFragment extends DrabedexListFragment {
	SongListAdapter songAdapter;
	private long user_id;
	Drabedex drabedex = new Drabedex("api.musicservice.example");
	SeparatedListAdapter sepAdapter;
	public static final int NORMAL = 1;

	public UserSimilaritySongFragment() {
	}

	/**
	 * Also writes the id to the argument bundle, where onAttach reads it back after recreation.
	 */
	public UserSimilaritySongFragment(long id) {
		this.user_id = id;
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		user_id = getArguments().getLong("user_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_with_friends, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host's id wins over the argument value read in onAttach; the host must be a
		// UserSimilarityActivity.
		user_id = ((UserSimilarityActivity) activity).user_id;
		initEmptyLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new lookup runs on each resume. Before the first result, songAdapter is null, so
		// clicks use listItemListener, which treats items as User.
		new UserSimilarityTask().execute(user_id);
		if (songAdapter == null) {
			getListView().setOnItemClickListener(listItemListener);
		}
	}

	public void populateAdapter(Group<Song> result) {
		if (getActivity() == null || getView() == null) {
			return;
		}

		// An empty group gets the no-results view, but the song adapter is still built and set
		// below.
		if (result.size() == 0) {
			setEmptyView(R.string.no_results);
		}

		// Create the adapter and set it
		songAdapter = new SongListAdapter(getActivity(), 5);
		songAdapter.setGroup(result);
		setListAdapter(songAdapter);

		// Supersedes the user listener from onResume; a clicked song's id and title go to
		// SongActivity.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Song song = (Song) ((Adapter) parent.getAdapter()).getItem(position);
				Intent intentSong = new Intent(getActivity(), SongActivity.class);
				intentSong.putExtra("com.drabedex.SONG_ID", song.id);
				intentSong.putExtra("com.drabedex.SONG_TITLE", song.title);
				UserSimilaritySongFragment.this.startActivity(intentSong);

			}
		});
	}

	/**
	 * Treats each clicked item as a User and opens UserActivity with its id and nickname.
	 */
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int pos, long id) {
			User user = (User) ((Adapter) listView.getAdapter()).getItem(pos);
			Intent intentSong = new Intent(getActivity(), UserActivity.class);
			intentSong.setAction(Intent.ACTION_VIEW);
			intentSong.putExtra("com.drabedex.USER_ID", user.id);
			intentSong.putExtra("com.drabedex.USER_NAME", user.nickname);
			UserSimilaritySongFragment.this.startActivity(intentSong);
		}
	};

	private class UserSimilarityTask extends AsyncTask<Long, Void, User> {
		private static final boolean DEBUG = false;
		private static final String TAG = "UserSimilarityTask";

		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected User doInBackground(Long... params) {
			User user = null;

			try {
				user = drabedex.userSimilarity(params[0]);

			} catch (Exception e) {
				mException = e;
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {

			// Only the sSongs group of the returned user is shown here.
			if (user != null) {
				populateAdapter(user.sSongs);
			} else {
				// Once the fragment has lost its activity or view, the failure is neither toasted
				// nor does it finish the host.
				if (getActivity() == null || getView() == null) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}

		}

		@Override
		protected void onCancelled() {
			// Cancelling the lookup finishes the host activity.
			getActivity().finish();
		}
	}
}
