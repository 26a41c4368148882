/*
 * Lists song search results that belong to the host SearchActivity. Each onResume clears the list,
 * copies the activity's result, query and mode, and shows result.songs through a SongListAdapter
 * or a no-results message. Tapping a song depends on the mode. In "MENU_SEARCH" mode it opens
 * SongActivity. In any other mode it builds a comma-joined description of the song, stores it in
 * userCommentSearch and finishes the activity. The host must be a SearchActivity, because its
 * fields are read through casts.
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

import com.drabedex.R;
import com.drabedex.activity.SearchActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.SearchResult;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SongListAdapter;

public class SongSearchFragment extends DrabedexListFragment{

	private SongListAdapter songAdapter;
	Bundle bundle;
	private Activity mActivity;
	private String mQuery;
	private String mMode;
	/**
	 * Replaced on each onResume by the activity's result.
	 */
	public SearchResult mResult = new SearchResult();
	private Group<Song> songs;
	
    public SongSearchFragment() { }

	/**
	 * The query is kept only in a field and not in arguments, and onResume overwrites it with the
	 * activity's query anyway.
	 */
	public SongSearchFragment(String query) {
		this.mQuery = query;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        mActivity = activity;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        
        initEmptyLoading();
       	// In "USER_COMMENT" mode the empty list shows the user_search prompt instead of the
       	// default.
       	if(((SearchActivity)mActivity).mMode.contentEquals("USER_COMMENT"))
       		setEmptyView(R.string.user_search);
    }
	
	@Override
    public void onResume(){
		super.onResume();
		
		// Clears the previous list first, so a null activity result leaves the list empty rather
		// than stale.
		setListAdapter(null);
		
		mResult = ((SearchActivity)mActivity).mResult;
		mQuery = ((SearchActivity)mActivity).mQuery;
		mMode = ((SearchActivity)mActivity).mMode;
				
		if(mResult!=null){
			populateAdapter(mResult.songs);
		}

    }

	public void populateAdapter(Group<Song> songs) {
		
		if (getActivity() == null || getView() == null ) return;

		
		// Expects a non-null group. An empty group shows no_results instead of an adapter.
		if (songs.size() > 0) {
			songAdapter = new SongListAdapter(getActivity(), 6);
			songAdapter.setGroup(songs);
			setListAdapter(songAdapter);
		} 
		else{
        	setEmptyView(R.string.no_results);
		}
			        
        // The listener is set in both branches, so it is already in place once results appear.
        getListView().setOnItemClickListener(itemClickListener);
    }
	
	private class SearchTask extends AsyncTask<String, Void, SearchResult> {

		private static final String TAG = "SearchTask";		
		private static final boolean DEBUG = false;  
				
		private Exception mException;

		@Override protected void onPreExecute() {}

		@Override protected SearchResult doInBackground(String... params) {
			try {
				return drabedex.search(params[0]);
			} catch (Exception e) {
				mException = e;
				return null;
			}
		}

		@Override protected void onPostExecute(SearchResult result) {        
			// Success is decided by the absence of an exception, not by the result being non-null.
			if (null == mException) {
				mResult = result;
				populateAdapter(mResult.songs);
			} else {
				if (getActivity() == null || getView() == null ) return;
					NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
		}

		@Override protected void onCancelled() {
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			Song song = (Song) a.getAdapter().getItem(position);
			if(mMode.contentEquals("MENU_SEARCH")){
				Intent intent = new Intent(getActivity(), SongActivity.class);			
				intent.putExtra("com.drabedex.SONG_ID", song.id);
				intent.putExtra("com.drabedex.SONG_TITLE", song.title);
				startActivity(intent);
			}else{
				//send result
				String ret = "song" + "," + new Long(song.id).toString() + "," + song.title + "," + song.artist.name 
						+ "," +song.photo;
				mironid.userCommentSearch = ret;
				
				// Finishing returns to the screen that started the search, which can read the
				// stored string.
				getActivity().finish();
			}
		}
	};

}
