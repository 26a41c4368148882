/*
 * Shows one user's top artists as a single titled section in a list, fetched from the backend off
 * the main thread. The user id travels in the fragment arguments and is read back in onAttach.
 * onActivityCreated shows the loading state, and onResume starts TopArtistsTask while no result
 * has been stored. The task hands a non-null result to populateAdapter, which builds the sectioned
 * adapter and makes a tapped row open the artist screen; a null result shows a failure toast
 * instead.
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
import com.drabedex.activity.ArtistActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ArtistListAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;

public class UserTopArtistsFragment extends DrabedexListFragment {

	private ArtistListAdapter artist_adapter;
	Group<Artist> artists;
	/**
	 * Each fragment instance builds its own client for the fixed host, and the background task
	 * calls it from a worker thread.
	 */
	Drabedex drabedex = new Drabedex("api.music-backend.example");

	private SeparatedListAdapter sepAdapter;
	long user_id;

	public UserTopArtistsFragment() {
		super();
	}

	/**
	 * The id is kept in the arguments too, so a fragment the system rebuilds through the
	 * no-argument constructor requests the same user.
	 */
	public UserTopArtistsFragment(long id) {
		user_id = id;
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads the id back from the arguments, so a fragment rebuilt by the system gets the same
		// user; Bundle.getLong yields 0 when the key is absent.
		user_id = getArguments().getLong("user_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set loading
		setLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// artists stays null until populateAdapter stores a result, so the request repeats on each
		// resume after a failure or after a result that arrived while the fragment was detached.
		if (artists == null)
			new TopArtistsTask().execute(user_id);
	}

	public void populateAdapter(Group<Artist> artists) {
		// The task can finish after the fragment has left its activity or lost its view, and
		// getActivity would then give no context for building the adapters.
		if (getActivity() == null || getView() == null)
			return;

		//check for empty
		if (artists.size() == 0)
			setEmptyView(R.string.no_results);

		// The list is stored even when empty, so an empty result is not requested again on the
		// next resume.
		this.artists = artists;

		sepAdapter = new SeparatedListAdapter(getActivity());

		artist_adapter = new ArtistListAdapter(getActivity(), 1);
		artist_adapter.setGroup(artists);
		
		sepAdapter.addSection(getString(R.string.top_artists), artist_adapter);

		setListAdapter(sepAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Artist artist = (Artist) parent.getAdapter().getItem(position);
				final Intent intent = new Intent(getActivity(), ArtistActivity.class);
				intent.putExtra("com.drabedex.ARTIST_ID", artist.id);
				intent.putExtra("com.drabedex.ARTIST_NAME", artist.name);
				startActivity(intent);
			}
		});

	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private class TopArtistsTask extends AsyncTask<Long, Void, Group<Artist>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "TopArtistsTask";

		@Override
		protected void onPreExecute() {

		}

		private Exception mException;

		@Override
		protected Group<Artist> doInBackground(Long... params) {
			Group<Artist> result = null;
			try {
				result = drabedex.userTopArtist(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group<Artist> artists) {
			// a null result means the request failed
			if (artists != null)
				populateAdapter(artists);
			else if (getActivity() == null || getView() == null)
				return;
			else
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						mException);
		}

		@Override
		protected void onCancelled() {
		}

	}
}
