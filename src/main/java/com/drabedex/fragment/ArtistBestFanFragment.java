/*
 * Shows an artist's top listener as a header above a grid of songs fetched for that artist, and
 * opens a song screen when a cell is tapped. Each onResume starts ArtistBestFanTask, which calls
 * artistToplisterSigsong off the UI thread. On success populateAdapter rebuilds the header and the
 * grid; on failure a toast explains the stored exception. The artist reference comes from the
 * hosting ArtistActivity in onAttach, and the header and title read its toplistener.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.app.DrabedexFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.BestFanSongGridAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.HeaderBestFanViewLarge;

public class ArtistBestFanFragment extends DrabedexFragment
{

	public Artist mArtist;
	public long artist_id;
	Drabedex drabedex = new Drabedex("api.musicapp.example");

	private BestFanSongGridAdapter mAdapter;
	private GridView mGridView;
	private HeaderBestFanViewLarge mHeaderBFView;

	public ArtistBestFanFragment()
	{

	}

	/**
	 * When the system recreates the fragment it uses the empty constructor; onAttach then reads
	 * artist_id back from the arguments.
	 */
	public ArtistBestFanFragment(long artist_id)
	{
		this.artist_id = artist_id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Reading artist_id from the arguments keeps it valid when the system recreates the
		// fragment with the empty constructor, so the fragment needs an artist_id argument.
		artist_id = getArguments().getLong("artist_id");
		// The cast requires the host to be ArtistActivity. populateAdapter later reads toplistener
		// from the reference taken here.
		mArtist = ((ArtistActivity)activity).mArtist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.bestfan_sigsong_grid_activity, null);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

	}

	public void setLoading()
	{
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// This runs on every resume, so returning to the screen fetches the list again and
		// rebuilds the grid.
		new ArtistBestFanTask().execute(artist_id);
	}

	public void populateAdapter(Group<Song> songlist, Artist artist)
	{

		// The task can finish after the fragment is detached or its view destroyed. Returning here
		// keeps findViewById from running on a missing view.
		if (getActivity() == null || getView() == null)
		{
			return;
		}

		mGridView = (GridView) getView().findViewById(R.id.gridview);

		final MergeAdapter adapter = new MergeAdapter();

		LinearLayout head = (LinearLayout) getView().findViewById(R.id.bestfan_activity);
		// The header is re-added on every populate (one per resume), so the old one is removed
		// first to keep headers from stacking.
		if (mHeaderBFView != null)
		{
			head.removeView(mHeaderBFView);
		}
		mHeaderBFView = new HeaderBestFanViewLarge(getActivity());
		mHeaderBFView.setData(artist.toplistener);
		head.addView(mHeaderBFView);

		TextView title = (TextView) getView().findViewById(R.id.title_banner);
		title.setText(getString(R.string.bestfans) + " - "
						  + artist.toplistener.nickname);

		mAdapter = new BestFanSongGridAdapter(getActivity());
		mAdapter.setGroup(songlist);
		// The grid adapter sits inside a MergeAdapter, so the click handler reaches the Song
		// through parent.getAdapter().
		adapter.addAdapter(mAdapter);
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id)
			{
				Song song = (Song) parent.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(), SongActivity.class);
				intent.putExtra("com.drabedex.SONG_ID", song.id);
				intent.putExtra("com.drabedex.SONG_TITLE", song.title);
				startActivity(intent);

			}
		});


	}

	private class ArtistBestFanTask extends AsyncTask<Long, Void, Group<Song>>
	{
		private static final boolean DEBUG = false;
		private static final String TAG = "FriendTopListenersTask";

		private Exception mException;

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Group<Song> doInBackground(Long... args)
		{

			Group<Song> songList = null;
			try
			{
				songList = drabedex.artistToplisterSigsong(args[0]);

			}
			catch (Exception e)
			{
				mException = e;
			}

			return songList;
		}

		@Override
		protected void onPostExecute(Group<Song> result)
		{
			// A null result means doInBackground caught an exception and kept it in mException for
			// the toast.
			if (result != null)
			{
				populateAdapter(result, mArtist);

			}
			else
			{
				if (getActivity() == null || getView() == null)
				{
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(),
														mException);
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}
}
