/*
 * Shows a concert's comments as a pull-to-refresh list that loads more pages as the user scrolls.
 * onResume wires up the list and calls refresh, which clears the saved list state, increments
 * feedGeneration and starts ConcertCommentTask with a cursor of 0. The task fetches a page off the
 * main thread and hands it to populateAdapter, which appends it to mListStateHolder.comments and
 * rebuilds the adapter. When the server reports more pages, scrollListener requests the next one
 * with the last comment id once the list bottom is visible. The loading flag stops it from
 * starting another request until the pending one returns.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.types.Comments;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.view.LoadMoreView;

public class ConcertFeedsFragment extends DrabedexListFragment implements Refreshable{
    public static final int NORMAL = 1;
	Drabedex drabedex = new Drabedex("api.concertapp.example");
	private long concert_id;
    private boolean loading;
    /**
     * Each ConcertCommentTask copies this when it is constructed and drops its result if a refresh
     * has changed it since. For example, a page request made at generation 1 that returns after
     * refresh moved this to 2 is ignored.
     */
    private int feedGeneration;
    SeparatedListAdapter sepAdapter;

	public ConcertFeedsFragment(){}
	/**
	 * The id goes into the arguments bundle so that onAttach can restore it after the system
	 * rebuilds the fragment through the no-argument constructor.
	 */
	public ConcertFeedsFragment(long id){
		this.concert_id = id;
		Bundle args = new Bundle();
		args.putLong("concert_id", concert_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This needs the bundle set by the id constructor; without arguments, getArguments()
		// returns null.
		concert_id = getArguments().getLong("concert_id");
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
	}
	
	public void setLoading(){
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is looked up here because the view exists only after onCreateView. Every resume
		// creates a new Refresher and reloads from the first page.
		mPullRefreshListView = (PullToRefreshListView)this.getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
        mRefresher.setForcedRefreshable(true);
        initUi();
		refresh();
	}
	
	@Override
    public void refresh() {
        // Resetting the position to index 0 with offset 0 and dropping the comments makes
        // populateAdapter treat the next result as the first page rather than appending it.
        pixel_difference = 0;
        mListStateHolder.lastIndex = 0;
        mListStateHolder.comments = null;
        feedGeneration++;
        // A cursor of 0 asks for the first page; scrollListener passes the last comment id for
        // later pages.
        new ConcertCommentTask().execute(concert_id,(long)0);
    }

    @Override
    public boolean isEmpty() {
        return mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty();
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
	
	/**
	 * Merges one page into the shared state, rebuilds the whole adapter from the full list and
	 * then restores the scroll position. The guard below is needed because the task can finish
	 * after the fragment has been detached.
	 */
	public void populateAdapter(Comments comments){
		if (getActivity() == null || this.getView() == null) {
			return;
		}
		if (comments.commentsList.isEmpty()) {
			setEmptyView(R.string.leave_story);
			setListAdapter(null);
        }
		MergeAdapter adapter = new MergeAdapter();
		// The first page after a refresh becomes the list, and each later page is appended to it,
		// so the list only grows until the next refresh.
		if (mListStateHolder.comments == null) {
            mListStateHolder.comments = comments;
        }
        else {
            mListStateHolder.comments.commentsList.addAll(comments.commentsList);
        }
        mListStateHolder.hasNext = comments.hasnext;
        if (mListStateHolder.comments.commentsList.size()>0) {
            // The id of the last comment is the cursor for the next page request.
            mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size() - 1).id;
            friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true, false);
            setOnClickListenerHelper(friendsFeedAdapter);
            friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);
            adapter.addAdapter(friendsFeedAdapter);
            // When more pages exist, a loading spinner and a trailing empty view follow the
            // comments and the scroll listener is attached. Otherwise the listener is removed, so
            // no further pages are requested.
            if (mListStateHolder.hasNext) {
                mLoadMoreView = new LoadMoreView(getActivity());
                mLoadMoreView.setloading();
                adapter.addView(mLoadMoreView);
                adapter.addView(LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null));
                this.actualListView.setOnScrollListener(scrollListener);   
            }
            else {
                this.actualListView.setOnScrollListener(null);
            }
        }
        else {
            mListStateHolder.lastIndex = 0;
        }
        this.setListAdapter(adapter);
        // This restores the position that scrollListener recorded; after a refresh both values are
        // 0, so the list shows its top.
        this.actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);
        // Clearing the flag lets scrollListener request the next page.
        loading = false;
	}
	

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {

		}
	};
	
	private class ConcertCommentTask extends AsyncTask<Long, Void, Comments>{
		private static final boolean DEBUG = false;
		private static final String TAG = "ConcertCommentTask";
		private Exception mException;
		/**
		 * This runs at construction on the creating thread, so it captures the generation current
		 * when the request was made.
		 */
		private final int mGeneration = feedGeneration;

		@Override
		protected void onPreExecute(){}
		@Override
		protected Comments doInBackground(Long... params) {
			try {
				return drabedex.concertComment(params[0],params[1]);
				
			} catch (Exception e) {
				mException = e;
			}
			// A null result signals failure, and the exception is kept for the toast.
			return null;
		}

		@Override
		protected void onPostExecute(Comments comments) {
			// Results requested before the latest refresh are dropped.
			if (mGeneration != feedGeneration) {
				return;
			}
			if (comments != null) {
				populateAdapter(comments);
			}
			else {
				// The flag is cleared on failure too, so scrolling to the bottom can retry the
				// request.
				loading = false;
				if (getActivity() == null || getView() == null){
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
			getActivity().finish();			
		}
		
	}
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// This fires when the last visible position reaches the end. For example, 10 + 5 == 15
			// items, and the spinner and empty view count among them.
			if ((firstVisibleItem + visibleItemCount) == (totalItemCount) && 
	                    !loading && totalItemCount != 0 )
            {
				loading = true;
                // Child 1 is the second visible row, at position firstVisibleItem + 1. Its top
                // offset is saved with that index so the rebuilt list puts the same item back at
                // the same height; for example, first 10 gives lastIndex 11.
                int index = firstVisibleItem + 1;
                mListStateHolder.lastIndex = index;
                View v = actualListView.getChildAt(1);
                pixel_difference = (v == null) ? 0 : v.getTop();
                new ConcertCommentTask().execute(concert_id,mListStateHolder.lastId);
            }
		}
	};
}
