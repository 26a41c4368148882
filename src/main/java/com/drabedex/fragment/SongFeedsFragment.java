/*
 * Shows a song's comment feed, page by page, with pull-to-refresh. refresh resets the paging state
 * in mListStateHolder, inherited from DrabedexListFragment, and requests the first page. Each page
 * goes through populateAdapter, which appends the comments, records the last comment's id and the
 * hasnext flag, and rebuilds a merged adapter with a load-more footer while more pages exist. A
 * scroll listener requests the next page after that last id once the list end is visible, and the
 * loading flag blocks duplicate requests. feedGeneration ties each task to the refresh current
 * when it was created, so pages requested before a later refresh are discarded, and a failed
 * request shows a toast and finishes the hosting activity.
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
import com.drabedex.activity.ArtistActivity;
import com.drabedex.activity.SongActivity;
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

/**
 * The song feeds fragment class.
 */
public class SongFeedsFragment extends DrabedexListFragment implements Refreshable {
	Drabedex drabedex = new Drabedex("api.tuneshare.example");

	SeparatedListAdapter sepAdapter;

	SongActivity.SongStateHolder songStateHolder = new SongActivity.SongStateHolder();
	ArtistActivity.CommentStateHolder commentStateHolder = new ArtistActivity.CommentStateHolder();

	private long song_id;
	/**
	 * Set when the scroll listener starts a page request and cleared at the end of
	 * populateAdapter, so only one next-page request is in flight at a time.
	 */
	private boolean loading;
	/**
	 * Incremented by each refresh; tasks compare their captured copy against it to spot stale
	 * results.
	 */
	private int feedGeneration;

	public static final int NORMAL = 1;


	/*
	 * Creates the fragment for the song with the given id.
	 */
	public SongFeedsFragment(long id) {
		this.song_id = id;
		Bundle args = new Bundle();
		args.putLong("song_id", song_id);
		setArguments(args);
	}
	
	/**
	 * Public constructor required by the framework
	 */
	public SongFeedsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Restores the id from the arguments, which survive the framework re-creating the fragment
		// through the no-argument constructor.
		song_id = getArguments().getLong("song_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate our UI from its XML layout description.
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
		// The order matters: the list view must be found before initUi reads it, and initUi must
		// set actualListView before refresh leads to populateAdapter, which scrolls it.
		this.mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		this.mRefresher = new Refresher(this);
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
		// Clearing comments makes populateAdapter replace the list rather than append to it. Zero
		// index and offset put the first page at the top.
		pixel_difference = 0;
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		feedGeneration++;
		// The second argument is 0 for the first page; later pages pass the last loaded comment's
		// id.
		new SongCommentTask().execute(new Long[] { song_id, (long) 0 });

	}

	@Override
	public boolean isEmpty() {
		// Empty both before the first page arrives and when the loaded list has no comments.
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

	public void populateAdapter(Comments commentsResult) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		// Check if list is empty before continuing.
		if (commentsResult.commentsList.size() == 0) {
			setEmptyView(R.string.leave_story);
			setListAdapter(null);
		}

		MergeAdapter adapter = new MergeAdapter();
		// The first page after a refresh becomes the held list, and later pages are appended.
		// Example: 20 held comments plus a page of 20 gives 40, and all 40 are re-bound to a new
		// adapter.
		if (mListStateHolder.comments == null) {
			mListStateHolder.comments = commentsResult;
		} else {
			mListStateHolder.comments.commentsList.addAll(commentsResult.commentsList);
		}
		mListStateHolder.hasNext = commentsResult.hasnext;
		
		if (mListStateHolder.comments.commentsList.size() > 0) {
			// The id of the last held comment is sent with the next page request, so the following
			// page continues after it.
			mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(
					mListStateHolder.comments.commentsList.size() - 1).id;
			friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true, false);
			setOnClickListenerHelper(friendsFeedAdapter);
			friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);
			adapter.addAdapter(friendsFeedAdapter);

			// The footer and the scroll listener exist only while the server reports another page.
			// Once hasnext is false, the listener is removed and scrolling to the end requests
			// nothing.
			if (mListStateHolder.hasNext) {
				mLoadMoreView = new LoadMoreView(getActivity());
				mLoadMoreView.setloading();
				adapter.addView(mLoadMoreView);
				
				View v = (View)LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
				adapter.addView(v);
				actualListView.setOnScrollListener(scrollListener);
			}
			else {
				actualListView.setOnScrollListener(null);
			}
		}
		else {
			mListStateHolder.lastIndex = 0;
		}
		setListAdapter(adapter);
		// Uses the index and pixel offset the scroll listener captured before the request, so
		// rebuilding the adapter keeps the reader's place instead of jumping to the top.
		actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);
		loading = false;
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Load the next page once the end of the list is reached.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (!loading) {
					loading = true;
					// With the numbers above, lastIndex becomes 11, the position restored after
					// the new page is bound.
					mListStateHolder.lastIndex = firstVisibleItem + 1;
					// The top of the second visible child becomes the pixel offset for the
					// restore; with no such child it is 0.
					View v = actualListView.getChildAt(1);
					pixel_difference = (v == null) ? 0 : v.getTop();
					new SongCommentTask().execute(new Long[] { song_id,
							mListStateHolder.lastId });
				}
			}

		}
	};

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private class SongCommentTask extends AsyncTask<Long, Void, Comments> {

		private static final boolean DEBUG = false;
		private static final String TAG = "SongCommentTask";

		private Exception mException;
		/**
		 * Captured when the task is constructed, which happens inside refresh or the scroll
		 * listener, after any increment those make.
		 */
		private final int mGeneration = feedGeneration;

		public SongCommentTask() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Comments doInBackground(Long... params) {
			Comments comments = null;
			try {
				comments = drabedex.songComment(params[0], params[1]);
			} catch (Exception ex) {
				mException = ex;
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
				if (getActivity() == null || getView() == null) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				// A failed load finishes the hosting activity after the toast, rather than leaving
				// an empty feed.
				getActivity().finish();
			}
			hideProgress();
			// Ends the pull-to-refresh animation whether the request succeeded or failed.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task also hides progress and closes the activity.
			hideProgress();
			getActivity().finish();
		}

	}

}
