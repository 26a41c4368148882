/*
 * Shows a chart of songs from chartFriendSong as a tappable list. StateHolder holds the loaded
 * songs, and onResume starts ChartSongTask only while that holder is still empty. A successful
 * result is handed to populateAdapter, which installs a SongListAdapter. Tapping a row opens
 * SongActivity with the song's id and title. A failed fetch shows a toast and the empty view, and
 * the progress indicator is hidden in both cases.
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
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SongListAdapter;

/**
 * The song chart fragment class.
 */
public class SongChartFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.tuneshare.example");
	/**
	 * The loaded songs live here instead of in a plain field, and onResume checks them to avoid
	 * fetching twice.
	 */
	public final StateHolder mStateHolder = new StateHolder();

	private SongListAdapter song_adapter;

	/**
	 * Public constructor required by the framework
	 */
	public SongChartFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate our UI from its XML layout description.
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only fetches while no songs are held, so returning to the fragment after a good load
		// makes no new request.
		if (mStateHolder.songs == null) {
			new ChartSongTask().execute();
		}
	}

	public void populateAdapter(Group<Song> songs) {
		// An empty or late result returns before anything is stored, so songs stays null and the
		// next onResume fetches again.
		if (getActivity() == null || getView() == null || songs.isEmpty()) {
			return;
		}
		mStateHolder.songs = songs;
		song_adapter = new SongListAdapter(getActivity(), 3);
		song_adapter.setGroup(mStateHolder.songs);
			
		setListAdapter(song_adapter);

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							View view, final int position, final long id) {
						Object obj = ((Adapter) parent.getAdapter())
								.getItem(position);

						// Each tapped item is cast to Song to read the id and title that
						// SongActivity receives.
						Song song = (Song) obj;

						Intent intent = new Intent(getActivity(),
								SongActivity.class);
						intent.putExtra("com.drabedex.SONG_ID", song.id);
						intent.putExtra("com.drabedex.SONG_TITLE",
								song.title);
						startActivity(intent);

					}
				});

	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	/**
	 * Static, so it holds no reference to the fragment.
	 */
	public static class StateHolder {
		Group<Song> songs;
	}

	private class ChartSongTask extends AsyncTask<Void, Void, Group<Song>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "ChartSongTask";
		private Exception mException;

		public ChartSongTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Group<Song> doInBackground(Void... params) {
			// Null means failure, either a thrown exception kept in mException or a null return
			// from the client.
			Group<Song> songs = null;
			try {
				songs = drabedex.chartFriendSong();
			} catch (Exception ex) {
				mException = ex;
			}
			return songs;
		}

		@Override
		protected void onPostExecute(Group<Song> songs) {
			if (songs != null) {
				populateAdapter(songs);
			} else {
				if (getActivity() == null || getView() == null) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(activity, mException);
				// The failure path returns early when the fragment is detached. Otherwise it shows
				// the toast, swaps in the empty view and then hides progress.
				setEmptyView();
			}
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task still hides the progress indicator so it doesn't spin forever.
			hideProgress();
		}
	}

}
