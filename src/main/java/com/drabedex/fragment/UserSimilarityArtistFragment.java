/*
 * Lists the artists returned by a similarity lookup for one user. The user id comes from the
 * argument bundle in onAttach, then onActivityCreated overwrites it with the host
 * UserSimilarityActivity's user_id. Each onResume starts UserSimilarityTask, which fetches a User
 * from the Drabedex client in the background. That user's sArtists group fills an
 * ArtistListAdapter, and tapping an artist opens ArtistActivity. A null User toasts the stored
 * exception and finishes the host activity.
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
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.activity.UserSimilarityActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ArtistListAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;

public class UserSimilarityArtistFragment extends DrabedexListFragment {
	ArtistListAdapter artistAdapter;
	private long user_id;
	Drabedex drabedex = new Drabedex("api.musicservice.example");
	SeparatedListAdapter sepAdapter;
	public static final int NORMAL = 1;

	public UserSimilarityArtistFragment() {
	}

	/**
	 * Stores the id in the argument bundle so onAttach can read it back after recreation.
	 */
	public UserSimilarityArtistFragment(long id) {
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

		// The host activity's id takes precedence over the argument value read in onAttach; the
		// host must be a UserSimilarityActivity.
		user_id = ((UserSimilarityActivity) activity).user_id;
		initEmptyLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts a new lookup on every resume. While artistAdapter is still null, clicks go to
		// listItemListener, which treats items as User; populateAdapter later replaces that
		// listener with the artist one.
		new UserSimilarityTask().execute(user_id);
		if (artistAdapter == null) {
			getListView().setOnItemClickListener(listItemListener);
		}
	}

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

			// Success is a non-null User. A failure that arrives after the fragment has lost its
			// activity or view is dropped without a toast.
			if (user != null) {
				populateAdapter(user.sArtists);
			} else {
				if (getActivity() == null || getView() == null) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}

		}

		@Override
		protected void onCancelled() {
			// A cancelled lookup finishes the host activity.
			getActivity().finish();
		}
	}

	public void populateAdapter(Group<Artist> result) {
		if (getActivity() == null || getView() == null) {
			return;
		}

		// An empty group sets the no-results view, and the adapter below is still created and set.
		if (result.size() == 0) {
			setEmptyView(R.string.no_results);
		}

		// Create the adapter and set it
		artistAdapter = new ArtistListAdapter(getActivity(), 4);
		artistAdapter.setGroup(result);
		setListAdapter(artistAdapter);

		// Replaces the user listener set in onResume; each click passes the artist's id and name
		// to ArtistActivity.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Artist artist = (Artist) ((Adapter) parent.getAdapter()).getItem(position);
				Intent intentArtist = new Intent(getActivity(), ArtistActivity.class);
				intentArtist.putExtra("com.drabedex.ARTIST_ID", artist.id);
				intentArtist.putExtra("com.drabedex.ARTIST_NAME", artist.name);
				UserSimilarityArtistFragment.this.startActivity(intentArtist);

			}
		});
	}

	/**
	 * Casts the clicked item to User and opens UserActivity with the user's id and nickname.
	 */
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int pos, long id) {
			User user = (User) ((Adapter) listView.getAdapter()).getItem(pos);
			Intent intentArtist = new Intent(getActivity(), UserActivity.class);
			intentArtist.setAction(Intent.ACTION_VIEW);
			intentArtist.putExtra("com.drabedex.USER_ID", user.id);
			intentArtist.putExtra("com.drabedex.USER_NAME", user.nickname);
			UserSimilarityArtistFragment.this.startActivity(intentArtist);
		}
	};

}
