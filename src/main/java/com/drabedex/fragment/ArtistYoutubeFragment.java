/*
 * Shows YouTube videos for one artist in two chained background steps. ArtistTask loads the artist
 * by id, and on success YoutubeTask fetches videos using the artist's youtube field. The artist id
 * is kept in the fragment arguments and restored in onAttach, and onResume starts the chain only
 * while mArtist is null. Videos reach populateAdapter on the main thread, and tapping a row sends
 * the video's url to whatever activity handles ACTION_VIEW. If the artist cannot be loaded, a
 * toast explains the failure and the hosting activity is finished.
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
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.YoutubeListAdapter;
import com.drabedex.youtube.YouTube;

public class ArtistYoutubeFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.service.example");
	private long artist_id;
	/**
	 * Set once ArtistTask succeeds; once it is non-null, later resumes do not start the chain
	 * again.
	 */
	private Artist mArtist;
	private YoutubeListAdapter adapter;
	YouTubePlayerFragment youtubePlayerFragment;
	SongActivity.SongStateHolder songStateHolder = new SongActivity.SongStateHolder();

	public ArtistYoutubeFragment(){
		
	}
	
	public ArtistYoutubeFragment(long artist_id) {
		this.artist_id = artist_id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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

		// Only the artist is checked, so once the artist has loaded, a failed video fetch is not
		// retried on resume.
		if (mArtist == null)
			new ArtistTask().execute(artist_id);

	}
	
	@SuppressWarnings("unchecked")
	public void populateAdapter(Group<YouTubeVideo> youtubes) {
		// Drops the videos when the fragment has lost its activity or view.
		if (getActivity() == null || getView() == null)
			return;

		// Any non-null group is installed, even an empty one, because YoutubeTask filters out only
		// null.
		adapter = new YoutubeListAdapter(getActivity());
		adapter.setGroup(youtubes);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // The row's url is parsed into a Uri and sent with ACTION_VIEW, so the system
				 // picks the app that opens it.
				 String movieUrl = ((YouTubeVideo) parent.getAdapter().getItem(position)).url;
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(movieUrl));
				    startActivity(intent);
				
			}
		});

		setListAdapter(adapter);
	}

	private class ArtistTask extends AsyncTask<Long, Void, Artist> {
		private static final boolean DEBUG = false;
		private static final String TAG = "ArtistTask";

		private Exception mException;

		protected void onPreExecute() {
		}

		protected Artist doInBackground(Long... id) {
			try {
				// A thrown exception is kept for the failure toast, and null is returned instead.
				return drabedex.artist(id[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		protected void onPostExecute(Artist artist) {
			if (artist != null) {
				// The artist is stored before chaining so a resume will not restart ArtistTask;
				// mArtist.youtube is the only parameter YoutubeTask receives.
				mArtist = artist;
				new YoutubeTask().execute(mArtist.youtube);
			} else {
				if (getActivity() == null || getView() == null)
					return;
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						this.mException);
				// A failed artist load closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
			// Runs after both branches, except when the fragment was detached and the early return
			// skips it.
			hideProgress();
		}

		protected void onCancelled() {
			// Cancelling also hides the progress indicator.
			hideProgress();
		}
	}

	private class YoutubeTask extends
			AsyncTask<String, Void, Group<YouTubeVideo>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "RetriveYoutube";

		protected void onPreExecute() {
		}

		protected Group<YouTubeVideo> doInBackground(String... Artist_List) {
			Group<YouTubeVideo> video = null;

			try {
				// Exceptions are swallowed and video stays null, so onPostExecute shows nothing
				// but still hides progress.
				video = YouTube.retrieveVideos(Artist_List[0]);
			} catch (Exception e) {
			}

			return video;
		}

		protected void onPostExecute(Group<YouTubeVideo> video) {
			if (video != null) {
				populateAdapter(video);

			}
			hideProgress();
		}
	}

}
