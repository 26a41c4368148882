/*
 * Shows a grid of the songs a user is a best fan of, built like the artist grid. The user id comes
 * from the host UserBestFanActivity in onActivityCreated, and each onResume launches a
 * UserBestFanTask whose result populateAdapter turns into a BestFanSongGridAdapter and makes the
 * grid visible. Tapping a song opens SongActivity. If the shown user's id matches the id in
 * Preferences, a dialog first offers that or writing a best-fan comment about the song. A failed
 * fetch shows a toast and finishes the host activity.
 */
package com.drabedex.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.activity.SongActivity;
import com.drabedex.activity.UserBestFanActivity;
import com.drabedex.app.DrabedexFragment;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.BestFanSongGridAdapter;

public class UserBestFanSongFragment extends DrabedexFragment {
	private static final String TAG = "UserBestFanSongGridFragment";
	private static final boolean DEBUG = false;

	/**
	 * Keeps the fetched user and the song last tapped; the dialog handler reads the song from here
	 * after the item listener has returned.
	 */
	private final StateHolder mStateHolder = new StateHolder();
	private GridView mGridView;
	private BestFanSongGridAdapter mAdapter;
	Drabedex drabedex = new Drabedex("api.musicapp.example");
	private long user_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bestfan_grid_activity, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This cast needs a UserBestFanActivity host or it throws ClassCastException; user_id has
		// to be set before onResume starts the fetch.
		user_id = ((UserBestFanActivity) activity).user_id;
		initUi();
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onActivityCreated has already set user_id and mGridView, and each resume runs a fresh
		// fetch.
		new UserBestFanTask().execute(user_id);
	}
	
	public void populateAdapter(User result) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		// onPostExecute only calls this with a non-null user, so this check is for other callers.
		if (result == null) {
			return;
		}
		// With no best songs the grid gets no adapter, no listener and no visibility change.
		if (result.bestSongs.size() == 0) {
			return;

		}
		mAdapter = new BestFanSongGridAdapter(getActivity());
		mAdapter.setGroup(result.bestSongs);

		mGridView.setAdapter(mAdapter);		
		mGridView.setOnItemClickListener(listener);
		// Only a non-empty list makes the grid visible; the other paths leave its visibility
		// unchanged.
		mGridView.setVisibility(View.VISIBLE);

	}
	
	private void initUi() {
		mGridView = (GridView) getView().findViewById(R.id.gridview);
		mGridView.setAdapter(null);
	}
	
	private class UserBestFanTask extends AsyncTask<Long, Void, User> {
		private static final String TAG = "UserBestFanTask";
		private static final boolean DEBUG = false;
		private Exception mException;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected User doInBackground(Long...params) {
			User result = null;
			try {
				// An exception is stored for the failure toast and the method returns null.
				result = drabedex.userBestFan(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(User result) {
			if (result != null) {
				mStateHolder.user = result;
				populateAdapter(result);
			} else {
				if (getActivity() == null || getView() == null) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}
			hideProgress();
		}

		@Override
		protected void onCancelled() {

			getActivity().finish();
		}
	}
	
	public static final class StateHolder {
		User user;
		Song song;
	}
	
	/**
	 * Installed on the grid by populateAdapter; every tap first stores the song in mStateHolder.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			mStateHolder.song = (Song) parent.getAdapter().getItem(position);
			
			// The dialog with the comment entry appears only when the shown user's id equals the
			// one in Preferences; any other tap opens the song page directly.
			if (user_id == Preferences.getUserId()){
				final String [] items = {mStateHolder.song.title, getActivity().getString(R.string.bestfantalk)};

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) { 
						dialog.dismiss(); 
					} 
				}).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						try {
							// The position is an index into items: 0 is the song title entry and 1
							// the best-fan comment entry.
							switch (position) {
							case 0:
								Intent intent = new Intent(getActivity(), SongActivity.class);
								intent.putExtra("com.drabedex.SONG_ID", mStateHolder.song.id);
								intent.putExtra("com.drabedex.SONG_TITLE", mStateHolder.song.title);
								startActivity(intent);
								break;

							case 1:
								Intent mIntent = new Intent(getActivity(), CommentWriteActivity.class);
								mIntent.putExtra("com.drabedex.MODE", "bestfan_song");
								mIntent.putExtra("com.drabedex.SONG_ID", mStateHolder.song.id);
								mIntent.putExtra("com.drabedex.PHOTOURL", mStateHolder.song.photo);
								mIntent.putExtra("com.drabedex.SONG_TITLE", mStateHolder.song.title);
								// Reads the song's artist name, so the song's artist must be set
								// for the comment option.
								mIntent.putExtra("com.drabedex.ARTIST_NAME", mStateHolder.song.artist.name);
								// Request code 100 is sent from the activity, so the host
								// activity's onActivityResult gets the result.
								getActivity().startActivityForResult(mIntent, 100);
								getActivity().overridePendingTransition(R.anim.slide_up,R.anim.hold);
								break;
							}
						} catch (ActivityNotFoundException e) {}
					} 
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(getActivity(), SongActivity.class);
				intent.putExtra("com.drabedex.SONG_ID", mStateHolder.song.id);
				intent.putExtra("com.drabedex.SONG_TITLE", mStateHolder.song.title);
				startActivity(intent);
			}
		}
	};
}
