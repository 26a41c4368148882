/*
 * Builds an artist profile header (play counts, friends who listen, top song, listener count, best
 * fan, concerts) and shows it as the single view of a list. The artist either comes ready-made
 * through the Artist constructor, so onActivityCreated renders it at once, or comes by id, so
 * onResume runs ArtistTask and renders its result. When the host is ArtistActivity, the loaded
 * artist also updates its title and menu. Tapping the top song swaps in a top-songs fragment, and
 * alertDialog with sendReport opens a report screen for the shown artist.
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
import android.support.v4.app.FragmentTransaction;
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
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.YouTubeVideo;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.ArtistProfileView;

public class ArtistInfoFragment extends DrabedexListFragment {
	Activity mActivity;
	private long artist_id;
	MergeAdapter adapter;
	private String artist_name;
	/**
	 * Null until an artist is held; while it is non-null onResume fetches nothing. sendReport and
	 * alertDialog read it directly, so they need a loaded artist.
	 */
	public Artist mArtist;
	Drabedex drabedex;
	private ArtistProfileView mProfileView;

	SongActivity.SongStateHolder songStateHolder = new SongActivity.SongStateHolder();

	public ArtistInfoFragment() {
		drabedex = new Drabedex( "api.musicservice.example" );
	}

	/**
	 * fragmentManager and menuItem are used by the top-song click. With the no-argument
	 * constructor, as the system rebuilds the fragment, the manager is the fragment's own and
	 * menuItem stays null.
	 */
	public ArtistInfoFragment( long id, String artist_name, FragmentManager fm,
					MenuItem mI ) {
		drabedex = new Drabedex( "api.musicservice.example" );
		artist_id = id;
		this.artist_name = artist_name;
		fragmentManager = fm;
		menuItem = mI;
		Bundle args = new Bundle();
		// Only the id and name go into the bundle; the manager and menu item are not saved, which
		// is why re-creation falls back as the comment above says.
		args.putLong("artist_id", artist_id);
		args.putString("artist_name", artist_name);
		setArguments(args);
	}

	/** Holds an artist already loaded, so nothing is fetched again. */
	public ArtistInfoFragment( Artist artist ) {
		// Passes null for both manager and menu item, so onAttach fills fragmentManager from
		// getFragmentManager and the song click hides no menu item.
		this( artist.id, artist.name, null, null );
		mArtist = artist;
	}

	public MenuItem menuItem;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		artist_id = getArguments().getLong("artist_id");
		artist_name = getArguments().getString("artist_name");
		// Keeps a manager passed to the constructor and only falls back when none was given.
		if (fragmentManager == null)
			fragmentManager = getFragmentManager();
		mActivity = activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_feeds, null );
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		setLoading();
		// A preloaded artist is rendered here without videos, and hideProgress removes the loading
		// image set just before.
		if( mArtist != null ) {
			populateAdapter( mArtist, null );
			hideProgress();
		}
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage( R.drawable.img_loading );
	}

	@Override
	public void onResume() {
		super.onResume();
		if( mArtist == null ) {
			new ArtistTask().execute( artist_id );
		}
	}

	public void populateAdapter( Artist artist, Group<YouTubeVideo> videos ) {
		if( ( getActivity() == null ) || ( getView() == null ) ) {
			return;
		}
		// Assigning mArtist here also means an artist fetched by ArtistTask stops later resumes
		// from fetching again.
		mArtist = artist;
		mProfileView = new ArtistProfileView( getActivity(), mArtist.id,
						mArtist.name, fragmentManager, menuItem );
		mProfileView.setArtist( mArtist );

		// Worked case: myPlayCount 3, friend_listener_count 4, top friend "Ann" gives the You
		// string, a space, "Ann " and then friendfan_label formatted with 3. With a count of 1
		// only the nickname is added.
		String desc = new String( "" );
		if( mArtist.myPlayCount > 0 ) {
			desc = getString( R.string.You ) + " ";
		}
		// friend_top_listener must be non-null whenever the count is above zero. With a count of 0
		// the whole block is hidden, and any "You" already in desc is not shown.
		if( mArtist.friend_listener_count > 0 ) { // handle friends....
			desc = desc + mArtist.friend_top_listener.nickname + " ";
			if( mArtist.friend_listener_count > 1 ) {
				desc = desc
								+ String.format( getString( R.string.friendfan_label ),
												( mArtist.friend_listener_count - 1 ) );
			}
			mProfileView.mBothTextDesc.setText( desc );
		} else {
			mProfileView.mBothLayout.setVisibility( View.GONE );
		}

		// Built fresh on each render; only the profile view is added, so the list holds one header
		// item.
		MergeAdapter adapter = new MergeAdapter();

		if( mArtist.topSong != null ) {
			mProfileView.mSongLayout.setOnClickListener( songListener );
			mProfileView.mSongTitle.setText( mArtist.topSong.title );
		} else {
			mProfileView.mSongLayout.setVisibility( View.GONE );
		}

		if( mArtist.listenerCount > 0 ) {
			mProfileView.mListenerCountTextDesc.setText( String
							.valueOf( mArtist.listenerCount ) );
		} else {
			mProfileView.mListenerCountLayout.setVisibility( View.GONE );
		}

		if( mArtist.toplistener != null ) {
			mProfileView.mBestFanTextDesc
							.setText( mArtist.toplistener.username + " " + getString( R.string.isbestfan ) );
		} else {
			mProfileView.mBestFanLayout.setVisibility( View.GONE );
		}

		String concertDesc;
		// An artist on tour shows the upcoming count, otherwise the past count, e.g. ontour_count
		// 0 and past_count 5 give the past_concerts string plus " (5)".
		if( artist.ontour_count > 0 ) {
			mProfileView.setOnTour( artist );

			concertDesc = ( getString( R.string.upcoming_concerts ) ) + " (";
			concertDesc = concertDesc
							+ ( new Integer( artist.ontour_count ).toString() ) + ")";
			mProfileView.mConcertTextDesc.setText( concertDesc );
		} else {
			concertDesc = ( getString( R.string.past_concerts ) ) + " (";
			concertDesc = concertDesc
							+ ( new Integer( artist.past_count ).toString() ) + ")";
			mProfileView.mConcertTextDesc.setText( concertDesc );
		}

		// With both counts zero the text set above is hidden along with its layout.
		if( ( artist.ontour_count == 0 ) && ( artist.past_count == 0 ) ) {
			mProfileView.mConcertLayout.setVisibility( View.GONE );
		}
		mProfileView.mMyPlayCountTextDesc.setText( String
						.valueOf( mArtist.myPlayCount ) );
		mProfileView.mTotalTextDesc.setText( String.valueOf( mArtist.playCount ) );

		// HEADER BLOCK VIEW
		adapter.addView( mProfileView );
		// Replaces any adapter from an earlier render.
		setListAdapter( adapter );

	}

	View.OnClickListener songListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			// The new fragment replaces main_content and goes on the back stack, so Back returns
			// to this profile; the menu item is hidden only if the constructor received one.
			ArtistTopSongsFragment artistTopsong = new ArtistTopSongsFragment(
							artist_id );
			FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
			fragmentTransaction.replace( R.id.main_content, artistTopsong,
							"ARTIST_TOPSONG" );
			fragmentTransaction.addToBackStack( null );
			fragmentTransaction.setTransition(
							FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
			fragmentTransaction.commit();
			if( menuItem != null ) {
				menuItem.setVisible( false );
			}

		}
	};

	// REPORT BUTTON SECTION
	public void sendReport( String title, String type, String subtype ) {
		// Every extra describes mArtist, so this must not run before an artist is loaded.
		Intent intent = new Intent( getActivity(), CommentWriteActivity.class );
		intent.setAction( android.content.Intent.ACTION_VIEW );
		intent.putExtra( "com.drabedex.DESC", title );
		intent.putExtra( "com.drabedex.TYPE", type );
		intent.putExtra( "com.drabedex.SBUTYPE", subtype );
		intent.putExtra( "com.drabedex.ID", mArtist.id );
		intent.putExtra( "com.drabedex.PHOTOURL", mArtist.photo );
		intent.putExtra( "com.drabedex.MODE", "report" );
		startActivity( intent );
		// Applied after startActivity so the report screen slides up while this one holds still.
		getActivity().overridePendingTransition( R.anim.slide_up, R.anim.hold );
	}

	public void alertDialog() {

		int resId;

		// A top song with a non-empty preview_a selects the array with the preview option;
		// otherwise the plain artist options are shown.
		if( ( mArtist.topSong == null ) || TextUtils.isEmpty( mArtist.topSong.preview_a ) ) {
			resId = R.array.report_artist_options;
		} else {
			resId = R.array.report_artist_options_preview;
		}

		new AlertDialog.Builder( getActivity() )
						.setTitle( R.string.report_title )
						.setItems( resId, new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								// The tapped index picks the report: 0 image "I", 1 duplicate "D",
								// 2 preview "P", all of type "A". An ActivityNotFoundException
								// from sendReport is caught and dropped, so the dialog just
								// closes.
								switch( which ) {

								case 0:
									// rportImage....
									try {
										sendReport( getString( R.string.report_image ), "A", "I" );
									} catch( ActivityNotFoundException e ) {

									}
									break;
								case 1:
									// reportDuplicate....
									try {
										sendReport( getString( R.string.report_duplicate_artist ),
														"A", "D" );
									} catch( ActivityNotFoundException e ) {

									}
									break;
								case 2:
									// rportPreview....
									try {
										sendReport( getString( R.string.report_preview ), "A", "P" );
									} catch( ActivityNotFoundException e ) {

									}
									break;

								}
							}
						} ).create().show();

	}

	public class ArtistTask extends AsyncTask<Long, Void, Artist> {
		private final static String TAG = "ArtistTask";
		private final static boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Artist doInBackground( Long... params ) {
			Artist artist;
			try {
				// The exception is saved so onPostExecute can report it on the main thread.
				artist = drabedex.artist( params[0] );
			} catch( Exception e ) {
				mException = e;
				artist = null;
			}
			return artist;
		}

		@Override
		protected void onPostExecute( Artist artist ) {
			if( artist != null ) {
				populateAdapter( artist, null );
				( (ArtistActivity) mActivity ).isArtistExist = true;
				// Only a host that is ArtistActivity receives the artist, rebuilds its options
				// menu and takes the artist name as its title.
				if( mActivity instanceof ArtistActivity ) {
					( (ArtistActivity) mActivity ).setArtist( artist );
					( (ArtistActivity) mActivity ).invalidateOptionMenu();
					( (ArtistActivity) mActivity ).setActionBarTitle( artist.name );
				}
			} else {
				{
					// If detached, the method returns here without hiding progress; otherwise the
					// failure is toasted and the host activity is closed.
					if( ( getActivity() == null ) || ( getView() == null ) ) {
						return;
					}
					NotificationsUtil.ToastReasonForFailure( getActivity(),
									mException );
					getActivity().finish();
				}
			}

			// Reached after a successful load and after a reported failure.
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			// Cancelling also clears the loading image so it does not spin forever.
			hideProgress();
		}
	}

}
