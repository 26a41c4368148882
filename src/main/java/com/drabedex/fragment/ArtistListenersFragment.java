/*
 * Lists an artist's top listeners and opens a user's page when a row is tapped. The artist id is
 * kept in the arguments bundle and read back in onAttach. onResume starts TopListenersTask, and
 * the task's result goes to populateAdapter, which also wires a click listener that acts only on
 * User items. A failed fetch or a cancelled task closes the host activity.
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
import android.widget.GridView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.BestFanSongGridAdapter;
import com.drabedex.widget.adapter.UserListAdapter;
import com.drabedex.widget.view.HeaderBestFanViewLarge;

public class ArtistListenersFragment extends DrabedexListFragment {
	private Group<User> mUser;
	private BestFanSongGridAdapter mAdapter;
	/**
	 * Public; onResume fetches while this is null, so setting it from outside stops the fetch.
	 */
	public Artist mArtist;
	Drabedex drabedex;
	public long artist_id;
	private HeaderBestFanViewLarge mHeaderBFView;

	private GridView mGridView;

	public ArtistListenersFragment() {
		drabedex = new Drabedex( "api.musicservice.example" );
	}

	public ArtistListenersFragment( long artist_id ) {
		drabedex = new Drabedex( "api.musicservice.example" );
		this.artist_id = artist_id;
		Bundle args = new Bundle();
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Needs the arguments set by the id constructor.
		artist_id = getArguments().getLong("artist_id");
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_artist_with_friends,
						null );
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume while mArtist is null.
		if( mArtist == null )
			new TopListenersTask().execute( artist_id );

	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		setLoading();
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage( R.drawable.img_loading );
	}

	/**
	 * Any non-null group gets an adapter, an empty one included; the task calls this only with a
	 * non-null result.
	 */
	public void populateAdapter( Group<User> users ) {
		if( ( getActivity() == null ) || ( getView() == null ) ) {
			return;
		}
		mUser = users;

		// Mode 1, the same value ArtistFriendsFragment passes as NORMAL.
		UserListAdapter userAdapter = new UserListAdapter( getActivity(), 1 );
		userAdapter.setGroup( mUser );
		setListAdapter( userAdapter );

		getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int pos,
							long id ) {
				Object obj = ( (Adapter) parent.getAdapter() )
								.getItem( pos );
				// Items that are not User are ignored, so a tap on one opens nothing.
				if( obj instanceof User ) {
					Intent intent = new Intent( getActivity(), UserActivity.class );
					intent.setAction( android.content.Intent.ACTION_VIEW );
					intent.putExtra( "com.drabedex.USER_ID", ( (User) obj ).id );
					// Sends the username, where the friends list sends the nickname.
					intent.putExtra( "com.drabedex.USER_NAME", ( (User) obj ).username );

					startActivity( intent );
				}
			}
		} );
	}

	private class TopListenersTask extends
					AsyncTask<Long, Void, Group<User>> {
		private final static String TAG = "TopListenersTask";
		private final static boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<User> doInBackground( Long... params ) {
			Group<User> group;
			try {
				group = drabedex.artistTopListener( params[0] );
			} catch( Exception e ) {
				mException = e;
				group = null;
			}
			return group;
		}

		@Override
		protected void onPostExecute( Group<User> topListeners ) {
			if( topListeners != null ) {
				populateAdapter( topListeners );
			} else {
				{
					if( ( getActivity() == null ) || ( getView() == null ) ) {
						return;
					}
					// The failure is toasted and the host activity closed, since the screen has
					// nothing to show.
					NotificationsUtil.ToastReasonForFailure( getActivity(),
									mException );
					getActivity().finish();
				}
			}
			// Skipped only when the fragment was detached and the branch above returned early.
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
			// getActivity must be non-null here, so cancelling assumes the fragment is still
			// attached.
			getActivity().finish();
		}
	}
}
