/*
 * Lists concert search results held by the hosting SearchActivity and acts on a tap according to
 * that activity's mode. onResume copies the result, query and mode from the activity and fills the
 * list through populateAdapter. In MENU_SEARCH mode a tap opens ConcertActivity. In any other mode
 * the tapped concert is written to mironid.userCommentSearch as a comma-joined string and the
 * activity finishes. The host must be a SearchActivity, since it is cast to one.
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
import com.drabedex.activity.ConcertActivity;
import com.drabedex.activity.SearchActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.SearchResult;
import com.drabedex.widget.adapter.ConcertListAdapter;

public class ConcertSearchFragment extends DrabedexListFragment {
	
	private Activity mActivity;
	private ConcertListAdapter concertAdapter;
	private Group<Concert> concerts;
	private String mQuery;
	
	public SearchResult mResult = new SearchResult();
	private String mMode;
	
	 public ConcertSearchFragment() 
	 {
		 
	}
	 
	 public ConcertSearchFragment(String query) 
	 {
		 mQuery = query;
		 
	 }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mActivity = activity;
		
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        initEmptyLoading();
        
        // In USER_COMMENT mode the empty list shows its own hint text.
        if(((SearchActivity)mActivity).mMode.contentEquals("USER_COMMENT"))
        	setEmptyView(R.string.user_search);
        
    }
	
	@Override
    public void onResume()
	{
		super.onResume();
		
		// The adapter is cleared on each resume so the list is rebuilt from the activity's current
		// result.
		setListAdapter(null);
		
		mResult = ((SearchActivity)activity).mResult;
		mQuery = ((SearchActivity)activity).mQuery;
		mMode = ((SearchActivity)activity).mMode;
		
		// A null result leaves the list cleared, with no empty-view text set.
		if(mResult != null)
			populateAdapter(mResult.concerts);

	}
	
	public void populateAdapter(Group<Concert> concerts) {
		
		if (getActivity() == null || getView() == null) {
	           return;
	    }
	
		// concerts must not be null here; a group of size 0 shows the no_results text instead of
		// an adapter.
		if(concerts.size() >0){
			concertAdapter = new ConcertListAdapter(getActivity(), 3);
			concertAdapter.setGroup(concerts);
			
			setListAdapter(concertAdapter);
		}
		else 
		{
			setEmptyView(R.string.no_results);
		
		}
		
		// The listener is attached in both branches, so it also exists over an empty list.
		getListView().setOnItemClickListener(listItemListener);
		
	}
	
	
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) 
		{
       		Concert concert = (Concert) ((Adapter) adapterView.getAdapter()).getItem(pos);
       		
       		// Any mode other than MENU_SEARCH, such as USER_COMMENT, takes the return path below.
       		if(mMode.contentEquals("MENU_SEARCH"))
       		{
       			Intent i = new Intent(getActivity(), ConcertActivity.class);
           		i.setAction(Intent.ACTION_VIEW);
           		i.putExtra("com.drabedex.CONCERT_ID", concert.id);
           		i.putExtra("com.drabedex.CONCERT_NAME", concert.name);
           		startActivity(i);
       		}
       		else
       		{
       			// hand the picked concert back to the comment screen
       			String ret = "concert,"+ new Long(concert.id).toString()+","+concert.name+","+concert.image;
       			// The stored string has the form concert,<id>,<name>,<image>; for example id 42
       			// gives a value starting "concert,42,".
       			mironid.userCommentSearch = ret;
       			getActivity().finish();
       		} 		
			
		}
	};
}
