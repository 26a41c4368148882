/*
 * Lists YouTube videos for a song in two chained background steps. onResume starts SongTask for
 * the id from the arguments while no song is loaded. On success, SongTask starts YoutubeTask with
 * the song's youtube value. The returned videos fill a YoutubeListAdapter, and tapping one opens
 * its url with ACTION_VIEW. A failed song fetch shows a toast and finishes the host while the view
 * is present. A failed video fetch just leaves the list unfilled.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.SongActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.YoutubeListAdapter;
import com.drabedex.youtube.YouTube;

public class SongYoutubeFragment extends DrabedexListFragment{

	public long song_id;
	private YoutubeListAdapter adapter;
	private Song mSong;
	
	SongActivity.SongStateHolder songStateHolder = new SongActivity.SongStateHolder();
	Drabedex drabedex = new Drabedex("api.songservice.example");
	
	YouTubePlayerFragment youtubePlayerFragment;
	
    public SongYoutubeFragment() { }

	public SongYoutubeFragment(long song_id) {
		this.song_id = song_id;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		setArguments(args);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reread from the arguments so that an instance rebuilt through the no-arg constructor
        // still has its id.
        song_id = getArguments().getLong("song_id");
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_with_friends, null);
		return view;
	}

	@Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
    	setLoading();
    }
	
	public void setLoading(){
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
    public void onResume(){
		super.onResume();
    	
    	// mSong is set as soon as the song arrives, before the videos load. So a failed video
    	// fetch is not retried on later resumes.
    	if (mSong == null){  
    		new SongTask().execute(song_id);
    	}
    }

	public void populateAdapter(Group<YouTubeVideo> youtubes) {
    	
		if (getActivity() == null || getView() == null ) return;
    	
    	adapter = new YoutubeListAdapter(getActivity());
    	adapter.setGroup(youtubes);
    	// Taps are wired before the adapter is set, and the listener reads the tapped video from
    	// the list's own adapter.
    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				YouTubeVideo video = (YouTubeVideo) a.getAdapter().getItem(position);
				// The video's url is parsed and sent as a view intent, so the system picks the app
				// that opens it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.url))); 
			}
    		
   		});
        setListAdapter(adapter);

    }

	private class YoutubeTask extends AsyncTask<String, Void, Group<YouTubeVideo>> {

		private static final boolean DEBUG = false;
		private static final String TAG = "RetriveYoutube";
		
		@Override 
		protected void onPreExecute() {	}

		/**
		 * params[0] is the song's youtube value. Any exception becomes null, and no error is
		 * shown.
		 */
		@Override protected Group<YouTubeVideo> doInBackground(String... params) {
			try {
				return YouTube.retrieveVideos(params[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override protected void onPostExecute(Group<YouTubeVideo> videos) {
			if (videos != null) {
				populateAdapter(videos);
			}
			// The progress indicator is hidden whether or not videos arrived.
			hideProgress();
		}
		
		

	}
	
	private class SongTask extends AsyncTask<Long, Void, Song> {
		private static final String TAG = "SongTask";	
		private static final boolean DEBUG = false;  
			
		private Exception mException;


		@Override protected void onPreExecute() {}

		@Override protected Song doInBackground(Long... params) {
			try {
				return drabedex.song(params[0]);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override protected void onPostExecute(Song song) {
			if (song != null) {
				mSong = song;
				// Chains the second fetch from the main thread once the song is known.
				new YoutubeTask().execute(song.youtube);
			} else {
				if (getActivity() == null || getView() == null ) return;

					NotificationsUtil.ToastReasonForFailure(getActivity(), mException);

				// With no song there is nothing to list, so the host activity is closed after the
				// toast.
				getActivity().finish();
			}
			hideProgress();
		}
				
		/**
		 * A cancelled fetch also hides the progress and closes the host activity.
		 */
		@Override protected void onCancelled() {
			hideProgress();
			getActivity().finish();
		}
	}

}
