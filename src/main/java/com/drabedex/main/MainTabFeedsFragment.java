/*
 * Shows the friends feed as a pull-to-refresh list that loads further pages as the user scrolls to
 * its end. refresh clears the paging state kept in mListStateHolder, bumps feedGeneration and
 * starts a FriendsFeedsTask for id 0; the scroll listener later starts tasks for the id of the
 * last loaded comment. Each result goes to populateAdapter, which appends the page to the stored
 * list, rebuilds a MergeAdapter from all of it and restores the scroll position. The loading flag
 * allows one next-page request at a time, and feedGeneration lets results from before the latest
 * refresh be dropped. A Handler reacting to message 2 marks a comment as deletable by the current
 * user and redraws the list.
 */
package com.drabedex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class MainTabFeedsFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.example");
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
	/**
	 * Built once at field initialisation, so it keeps the two flag values held at that moment; it
	 * pauses image loading while the list scrolls or flings.
	 */
	PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);

	protected FriendsFeedsListAdapter friendsFeedAdapter;

	private TextView artistname, title;
	private ImageView previewClose, buyButton;
	private LinearLayout previewLayout; 
	/**
	 * True from the moment a next-page request starts until populateAdapter finishes or the
	 * request fails; it stops repeated onScroll calls from starting duplicate requests.
	 */
	private boolean loading;
	/**
	 * Incremented by each refresh; every FriendsFeedsTask copies it when constructed and compares
	 * it on completion.
	 */
	private int feedGeneration;
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so getView returns the inflated layout and the lookups and
		// first refresh can happen here.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
        mRefresher.setForcedRefreshable(true);
		initUi();
		refresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void refresh() {
		// A lastIndex and pixel_difference of 0 put the rebuilt list back at the top, and a null
		// comments list makes populateAdapter replace instead of append.
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		pixel_difference = 0; 
		// Incremented before the task is created, so the new task carries the new value while
		// tasks already running hold an older one.
		feedGeneration++;
		FriendsFeedsTask feedsTask = new FriendsFeedsTask();
		// Id 0 asks for the first page; later pages pass the id of the last loaded comment.
		feedsTask.execute((long) 0);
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

	public void populateAdapter(Comments comments) {
		
		// A task can finish after the fragment has left its activity or lost its view; the page is
		// then dropped without touching the stored list.
		if(getActivity() == null || getView() == null){
			return;
		}
		
		// Image loading pauses during scrolling by default; when another page exists, this
		// listener is replaced by the paging listener below.
		actualListView.setOnScrollListener(listener);
		// A new adapter is assembled on every call from the whole stored list, and its rows appear
		// in the order they are added.
		MergeAdapter adapter = new MergeAdapter();
		
        // The first page is stored as is and later pages are appended to it, so the list holds
        // everything loaded since the last refresh.
        if (mListStateHolder.comments == null) {
        	mListStateHolder.comments = comments;
        } else {
        	mListStateHolder.comments.commentsList.addAll(comments.commentsList);
        }

        // Only the latest page decides whether more can be loaded.
        mListStateHolder.hasNext = comments.hasnext;

		// With no friends, a help row is put first, even above loaded comments.
		if (comments.friend_count == 0) {
		    LayoutInflater inflater = LayoutInflater.from(getActivity());
			View helpView = inflater.inflate(R.layout.list_item_feed_help, null);
			adapter.addView(helpView);
		}
		
		if(!mListStateHolder.comments.commentsList.isEmpty()) {
			// The id of the last comment is the cursor for the next request: if the list ends with
			// a comment of id 812, the next task calls feed(812).
			mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size()-1).id;
			friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true, false);
			setOnClickListenerHelper(friendsFeedAdapter);
			friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);
			adapter.addAdapter(friendsFeedAdapter);
			
	    	if(mListStateHolder.hasNext){
				// The loading row and the empty row after it are the last rows of the list, so
				// scrolling them into view is what triggers the next load.
				LoadMoreView mLoadMoreView = new LoadMoreView(getActivity());
				mLoadMoreView.setloading();
				adapter.addView(mLoadMoreView);
				
				LayoutInflater inflator = LayoutInflater.from(getActivity());
				View empty = inflator.inflate(R.layout.empty_view, null);
				adapter.addView(empty);
				
				actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {				
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Load the next page once the end of the list becomes visible
						if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && totalItemCount != 0) {
							loading = true;
							// The position one below the first visible row and the top offset of
							// the second visible child are saved, so setSelectionFromTop can put
							// that same row at the same height once the adapter is replaced.
							mListStateHolder.lastIndex = firstVisibleItem + 1;
							View v = actualListView.getChildAt(1);
							pixel_difference = (v == null) ? 0 : v.getTop();
							FriendsFeedsTask feedsTask = new FriendsFeedsTask();
							feedsTask.execute(mListStateHolder.lastId);
						}
				    }
				});
	    	}
		} else {
			// With no comments, a row is shown whose button opens AddFriendsActivity.
			RelativeLayout addFriends = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_addbutton, null);
			Button addFriendsBtn = (Button) addFriends.findViewById(R.id.addfriend_button);

			addFriendsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent friends = new Intent(getActivity(), AddFriendsActivity.class);
					startActivity(friends);
				}
			});
			adapter.addView(addFriends);
		}

		// Fast scroll is switched on once the list passes 50 comments, so 51 enables it and 50
		// does not; nothing here switches it off.
		if (mListStateHolder.comments.commentsList.size()>50) {
		    getListView().setFastScrollEnabled(true);
		}

		// Setting a new adapter moves the list back to the top, so the saved position is applied
		// straight after.
		setListAdapter(adapter);
		actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);

		// Cleared only after the new adapter is in place, so the scroll listener may then request
		// the following page.
		loading = false;
    }
    
	/**
	 * Reads msg.arg1 as a position in the list's current adapter, which also counts the help,
	 * loading and other non-comment rows.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: {
					Comment song = null;
					try {
						// Rows that are not comments are ignored, and any exception from the
						// lookup, such as one for an out-of-range position, is treated the same
						// way.
						if(actualListView.getAdapter().getItem(msg.arg1) instanceof Comment) {
							song = (Comment) actualListView.getAdapter().getItem(msg.arg1);
						}
					} catch (Exception e) {
						song = null;
					}
					
					if(song != null) {
						// A comment becomes deletable when the current user wrote it, or when its
						// type is "U" and its object_id is the current user; nothing here sets it
						// back to false.
						if(song.user.id == Preferences.getUserId()) {
							song.showDelete = true;
						} else if (song.type.contentEquals("U") && song.object_id == Preferences.getUserId()) {
							song.showDelete = true;
						}
						
						// The attached adapter may be the MergeAdapter itself or a
						// HeaderViewListAdapter wrapping it, which ListView uses when the list has
						// header or footer views; either way the MergeAdapter is notified so the
						// rows redraw.
						if(actualListView.getAdapter() instanceof MergeAdapter) {
							MergeAdapter adapterWrapper = (MergeAdapter) actualListView.getAdapter();
							adapterWrapper.notifyDataSetChanged();
						} else if (actualListView.getAdapter() instanceof FriendsFeedsListAdapter) {
							FriendsFeedsListAdapter adapterWrapper = (FriendsFeedsListAdapter) actualListView.getAdapter();
							adapterWrapper.notifyDataSetChanged();
						}
						else if (actualListView.getAdapter() instanceof HeaderViewListAdapter) {
							HeaderViewListAdapter adapterWrapper = (HeaderViewListAdapter) actualListView.getAdapter();
							MergeAdapter adapterMain = (MergeAdapter) adapterWrapper.getWrappedAdapter();
							adapterMain.notifyDataSetChanged();
						}

					}
					break;
				}
			}
		}
	};

    private class FriendsFeedsTask extends AsyncTask<Long, Void, Comments> {

		private static final String TAG = "FriendsFeedsTask";
    	private static final boolean DEBUG = false;
    	
    	private Exception mException;
    	/**
    	 * Initialised when the task is constructed on the UI thread, before execute, so it records
    	 * the generation current at request time.
    	 */
    	private final int mGeneration = feedGeneration;
		
    	@Override
		protected void onPreExecute() {
		}
    	
		@Override
		protected Comments doInBackground(Long... params) {
			
			Comments comments = null;
			try {
				// params[0] is the id passed to feed, 0 for the first page.
				comments = drabedex.feed(params[0]);
			} catch(Exception e) {
				mException = e;
			}
			return comments;
		}

		@Override
		protected void onPostExecute(Comments comments) {			
			// Results requested before the latest refresh are dropped.
			if (mGeneration != feedGeneration) {
				// Returns before onRefreshComplete; the task of the newer refresh calls it when
				// that task finishes.
				return;
			}
			if (comments != null) {
				populateAdapter(comments);
			} else {
				// Clearing loading here lets the next scroll to the end retry the request;
				// mException is null if feed returned null without throwing.
				loading = false;
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Ends the pull-to-refresh indicator after both success and failure.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
		}
    }
}
