/*
 * Shows one user's comment feed in a pull-to-refresh list and fetches pages in the background,
 * appending each page as the user scrolls to the end. refresh resets the paging state and bumps
 * feedGeneration. Each FriendsFeedsTask captures that generation when it is created, so a response
 * that arrives after a newer refresh is dropped. populateAdapter merges each page into
 * mListStateHolder.comments, rebuilds the whole adapter and restores the scroll position. The
 * scroll listener is installed only while the server reports more pages, and the loading flag
 * keeps it from starting a second request before populateAdapter clears the flag.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comments;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.view.LoadMoreView;

public class UserFeedsFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.music.example");
	private long user_id;
	/**
	 * Set by the scroll listener before it requests a page and cleared at the end of
	 * populateAdapter; while it is true, further scroll-to-end events are ignored.
	 */
	private boolean loading;
	/**
	 * Incremented by every refresh; a task whose captured value no longer matches discards its
	 * result.
	 */
	private int feedGeneration;

	SeparatedListAdapter sepAdapter;
	
	public UserFeedsFragment() {
    }	
	
	/**
	 * The id is kept in the arguments too, so a fragment the system rebuilds through the
	 * no-argument constructor requests the same user.
	 */
	public UserFeedsFragment(long user_id) {
	  this.user_id = user_id;
	  Bundle args = new Bundle();
	  args.putLong("user_id", user_id);
	  setArguments(args);
	 }   
	
	@Override
    public void onAttach(Activity activity) {    	
        super.onAttach(activity);
        // Replaces the constructor-set field with the argument value; this runs before
        // onActivityCreated, which starts the first request with it.
        user_id = getArguments().getLong("user_id");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);  
        setLoading();        
        // The pull list must be found before initUi reads its inner list view, and refresh runs
        // last so that actualListView exists before any task can reach populateAdapter.
        this.mPullRefreshListView = (PullToRefreshListView)getView().findViewById(R.id.pull_refresh_list);
        this.mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);
    	initUi();
    	refresh();
    }	
    
   	@Override
	public void refresh() {
		// Clearing the comments makes the next populateAdapter replace the list instead of
		// appending to it, and the zero index and offset scroll it back to the top.
		pixel_difference = 0;
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		// Incremented before the task is constructed, because the task copies the generation when
		// it is created.
		feedGeneration++;
		new FriendsFeedsTask().execute(user_id, 0l);
	}	

   	@Override
	public boolean isEmpty() {
		// Returns true both before any page has arrived and when the accumulated list has no
		// entries.
		return ((mListStateHolder.comments == null) || (mListStateHolder.comments.commentsList.isEmpty()))? true : false;
	}	
   	
   	public void initUi() {
   		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
	    	@Override
	    	public void onRefresh() {
	    		refresh();
	    	}
		});
		
   	}
   	
   	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {	    
		public void onScrollStateChanged(AbsListView view, int scrollState) {  
		}
		public void onScroll(
				AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {				
			// This fires once the footer rows are on screen, for example first 5 + visible 5 ==
			// total 10.
			if(firstVisibleItem + visibleItemCount == totalItemCount) {				
				if(loading)
					return;		
				loading = true;
				// Next page init
				mListStateHolder.lastIndex = firstVisibleItem+1;
	    		View v = actualListView.getChildAt(1);
	    		pixel_difference = (v == null) ? 0 : v.getTop();
	    		// The id of the last loaded comment serves as the cursor for the next page.
	    		new FriendsFeedsTask().execute(user_id, mListStateHolder.lastId);
			}
		}
    };
   	
	private class FriendsFeedsTask extends AsyncTask<Long, Void, Comments> {
		private static final boolean DEBUG = false;
		private static final String TAG = "FriendsFeedsTask";
		private Exception mException;
		/**
		 * Captured from the outer fragment when the task object is created, not when it executes.
		 */
		private final int mGeneration = feedGeneration;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Comments doInBackground(Long... params) {
			Comments comments = null;
			try {
				// Any exception is stored and null is returned, so onPostExecute treats null as
				// failure.
				comments = drabedex.userComment(params[0], params[1]);
			} catch (Exception e) {
				mException = e;
			}
			return comments;
		}

		@Override
		protected void onPostExecute(Comments comments) {
			// Results requested before the latest refresh are dropped.
			if (mGeneration != feedGeneration) {
				return;
			}
			if (comments != null) {
				populateAdapter(comments);
			} else {
				// If the view is gone, the task returns without a toast and without stopping the
				// indicators.
				if (getActivity() == null || getView() == null) 
					return;
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}
			// Reached after a successful page and after a shown failure; it stops the pull
			// indicator and the loading image.
			mPullRefreshListView.onRefreshComplete();
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
			getActivity().finish();
		}
	}   	

	public void populateAdapter(Comments comments) {
		if (getActivity() == null || getView() == null) 
			return;

		// This tests only the newest page, so an empty later page also swaps the empty view; the
		// message differs between the signed-in user's own feed and another user's.
		if(comments.commentsList.size() == 0) {
			if(this.user_id == Preferences.getUserId()) {
				setEmptyView(R.string.no_results);
			} else {
				setEmptyView(R.string.leave_story);
			}
		}	
		
		MergeAdapter adapter = new MergeAdapter();
		// The first page becomes the accumulated list, and each later page is appended to it.
		if (mListStateHolder.comments == null) 
			mListStateHolder.comments = comments;  
    	else
    		mListStateHolder.comments.commentsList.addAll(comments.commentsList);
    	
    	// The newest page alone decides whether paging continues.
    	mListStateHolder.hasNext = comments.hasnext;
    	
		if(mListStateHolder.comments.commentsList.size() > 0) {	
			mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size() - 1).id;
			
			// A new adapter is built over the whole accumulated list on each page; replacing the
			// list adapter resets the scroll, which is why the position is restored below.
			friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true, false);
			setOnClickListenerHelper(friendsFeedAdapter);
			friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);				
			adapter.addAdapter(friendsFeedAdapter);
			
			if(mListStateHolder.hasNext) {
				// The load-more row and the trailing empty view form the footer whose appearance
				// triggers the scroll listener.
				mLoadMoreView = new LoadMoreView(getActivity());
				mLoadMoreView.setloading();
				adapter.addView(mLoadMoreView);			        
				View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
				adapter.addView(emptyView);
				actualListView.setOnScrollListener(scrollListener);
			} else {
				actualListView.setOnScrollListener(null);
			}
		} else {
			// With no comments at all, the list restores to the top.
			mListStateHolder.lastIndex = 0;
		}		
		setListAdapter(adapter);
		//show old scroll
		actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);
		// Cleared only here, so a failed page request leaves further scroll loads blocked.
		loading = false;
	}
	
	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
}
