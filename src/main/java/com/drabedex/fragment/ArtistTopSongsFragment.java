/*
 * Fetches the top songs of one artist in the background and lists them. The artist id is kept in
 * the fragment arguments, restored in onAttach and handed to TopSongsTask from onResume. Results
 * return on the main thread to populateAdapter, which either shows an empty message or installs a
 * SongListAdapter and its click listener. A null result instead shows a toast built from the
 * exception the task caught.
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
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.SongListAdapter;

/**
 * Lists the top songs of one artist from drabedex.artistTopSong. Tapping a row opens SongActivity
 * with the song id.
 */
public class ArtistTopSongsFragment extends DrabedexListFragment {
	public static final int NORMAL = 1;
	SeparatedListAdapter sepAdapter;
	Drabedex drabedex = new Drabedex("api.service.example");
	private long artist_id;
	private Group<User> users;
	private SongListAdapter adapter;

	public ArtistTopSongsFragment() {

	}

	/**
	 * Stores the id in the arguments Bundle too, because only the arguments are restored when the
	 * framework recreates the fragment.
	 */
	public ArtistTopSongsFragment(long artist_id) {
		this.artist_id = artist_id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads the id back from the arguments, so an instance made with the empty constructor
		// needs arguments set before it is attached.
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
	public void onResume() {
		super.onResume();
		if (users == null)
			new TopSongsTask().execute(artist_id);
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

	@SuppressWarnings("unchecked")
	public void populateAdapter(Group<Song> songs) {
		// Drops the result when the task outlives the fragment's activity or view.
		if (getActivity() == null || getView() == null)
			return;

		// An empty result shows the no_results string as the empty view and removes any previous
		// adapter.
		if (songs == null || songs.size() == 0) {
			setEmptyView(R.string.no_results);
			setListAdapter(null);
			return;
		}
		// A new adapter is built on each call and replaces the earlier one.
		adapter = new SongListAdapter(getActivity(), NORMAL);
		adapter.setGroup(songs);
		setListAdapter(adapter);
		// The listener is installed only once songs are shown; it casts the tapped adapter item to
		// Song and passes its id to SongActivity.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
					Song song = (Song) parent.getAdapter().getItem(position);
					Intent myIntent = new Intent(getActivity(),
							SongActivity.class);
					myIntent.putExtra("com.drabedex.SONG_ID", song.id);
					startActivity(myIntent);
					

			}
		});
	}

	private class TopSongsTask extends AsyncTask<Long, Void, Group<Song>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "TopSongsTask";

		private Exception mException;

		protected void onPreExecute() {
		}

		/**
		 * The caught exception is kept so onPostExecute can build its failure toast from it.
		 */
		protected Group<Song> doInBackground(Long... id) {
			try {
				return drabedex.artistTopSong(id[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		protected void onPostExecute(Group<Song> songs) {
			if (songs != null) {
				populateAdapter(songs);
			} else {
				// The toast needs a live activity, so it is skipped when the fragment is detached
				// or has no view.
				if (getActivity() == null || getView() == null)
					return;
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						this.mException);
			}

		}

		protected void onCancelled() {

		}
	}

}
