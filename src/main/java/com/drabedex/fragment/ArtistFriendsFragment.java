/*
 * Shows the friends who listen to one artist as a list and opens a user's page when a row is
 * tapped. The artist id is saved in the arguments bundle so it survives re-creation, and onAttach
 * reads it back. onResume starts FriendTopListenersTask while no list is held, and the task's
 * result reaches populateAdapter on the main thread. A failed fetch shows a toast built from the
 * caught exception.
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
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

public class ArtistFriendsFragment extends DrabedexListFragment {
	/**
	 * Display mode handed to UserListAdapter for each row.
	 */
	public static final int NORMAL = 1;
	private long artist_id;
	/**
	 * Stays null until a non-empty result is shown, and onResume treats null as "not loaded", so
	 * an empty or failed result is fetched again on every resume.
	 */
	private Group<User> users;
	SeparatedListAdapter sepAdapter;
	Drabedex drabedex;

	/**
	 * Used when the system re-creates the fragment; artist_id then comes from the arguments saved
	 * by the other constructor.
	 */
	public ArtistFriendsFragment() {
		drabedex = new Drabedex( "api.musicservice.example" );
	}

	public ArtistFriendsFragment( long id ) {
		drabedex = new Drabedex( "api.musicservice.example" );
		artist_id = id;
		Bundle args = new Bundle();
		// Saved here so onAttach can restore the id after re-creation, when only the no-argument
		// constructor runs.
		args.putLong("artist_id", artist_id);
		setArguments(args);
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Requires arguments to exist; a fragment built only with the no-argument constructor and
		// never given arguments would fail here.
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
		// The fetch runs only while nothing is loaded, so returning to the fragment after a
		// successful load reuses the list.
		if( users == null )
			new FriendTopListenersTask().execute( artist_id );
		// Set on every resume, whether or not data has arrived yet.
		getListView().setOnItemClickListener( listItemListener );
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

	public void populateAdapter( Group<User> obj ) {
		// The task can finish after the fragment is detached or its view destroyed, so nothing is
		// touched then.
		if( ( getActivity() == null ) || ( getView() == null ) ) {
			return;
		}
		// A null or empty group clears the list and leaves users null.
		if( ( obj == null ) || ( obj.size() == 0 ) ) {
			setListAdapter( null );
			return;
		}

		users = obj;
		for( User user : users ) {
			boolean bestfan = user.bestfan;

		}
		UserListAdapter userAdapter = new UserListAdapter( getActivity(),
						NORMAL );
		userAdapter.setGroup( users );
		setListAdapter( userAdapter );
	}

	// ******* START FRIEND TOPLISTENERS TASK

	private class FriendTopListenersTask extends
					AsyncTask<Long, Void, Group<User>> {
		private final static String TAG = "FriendTopListenersTask";
		private final static boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Group<User> doInBackground( Long... params ) {
			Group<User> group;
			try {
				// The exception is kept for onPostExecute, which runs on the main thread and can
				// show it.
				group = drabedex.artistFriendTopListener( params[0] );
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
					NotificationsUtil.ToastReasonForFailure( getActivity(),
									mException );
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// ******* END FRIEND TOPLISTENERS TASK

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick( AdapterView<?> parent, View view, int pos,
						long id ) {
			// The cast holds because the only adapter this fragment sets is a UserListAdapter.
			User user = (User) ( (Adapter) parent.getAdapter() ).getItem( pos );
			Intent intent = new Intent( getActivity(), UserActivity.class );
			intent.setAction( android.content.Intent.ACTION_VIEW );
			intent.putExtra( "com.drabedex.USER_ID", user.id );
			intent.putExtra( "com.drabedex.USER_NAME", user.nickname );

			startActivity( intent );
		}
	};

}
