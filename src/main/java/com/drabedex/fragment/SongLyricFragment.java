/*
 * Shows a song's lyrics in one TextView. The song id travels in the fragment arguments, onResume
 * starts SongLyricsTask while no song is loaded, and the result's lyrics are written in black.
 * initUi runs from onActivityCreated and binds mLyrics before any result can arrive. initAdUi
 * places a banner AdView in ad_layout with this fragment as its listener, and every ad callback
 * here is empty.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragment;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;

public class SongLyricFragment extends DrabedexFragment implements AdListener {

	/**
	 * Reread from the arguments in onAttach, so an instance rebuilt through the no-arg constructor
	 * still knows its song.
	 */
	private long song_id;
	
	TextView mLyrics;

	SeparatedListAdapter sepAdapter;
	/**
	 * Stays null until lyrics are shown, and onResume keeps fetching while it is null.
	 */
	private Song mSong;
	
	private RelativeLayout mAdLayout;
	private int mMode;

	Drabedex drabedex = new Drabedex("api.songservice.example");
	StateHolder mStateHolder = new StateHolder();
	
    public SongLyricFragment() { }

	public SongLyricFragment(long song_id) {
		this.song_id = song_id;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		setArguments(args);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        song_id = getArguments().getLong("song_id");
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lyrics_activity, null);
		return view;
	}

	@Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
    	initUi();
    }
	
	public void setLoading(){
        initEmptyLoading();
        setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
    public void onResume(){
		super.onResume();
    	// A song without shown lyrics leaves mSong null, so each resume tries again.
    	if (mSong == null){
    		new SongLyricsTask().execute(song_id);
    	}
    }

	public void initUi(){
		// Binds the text view that populateAdapter writes to, so it must run before a fetch result
		// is shown.
		mLyrics = (TextView) getView().findViewById(R.id.lyrics);
		
	}
	public void initAdUi(){
		mAdLayout = (RelativeLayout) getView().findViewById(R.id.ad_layout);			
		// Builds a banner AdView, registers this fragment for its callbacks, adds it to ad_layout
		// and starts loading an ad.
		AdView adView = new AdView(this.getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adView.setAdListener(this);
		mAdLayout.addView(adView);
		adView.loadAd(new AdRequest());
		
	}

	public void populateAdapter(Song song) {
	
		// A null song, empty lyrics or a detached view returns early without setting mSong. The
		// next onResume then fetches again.
		if (getActivity() == null || getView() == null || song == null || "".equals(song.lyrics) ) return;
		mSong = song;
		mLyrics.setText(String.valueOf(song.lyrics));
		mLyrics.setTextColor(Color.BLACK);
    	
    }
	
	public void sendReport(String title, String type, String subtype){
		
	}

	/**
	 * Fetches the song's lyrics off the main thread and keeps any exception for the failure toast.
	 */
	public class SongLyricsTask extends AsyncTask<Long, Void, Song> {
		private static final String TAG = "SongLyricsTask";	
		private static final boolean DEBUG = false;  
			
		private Exception mException;


		@Override protected void onPreExecute() {}

		@Override protected Song doInBackground(Long... params) {
			try {
				// params[0] is the song_id given by onResume.
				return drabedex.songLyrics(params[0]);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override protected void onPostExecute(Song song) {
			if (song != null) {
				populateAdapter(song);
			} else {
				// A failure is shown only while the fragment still has an activity and a view.
				if (getActivity() == null || getView() == null ) return;
					NotificationsUtil.ToastReasonForFailure(activity, mException);
			}
		}

		@Override protected void onCancelled() {
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
	}
		
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        }
	};
	
	public static final class StateHolder {
		public Song song;
	}


}
