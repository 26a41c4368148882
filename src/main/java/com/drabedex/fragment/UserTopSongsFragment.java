/*
 * Shows one user's top songs in a single titled list section and opens the song screen when a row
 * is tapped. The id is carried in the fragment arguments and restored in onAttach.
 * onActivityCreated puts up the loading state, and onResume starts TopSongsTask until a non-empty
 * result has been stored. The task's result goes to populateAdapter on the main thread, and a
 * failed request leads to a toast.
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
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.SongListAdapter;

public class UserTopSongsFragment extends DrabedexListFragment {

	Drabedex drabedex = new Drabedex("api.music-backend.example");
	long user_id;
	private SongListAdapter song_adapter;
	private SeparatedListAdapter sepAdapter;
	Group<Song> songs;

	public UserTopSongsFragment() {
		super();
	}

	public UserTopSongsFragment(long id) {
		user_id = id;
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Restores the id from the arguments set by the id constructor, because after a system
		// rebuild through the no-argument constructor only the arguments still carry it.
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

		initEmptyLoading();
		
		setLoading();

	}
	
	@Override
	public void onResume() {
		super.onResume();

		// songs is assigned only for a non-empty result, so an empty list, a failure, or a result
		// that came back while detached each make the next resume fetch again.
		if (songs == null)
			new TopSongsTask().execute(user_id);
	}
	
	public void populateAdapter(Group<Song> songs) {
		if (getActivity() == null || getView() == null)
			return;

		//check for empty
		if (songs.isEmpty())
			setEmptyView(R.string.no_results);
		else {

			
			this.songs = songs;
			
			sepAdapter = new SeparatedListAdapter(getActivity());

			song_adapter = new SongListAdapter(getActivity(), 1);
			song_adapter.setGroup(this.songs);
			sepAdapter.addSection(getString(R.string.top_songs), song_adapter);

			setListAdapter(sepAdapter);
			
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
	
	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	
	private class TopSongsTask extends AsyncTask<Long, Void, Group<Song>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "TopSongsTask";

		@Override
		protected void onPreExecute() {

		}

		private Exception mException;

		@Override
		protected Group<Song> doInBackground(Long... params) {
			Group<Song> result = null;
			try {
				// Runs on a worker thread; any exception is kept for onPostExecute, which then
				// receives a null result.
				result = drabedex.userTopSong(params[0]);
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
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						mException);
		}

		@Override
		protected void onCancelled() {
		}

	}

}
