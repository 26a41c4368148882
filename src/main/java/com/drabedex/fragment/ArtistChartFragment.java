/*
 * Lists artists from drabedex.chartFriendArtist and opens an artist screen for a tapped row.
 * onResume shows the loading image and starts ChartArtistTask only while mStateHolder holds no
 * artists. A non-empty result is stored there and bound through an ArtistListAdapter; a null
 * result leads to a failure toast. Because the group is cached in mStateHolder, later resumes of
 * the same instance skip the network call.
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

public class ArtistChartFragment extends DrabedexListFragment {

	Drabedex drabedex = new Drabedex("api.musicapp.example");
	private ArtistListAdapter artist_adapter;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoading();
	}

	/**
	 * State holder.
	 */
	final public StateHolder mStateHolder = new StateHolder();

	@Override
	public void onResume() {
		super.onResume();
		// This runs before the cache check, so the loading image is set even when no fetch
		// follows.
		setLoading();

		// artists stays null until a non-empty result arrives. An empty result is never stored, so
		// an empty chart is fetched again on each resume.
		if (mStateHolder.artists == null) {
			new ChartArtistTask().execute();

		}
	}

	public static class StateHolder {
		Group<Artist> artists;
	}



	private class ChartArtistTask extends AsyncTask<Void, Void, Group<Artist>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "ChartSongTask";

		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<Artist> doInBackground(Void... params) {

			Group<Artist> artists = null;
			try {
				artists = drabedex.chartFriendArtist();

			} catch (Exception e) {
				mException = e;
			}

			return artists;
		}

		@Override
		protected void onPostExecute(Group<Artist> result) {
			if (result != null) {
				populateAdapter(result);

			} else {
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

	public void populateAdapter(Group<Artist> artists) {
		// An empty group returns before anything is stored or bound, which leaves the loading view
		// in place.
		if (getActivity() == null || getView() == null || artists.isEmpty()) {
			return;
		}

		mStateHolder.artists = artists;

		artist_adapter = new ArtistListAdapter(getActivity(), 3);

		// Push the new artists into the adapter
		artist_adapter.setGroup(mStateHolder.artists);

		// Set the adapter
		setListAdapter(artist_adapter);

		// The listener is set again on each populate. The tapped row's item is the Artist itself,
		// read back through the adapter.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Artist artist = (Artist) parent.getAdapter().getItem(position);

				Intent intent = new Intent(getActivity(), ArtistActivity.class);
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

}
