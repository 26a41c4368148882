/*
 * Shows the artist part of a search held by SearchActivity and acts on a tapped artist according
 * to the activity's mode. On each resume it clears the list and copies result, query and mode from
 * the host, so the host must be a SearchActivity. In "MENU_SEARCH" mode a tap opens the artist
 * page; in any other mode the artist is written as a comma-joined string to mironid and the
 * activity closes.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.drabedex.R;
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.SearchActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Artist;
import com.drabedex.types.Group;
import com.drabedex.types.SearchResult;
import com.drabedex.widget.adapter.ArtistListAdapter;

public class ArtistSearchFragment extends DrabedexListFragment {
	private Activity mActivity;
	private Group<Artist> artists;
	private ArtistListAdapter artistAdapter;
	public SearchResult mResult;
	int lastIndex;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings( "unused" )
		public void onItemClick( AdapterView<?> parent, View view, int position,
						long id ) {
			Artist artist = (Artist) ( (Adapter) parent.getAdapter() )
							.getItem( position );

			// mMode is copied from the host in onResume, before populateAdapter attaches this
			// listener.
			if( mMode.contentEquals( "MENU_SEARCH" ) ) {
				Intent intent = new Intent( getActivity(), ArtistActivity.class );

				intent.putExtra( "com.drabedex.ARTIST_ID", artist.id );
				intent.putExtra( "com.drabedex.ARTIST_NAME", artist.name );

				startActivity( intent );
			} else {
				// Example: id 42, name "Foo", photo "p.jpg" give "artist,42,Foo,p.jpg".
				String ret = new String( "artist," + ( new Long( artist.id ) ).toString() + ","
								+ artist.name + "," + artist.photo );
				mironid.userCommentSearch = ret;
				getActivity().finish();
			}
		}
	};
	private String mQuery;
	private String mMode;

	public ArtistSearchFragment() {
		mResult = new SearchResult();
	}

	public ArtistSearchFragment( String query ) {
		mResult = new SearchResult();
		mQuery = query;
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		mActivity = activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_artist_concert, null );
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		initEmptyLoading();
		// In "USER_COMMENT" mode the empty view shows the user_search text instead.
		if( ((SearchActivity) mActivity).mMode.contentEquals( "USER_COMMENT" ) ) {
			setEmptyView( R.string.user_search );
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		{
			// Cleared first so an old list does not stay visible when the host has no result.
			setListAdapter( null );
			mResult = ( (SearchActivity) activity ).mResult;
			mQuery = ( (SearchActivity) activity ).mQuery;
			mMode = ( (SearchActivity) activity ).mMode;
			if( mResult != null )
				populateAdapter( mResult.artists );
		}
	}

	@SuppressWarnings( "deprecation" )
	public void populateAdapter( Group<Artist> artists ) {
		if( ( getActivity() == null ) || ( getView() == null ) ) {
			return;
		}
		// artists must be non-null; an empty group shows the no_results text instead of a list.
		if( artists.size() > 0 ) {
			// Display mode 5 for ArtistListAdapter rows.
			artistAdapter = new ArtistListAdapter( getActivity(), 5 );
			artistAdapter.setGroup( artists );
			setListAdapter( artistAdapter );

		} else {
			setEmptyView( R.string.no_results );
		}
		// Attached even when the list is empty, so it is ready for the next resume's results.
		getListView().setOnItemClickListener( itemClickListener );
	}

}
