/*
 * Shows one song's profile as a list. onResume fetches the song by id on a background task unless
 * a Song was passed in, then populateAdapter fills a SongProfileView with play counts, top fan,
 * friend listeners, artist link and lyrics, and sets it as the only entry of a MergeAdapter. When
 * the host is SongActivity, the fetched song is also handed to it and its title and menu are
 * refreshed. alertDialog offers report choices, and each one opens CommentWriteActivity in report
 * mode with a matching type code.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.SongProfileView;

public class SongInfoFragment extends DrabedexListFragment{

	/**
	 * Reset from the arguments in onAttach and sent to SongTask as the id to fetch.
	 */
	private long song_id;

	public MenuItem menuItem;
	
	private SongProfileView mProfileView;
	/**
	 * Null until a song is passed in or fetched, and onResume fetches only while it is null, so a
	 * loaded song is not fetched again on later resumes. sendReport and alertDialog read it, so
	 * they expect it to be set.
	 */
	private Song mSong;
	private String song_title;
	Activity mActivity;

	SongActivity.SongStateHolder songStateHolder = new SongActivity.SongStateHolder();
	Drabedex drabedex = new Drabedex("api.songservice.example");
	
    public SongInfoFragment() { }

	/**
	 * The id and title are kept in the arguments too. An instance the system rebuilds through the
	 * no-arg constructor reads them back, takes its own fragment manager and keeps a null
	 * menuItem.
	 */
	public SongInfoFragment(long song_id, String song_title,
			FragmentManager fragmentManager, MenuItem menuItem) {
		this.song_id = song_id;
		this.song_title = song_title;
		this.fragmentManager = fragmentManager;
		this.menuItem = menuItem;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		args.putString("song_title", song_title);
		setArguments(args);
	}

	/** Holds a song already loaded, so nothing is fetched again. */
	public SongInfoFragment(Song song) {
		this(song.id, song.title, null, null);
		mSong = song;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        song_id = getArguments().getLong("song_id");
        song_title = getArguments().getString("song_title");
        // A manager supplied through the constructor is kept, and the attached one is used only
        // when none was supplied.
        if (fragmentManager == null)
            fragmentManager = getFragmentManager();
        mActivity = activity;        
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feeds, null);
		return view;
	}

	@Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
    	// The loading image stays until populateAdapter installs a list adapter.
    	setLoading();
    }
	
	public void setLoading(){
        initEmptyLoading();
        setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
    public void onResume(){
		super.onResume();
		
				
    	if (mSong == null){
    		new SongTask().execute(song_id);
    	}
    	
		// The menu item passed in is made visible again on each resume.
		if(menuItem!=null)
			menuItem.setVisible(true);		
    }

	public void populateAdapter(Song song, Group<YouTubeVideo> youtubes) {
	
		// A fetch can finish after the fragment has lost its activity or view, and then nothing is
		// built.
		if (getActivity() == null || getView() == null ) return;
		
		mSong = song;
		
		mProfileView = new SongProfileView(getActivity(), song.id, song.title, fragmentManager, menuItem);
		mProfileView.setSong(mSong);
		
		// The friend line is built in pieces. For example, with myPlayCount 3 and
		// friend_listener_count 4 it reads "You " plus the top friend's nickname and a space,
		// followed by friendfan_label formatted with 3, the other friends. With
		// friend_listener_count 0 the whole row is hidden, including the "You" part.
		String desc = "";
		
    	if (song.myPlayCount>0){
    		desc = getString(R.string.You) + " ";
    	}

    	if(song.friend_listener_count>0){
    		desc = desc + mSong.friend_top_listener.nickname + " ";
    		if(song.friend_listener_count>1){
    			desc =  desc + 
			    			String.format(getString(R.string.friendfan_label), song.friend_listener_count-1);
    		}
    		mProfileView.mBothTextDesc.setText(desc);

    	}
    	else{
    		mProfileView.mBothLayout.setVisibility(View.GONE);
    	}
    	
    	// The profile view is the only entry, so the list scrolls the whole profile as one row.
    	MergeAdapter adapter = new MergeAdapter();

    	// The click listener is attached only when there is an artist, so artistListener never
    	// sees a null artist.
    	if(mSong.artist != null){
    		
    		mProfileView.mArtistLayout.setOnClickListener(artistListener);
    		mProfileView.mArtistName.setText(song.artist.name);
    		
    	}
    	else{
    		
    		mProfileView.mArtistLayout.setVisibility(View.GONE);
    	}
        
		mProfileView.mMyPlayCountTextDesc.setText(String.valueOf(song.myPlayCount));
		mProfileView.mTotalTextDesc.setText(String.valueOf(song.playCount));
		mProfileView.mListenerCountTextDesc.setText(String.valueOf(song.listenerCount));

		if(song.toplistener != null)
			mProfileView.mBestFanTextDesc.setText(song.toplistener.nickname + " " + getString(R.string.isbestfan));
		else
			mProfileView.mBestFanLayout.setVisibility(View.GONE);
		
		// isEmpty treats both null and "" as having no lyrics and hides the section.
		if(TextUtils.isEmpty(song.lyrics)){
			mProfileView.mLyricLayout.setVisibility(View.GONE);
		}else{
			mProfileView.mLyricTextDesc.setText(song.lyrics);
		}

		adapter.addView(mProfileView);
        setListAdapter(adapter);
    }

	/**
	 * Opens the artist screen with the song's artist id and name as extras. It is reached only
	 * through the artist row wired in populateAdapter.
	 */
	View.OnClickListener artistListener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), ArtistActivity.class);			
			intent.putExtra("com.drabedex.ARTIST_ID", mSong.artist.id);
			intent.putExtra("com.drabedex.ARTIST_NAME", mSong.artist.name);
			startActivity(intent);
		}
		
	};

	/**
	 * Fetches the full song off the main thread and stores any exception, so onPostExecute can
	 * report it.
	 */
	private class SongTask extends AsyncTask<Long, Void, Song> {
		private static final String TAG = "SongTask";	
		private static final boolean DEBUG = false;  
			
		private Exception mException;


		@Override protected void onPreExecute() {}

		@Override protected Song doInBackground(Long... params) {
			try {
				// params[0] is the song_id passed by onResume.
				return drabedex.song(params[0]);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override protected void onPostExecute(Song song) {
			if (song != null) {
				mSong = song;
				// The host activity is told about the song before the profile is drawn, so its
				// title and options menu match the loaded song.
				if (mActivity instanceof SongActivity) {
					((SongActivity)mActivity).isAsyncComplete = true;
					((SongActivity)mActivity).setSong(song);
					((SongActivity)mActivity).invalidateOptionMenu();
					((SongActivity)mActivity).setActionBarTitle(song.title);
				}
				populateAdapter(song, null);
			} else {
				// The failure toast needs a live activity and view; otherwise the failure is
				// dropped silently.
				if (getActivity() == null || getView() == null ) return;
					NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
		}

		@Override protected void onCancelled() {
		}
	}
	
	/**
	 * Builds the report screen intent from the loaded song's id and photo and the given
	 * description, type and subtype. The screen slides up over this one.
	 */
	public void sendReport(String title, String type, String subtype){
		Intent intent = new Intent(getActivity(), CommentWriteActivity.class);
    	intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("com.drabedex.DESC", title);
		intent.putExtra("com.drabedex.TYPE", type);
		intent.putExtra("com.drabedex.SBUTYPE", subtype);
		intent.putExtra("com.drabedex.ID", mSong.id);
    	intent.putExtra("com.drabedex.PHOTOURL", mSong.photo);
    	intent.putExtra("com.drabedex.MODE", "report");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold);
	}

	public void alertDialog(){
		// The preview variant of the option list is used when the song has preview_a, and the
		// plain list is used otherwise.
		int array = R.array.report_song_options_preview;
    	if(TextUtils.isEmpty(mSong.preview_a)){
    		array= R.array.report_song_options;
    	}
    	
	    new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.report_title)
	        .setItems(array, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Dialog positions map to subtype codes: 0 lyrics "L", 1 album art "I", 2
	                // duplicate "D", 3 preview "P". Each is sent with type "S".
	                switch (which) {
	                case 0: // Lyric
	                	try {
		                	sendReport(getString(R.string.report_lyric), "S", "L");
	                	} catch (ActivityNotFoundException e) {
		                
	                	}
	                	break;
	                
	                case 1:
	                	try {
		                	sendReport(getString(R.string.report_albumart), "S", "I");
	                	} catch (ActivityNotFoundException e) {
		                
	                	}

	                	break;
	                	
	                case 2:
	                	try {
		                	sendReport(getString(R.string.report_duplicate_song), "S", "D");
	                	} catch (ActivityNotFoundException e) {
		                
	                	}

	                	break;
	                	
	                case 3:
	                	try {
		                	sendReport(getString(R.string.report_preview), "S", "P");
	                	} catch (ActivityNotFoundException e) {
		                
	                	}
	                	break;

	                }
	            }
	    }).show();
		

	}

}
