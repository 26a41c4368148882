/*
 * Lists the artists of one concert. onResume fetches the concert with ConcertTask until one has
 * been loaded, and populateAdapter shows concert.artists through an ArtistListAdapter. Tapping a
 * row opens ArtistActivity with that artist's id and name.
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
import com.drabedex.activity.ArtistActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Concert;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ArtistListAdapter;
import com.drabedex.youtube.Artists;

public class ConcertLineupFragment extends DrabedexListFragment {
	private Concert mConcert;
	private Artists mArtists;
	private long concert_id;
	
	Drabedex drabedex = new Drabedex("api.concertapp.example");
	private ArtistListAdapter adapter;
	
	public ConcertLineupFragment(){}
	
	/**
	 * The id is stored in the arguments so that onAttach can restore it when the system rebuilds
	 * the fragment with the no-argument constructor.
	 */
	public ConcertLineupFragment(long id) {
		concert_id = id;
		Bundle args = new Bundle();
		args.putLong("concert_id", concert_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		concert_id = getArguments().getLong("concert_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
	}
	
	public void setLoading(){
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mConcert is set only on a successful fetch, so a failed fetch is retried on the next
		// resume.
		if (mConcert == null) {
			new ConcertTask().execute(concert_id);
		}
	}
	
	public void populateAdapter(Concert concert){
		if (getActivity() == null || this.getView() == null) {
			return;
		}
		adapter = new ArtistListAdapter(getActivity(), 4);
		adapter.setGroup(concert.artists);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    // Opens the tapped artist
		    public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
		    	// The tapped row's item is cast to Artist, which holds because the adapter was
		    	// filled from concert.artists.
		    	Artist artist = (Artist)((Adapter)parent.getAdapter()).getItem(position);
				Intent intent = new Intent(getActivity(), ArtistActivity.class);
				intent.putExtra("com.drabedex.ARTIST_ID", artist.id);
				intent.putExtra("com.drabedex.ARTIST_NAME", artist.name);
				startActivity(intent);
		    }
		});
	}
	
	private class ConcertTask extends AsyncTask<Long, Void, Concert>{
		private static final boolean DEBUG = false;
		private static final String TAG = "SongTask";
		private Exception mException;

		@Override
		protected void onPreExecute(){}
		@Override
		protected Concert doInBackground(Long... params) {
			try {
				return drabedex.concert(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Concert concert) {
			if (concert != null) {
				// The concert is kept before the list is built, so a later resume does not fetch
				// it again even if the fragment is detached by now.
				mConcert = concert;
				populateAdapter(mConcert);
			}
			else {
				// The failure toast appears only while the fragment is attached and has a view,
				// and it uses the stored activity field.
				if (getActivity() != null && getView() != null){
					NotificationsUtil.ToastReasonForFailure(activity, mException);
				}
			}
		}

		@Override
		protected void onCancelled() {}
		
	}
}
