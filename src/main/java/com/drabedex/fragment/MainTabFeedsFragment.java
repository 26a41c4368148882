/*
 * Shows a paged feed of friends' comments in a pull-to-refresh list. Once the activity exists,
 * onActivityCreated binds the list, sets the pull and swipe listeners and calls refresh. refresh
 * resets the paging state and starts a FriendsFeedsTask, which fetches a page off the main thread.
 * populateAdapter then merges that page into mListStateHolder and rebuilds a MergeAdapter. While
 * more pages exist, a scroll listener starts the next task from the last comment's id, and the
 * loading flag holds back further requests until that page lands; swipe messages reach the
 * handler, which marks a comment deletable.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.util.ListItemGestureListener;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class MainTabFeedsFragment extends DrabedexListFragment implements Refreshable {

	private TextView artistname; 
	private TextView title;	
	private ImageView previewClose;
	private LinearLayout previewLayout;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * Client shared by every FriendsFeedsTask for its feed request.
	 */
	Drabedex drabedex = new Drabedex("api.example");	
	private ImageView buyButton; 

    protected ImageLoader imageLoader = ImageLoader.getInstance();  
    boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
    /**
     * With both flags true, image loading pauses while the list is dragged and while it flings.
     */
    PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);
    /**
     * Set when a scroll starts the next page and cleared when that page arrives or fails, so
     * repeated onScroll calls near the end start only one request.
     */
    private boolean loading;
    private FriendsFeedsTask mFeedsTask;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(
				R.layout.loadable_pull_refresh_list_activity, null);

		return view;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is only available here, after onCreateView has returned the layout.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);		
		initUi();
		// Must follow initUi, because populateAdapter uses actualListView and its listeners.
		refresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void refresh() {
		// Zero index and offset make the rebuilt list open at the top, and a null list makes
		// populateAdapter replace rather than append.
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		pixel_difference = 0;		
		if (mFeedsTask != null) {
			// A task cancelled this way skips onPostExecute, so a stale page is not merged into
			// the fresh list.
			mFeedsTask.cancel(true);
		}
		mFeedsTask = new FriendsFeedsTask();
		// Zero asks for the first page; later pages pass the last loaded comment id instead.
		mFeedsTask.execute(0l);
	}
	
	@Override
	public boolean isEmpty() {
		return mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty();
	}

	public void initUi () {
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		// A sideways swipe over the user's own post offers its delete button (the handler below).
		gestureDetector = new GestureDetector(new ListItemGestureListener(actualListView, handler));
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		actualListView.setOnTouchListener(gestureListener);
	}

	private class FriendsFeedsTask extends AsyncTask<Long, Void, Comments> {
		private static final boolean DEBUG = false;
		private static final String TAG = "FriendsFeedsTask";
		private Exception mException;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Comments doInBackground(Long... params) {
			Comments comments = null;
			try {
				// params[0] is 0 for the first page or the id of the last loaded comment.
				comments = drabedex.feed(params[0]);
			} catch (Exception e) {
				// The error is kept for onPostExecute, which reports it with a toast.
				mException = e;
			}
			return comments;
		}
		
		@Override
		protected void onPostExecute(Comments comments) {
			if (comments != null) {
				populateAdapter(comments);
			} else {
				loading = false;
				// The fragment may have been detached while the request ran; the early return also
				// skips onRefreshComplete.
				if (getActivity() == null || getView() == null) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}	
			mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		protected void onCancelled() {
		}
	}	

	/**
	 * Rebuilds the whole adapter for each page. For example, a first page of 20 comments with
	 * hasnext gives 20 feed rows, a LoadMoreView and an empty view; after a second page of 20 the
	 * same layout holds 40 rows.
	 */
	public void populateAdapter(Comments comments) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		// AbsListView holds one scroll listener, so the paging listener set below replaces this
		// image-pausing one and passes each call on to it.
		actualListView.setOnScrollListener(listener);
		MergeAdapter adapter = new MergeAdapter();
		
		if (mListStateHolder.comments == null) {
			mListStateHolder.comments = comments;
		} else {
			mListStateHolder.comments.commentsList.addAll(comments.commentsList);
		}
		
		// Paging follows the flag of the newest page only.
		mListStateHolder.hasNext = comments.hasnext;
		
		if (comments.friend_count == 0) {
			// With no friends, a help row goes first, above either the feed or the add-friend
			// view.
			View helpView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_feed_help, null);
			
			adapter.addView(helpView);

		}
		
		if (!mListStateHolder.comments.commentsList.isEmpty()) {
				
				
				// The last comment's id is the cursor sent with the next page request.
				mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size() - 1).id;
				
				friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true, false);
				setOnClickListenerHelper(friendsFeedAdapter);
				
				friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);
				adapter.addAdapter(friendsFeedAdapter);
				
				if (mListStateHolder.hasNext) {
					LoadMoreView mLoadMoreView = new LoadMoreView(getActivity());                
					mLoadMoreView.setloading();            
					adapter.addView(mLoadMoreView);
					
					View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
					adapter.addView(emptyView);
					
					
					actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {							
							listener.onScrollStateChanged(view, scrollState);
						}
		
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

							// Load the next page once the end of the list is visible
							if(firstVisibleItem + visibleItemCount == totalItemCount && !loading && totalItemCount != 0){
								loading = true;
								mListStateHolder.lastIndex = firstVisibleItem+1;
			                    View v = actualListView.getChildAt(1);
			                    pixel_difference = (v == null) ? 0 : v.getTop();
			                    
								mFeedsTask = new FriendsFeedsTask();
								mFeedsTask.execute(mListStateHolder.lastId);
							}
						}
					});	
				}
			
		} else {
			// An empty feed shows a button that opens AddFriendsActivity.
			RelativeLayout view = (RelativeLayout)LayoutInflater.from(getActivity())
					.inflate(R.layout.list_empty_addbutton, null);
			
			final Button addFriendButton = (Button)view.findViewById(R.id.addfriend_button);
		    addFriendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		           	 Intent intent = new  Intent(getActivity(),AddFriendsActivity.class);
		           	 startActivity(intent);					
				}
		    });
		    
		    adapter.addView(view);		    

		}
		
		// Fast scroll turns on past 50 comments and is never turned off again here.
		if (mListStateHolder.comments.commentsList.size() > 50){
			getListView().setFastScrollEnabled(true);
		}	
		
		// Setting a new adapter resets the scroll position, which the next line restores.
		this.setListAdapter(adapter);
		actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);  
		// Clearing the flag lets the scroll listener request the next page.
		loading=false;
	}
		

	
	/**
	 * Handles message 2, with msg.arg1 used as the adapter position of the swiped row.
	 */
	private final Handler handler = new Handler(){
		@Override public void handleMessage(Message msg){
			switch(msg.what){
			case 2:
				Comment selectedComment = null;
				try {
					// Footer and help rows are not Comments and are ignored. An exception from
					// getItem, such as an out-of-range position, is swallowed and leaves
					// selectedComment null.
					if (actualListView.getAdapter().getItem(msg.arg1) instanceof Comment) {
						selectedComment = (Comment) actualListView.getAdapter().getItem(msg.arg1);
					} 
				} catch (Exception e) {

				}
				// Mark the comment as deletable for its author or the owner of the profile it was posted on
				if (selectedComment != null) {
					if (selectedComment.user.id == Preferences.getUserId()) {
						selectedComment.showDelete = true; 
					} else if (selectedComment.type.contentEquals("U")){
						if (selectedComment.object_id == Preferences.getUserId()) {
							selectedComment.showDelete = true;
						}
					} 
					
					// The list may wrap the MergeAdapter in a HeaderViewListAdapter, so the
					// refresh is sent to whichever adapter holds the rows, redrawing them with the
					// delete button.
					if (actualListView.getAdapter() instanceof MergeAdapter) {
						((MergeAdapter)actualListView.getAdapter()).notifyDataSetChanged();
					} else if (actualListView.getAdapter() instanceof FriendsFeedsListAdapter){
						((FriendsFeedsListAdapter)actualListView.getAdapter()).notifyDataSetChanged();
					} else if (actualListView.getAdapter() instanceof HeaderViewListAdapter){
						((MergeAdapter)((HeaderViewListAdapter)actualListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
						
				}
				break;
			default:
				break;
			}}
	};
}
