/*
 * Fetches the top listeners of one artist on a background task and shows them in a list. The
 * artist id travels through the fragment arguments, is read back in onAttach, and is passed to
 * TopListenersTask from onResume. The task's result comes back on the main thread to
 * populateAdapter, which stores it in users so that later resumes do not fetch again.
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
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

/**
 * Lists the top listeners of one artist from drabedex.artistTopListener. Tapping a row opens
 * UserActivity with that user's id and nickname.
 */
public class ArtistTopListenerFragment extends DrabedexListFragment {
	public static final int NORMAL = 1;
	SeparatedListAdapter sepAdapter;
	/**
	 * Each fragment instance builds its own API client, and TopListenersTask calls it off the main
	 * thread.
	 */
	Drabedex drabedex = new Drabedex("api.service.example");
	/**
	 * Kept equal to the "artist_id" argument so the value survives when the framework recreates
	 * the fragment through the empty constructor.
	 */
	private long artist_id;
	/**
	 * Stays null until a non-empty result arrives, and onResume uses that null to decide whether
	 * to start a fetch.
	 */
	private Group<User> users;

	/**
	 * Public constructor required by the framework
	 */
	public ArtistTopListenerFragment() {
	}

	/**
	 * Writes the id into the arguments Bundle as well as the field, because after recreation only
	 * the arguments come back.
	 */
	public ArtistTopListenerFragment(long artist_id) {
		this.artist_id = artist_id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires arguments set by the one-argument constructor, since getArguments() returns
		// null when none were set.
		artist_id = getArguments().getLong("artist_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_with_friends,
				null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches only while nothing is loaded; a null or empty result leaves users null, so the
		// next resume requests again.
		if (users == null)
			new TopListenersTask().execute(artist_id);
		getListView().setOnItemClickListener(listItemListener);
		
	}

	@SuppressWarnings("unchecked")
	public void populateAdapter(Group<User> obj) {
		// The task can finish after the fragment is detached or its view destroyed; the result is
		// then dropped and users stays null.
		if (getActivity() == null || getView() == null)
			return;

		// A null or empty group removes any adapter and leaves users null.
		if (obj == null || obj.size() == 0) {
			setListAdapter(null);
			return;
		}
		users=obj;
		for (User user : users) {
			boolean bestfan = user.bestfan;

		}
		UserListAdapter userAdapter = new UserListAdapter(getActivity(),
				NORMAL);
		userAdapter.setGroup(users);
		setListAdapter(userAdapter);
	}

	private class TopListenersTask extends AsyncTask<Long, Void, Group<User>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "TopListenersTask";

		private Exception mException;

		protected void onPreExecute() {
		}

		/**
		 * Any exception is caught and null is returned, so a failure reaches onPostExecute as
		 * null.
		 */
		protected Group<User> doInBackground(Long... id) {
			try {
				return drabedex.artistTopListener(id[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

	
		protected void onPostExecute(Group<User> topListeners) {
			// A null result is ignored and nothing is shown to the user.
			if (topListeners != null) {
				populateAdapter(topListeners);
			}

		}

		protected void onCancelled() {

		}
	}

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter item at the tapped position is cast to User, and its id and nickname
			// become the extras for UserActivity.
			User user = (User) parent.getAdapter().getItem(position);
			Intent myIntent = new Intent(getActivity(), UserActivity.class);
			myIntent.setAction(Intent.ACTION_VIEW);
			myIntent.putExtra("com.drabedex.USER_ID", user.id);
			myIntent.putExtra("com.drabedex.USER_NAME", user.nickname);
			startActivity(myIntent);
		}
	};
}
