/*
 * Shows a paged feed of comments in a pull-to-refresh list. refresh clears the stored comments and
 * starts FriendsFeedsTask with cursor 0. Each finished task hands its page to populateAdapter,
 * which appends it to mListStateHolder.comments and rebuilds the whole list adapter. When the
 * server reports another page, a scroll listener requests it using the id of the last loaded
 * comment, and the loading flag blocks a second request until that page arrives or fails.
 * feedGeneration ties each task to the refresh that started it, so pages from an older refresh are
 * ignored.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class MainFeedsFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.service.example");

	private LinearLayout previewLayout;

	private TextView title;

	private ImageView previewClose;

	private TextView artistname;

	private ImageView buyButton;

	private GestureDetector gestureDetector;

	private View.OnTouchListener gestureListener;

	/**
	 * True from the moment a next-page request starts until populateAdapter finishes or the
	 * request fails; while it is set, the scroll listener starts no request.
	 */
	private boolean loading;
	/**
	 * Raised by each refresh; every FriendsFeedsTask records the value current when it is created
	 * and compares it again on completion.
	 */
	private int feedGeneration;

	private int commentActivityId;
	
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	boolean pauseOnScroll = true;

	boolean pauseOnFling = true;

	/**
	 * The image loader pauses while the list scrolls or flings. When there is a next page,
	 * populateAdapter replaces this listener with the paging listener, because a ListView holds
	 * only one scroll listener; the paging listener passes each call on to this one.
	 */
	PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,pauseOnScroll, pauseOnFling);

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
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// After a reply is posted, the reply count of the comment being answered is raised locally
		// so its row updates at once, and the feed is then reloaded from the first page. Nothing
		// happens when no comments are loaded yet.
		if (requestCode == COMMENT_REPLY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			int count = 0;

			if (mListStateHolder.comments != null) {
				for (Comment c : mListStateHolder.comments.commentsList) {
					if (c.id == mListStateHolder.replyId) {
						c.replyCount++;
						friendsFeedAdapter.notifyDataSetChanged();
						break;
					}
					count++;
				}
				refresh();
				return;
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoading();
		// The list view and refresher are set up here, before initUi wires pull-to-refresh and
		// refresh starts the first load.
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

	/**
	 * Refresh can start from above class or by pull to refresh mechanism too
	 */
	@Override
	public void refresh() {
		mListStateHolder.lastIndex = 0;
		mListStateHolder.comments = null;
		// Any task still running from before this call now holds an older generation, so its page
		// is discarded instead of being appended to the new list.
		feedGeneration++;
		pixel_difference = 0;
		// A cursor of 0 requests the first page.
		new FriendsFeedsTask().execute(0l);
	}

	@Override
	public boolean isEmpty() {
		return mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty();
	}

	/**
	 * Initiate Ui items
	 */
	public void initUi() {
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});
	}

    public void populateAdapter( final Comments comments) {
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}
		
		// The list starts with the plain image-pause listener. The paging listener below replaces
		// it only while more pages exist, so once the last page is loaded, scrolling triggers no
		// more loads.
		actualListView.setOnScrollListener(listener);

		MergeAdapter mergeAdapter = new MergeAdapter();

		// The first page becomes the stored list and later pages are appended to it, so the
		// adapter built below always shows every page loaded since the last refresh.
		if (mListStateHolder.comments == null)
			mListStateHolder.comments = comments;
		else
			mListStateHolder.comments.commentsList.addAll(comments.commentsList);
		mListStateHolder.hasNext = comments.hasnext;

		// A friend count of zero puts a help view at the top, whether or not there are comments.
		if (comments.friend_count == 0) {
			final View placeHolderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_feed_help, null);
			mergeAdapter.addView(placeHolderView);
		}

		if (mListStateHolder.comments.commentsList.isEmpty() == false) {
			// The id of the last comment becomes the cursor for the next page request.
			mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size() - 1).id;

			// A new adapter is built over the whole accumulated list for each page, instead of
			// updating the previous one.
			friendsFeedAdapter = new FriendsFeedsListAdapter(getActivity(), true,false);
			setOnClickListenerHelper(friendsFeedAdapter);
			friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);
			mergeAdapter.addAdapter(friendsFeedAdapter);
			
			if (mListStateHolder.hasNext) {
				
				final LoadMoreView mLoadMoreView = new LoadMoreView(getActivity());
				mLoadMoreView.setloading();
				mergeAdapter.addView(mLoadMoreView);			
				
				final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
				mergeAdapter.addView(footerView);
			
				actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView v, int s) {
						listener.onScrollStateChanged(v, s);
					}

					public void onScroll(AbsListView v, int first, int vis, int ttl) {
						listener.onScroll(v, first, vis, ttl);
						// This fires when the last row is visible. For example, first 12, vis 8
						// and ttl 20 give 12 + 8 == 20, so the next page is requested. The ttl !=
						// 0 check keeps an empty list from matching, and loading blocks repeat
						// requests while one runs.
						if (first + vis == ttl && !loading && ttl != 0) {
							loading = true;

							// Child 1 is row first + 1, so lastIndex and pixel_difference record
							// that row and its top offset. populateAdapter uses them to restore
							// the same position after it replaces the adapter.
							mListStateHolder.lastIndex = first + 1;

							View topView = actualListView.getChildAt(1);
							pixel_difference = (topView == null) ? 0 : topView.getTop();

							new FriendsFeedsTask().execute(mListStateHolder.lastId);
						}
					}
				});
			}
		} else {
			RelativeLayout emptyLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_addbutton, null);			
			Button addButton = (Button)emptyLayout.findViewById(R.id.addfriend_button);
			addButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
		            startActivity(intent);	
				}
			});
			mergeAdapter.addView(emptyLayout);
		}

		if (mListStateHolder.comments.commentsList.size() > 50) {
			getListView().setFastScrollEnabled(true);
		}
		setListAdapter(mergeAdapter);
		// Restores the saved position. After refresh both values are 0, so the list starts at the
		// top.
		actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);
		// Clearing the flag here lets the next scroll to the end request another page.
		loading = false;
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private void onCommentDelTaskComplete(long itemId) {
		int count = 0;
		// Removes the first comment with a matching id. The loop stops right after the removal,
		// because a for-each over a standard Java list may throw ConcurrentModificationException
		// once the list has changed. The confirmation toast is shown even when no comment matched.
		for (Comment c : mListStateHolder.comments.commentsList) {
			if (c.id == itemId) {
				mListStateHolder.comments.commentsList.remove(count);
				friendsFeedAdapter.notifyDataSetChanged();
				break;
			}
			count++;
		}
		Toast.makeText(getActivity(), getString(R.string.deleteconfirm), Toast.LENGTH_SHORT).show();
	}

	private class FriendsFeedsTask extends AsyncTask<Long, Void, Comments> {

		private static final String TAG = "FriendsFeedsTask";
		private static final boolean DEBUG = false;

		private Exception mException;
		/**
		 * Captured when the task is constructed, that is, at the refresh or scroll that started
		 * it.
		 */
		private final int mGeneration = feedGeneration;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Comments doInBackground(Long... lastId) {
			// Any exception is kept for onPostExecute and the result stays null, which is the
			// failure signal.
			Comments friends_feed = null;
			try {
				friends_feed = drabedex.feed(lastId[0]);
			} catch (Exception e) {
				mException = e;
			}
			return friends_feed;
		}

		@Override
		protected void onPostExecute(Comments friends_feed) {
			// Results requested before the latest refresh are dropped.
			if (mGeneration != feedGeneration) {
				return;
			}
			// A null page means the request failed. loading is cleared so a later scroll can
			// retry, and, if the fragment is still attached, the failure reason is shown as a
			// toast along with the empty view.
			if (friends_feed != null) {
				populateAdapter(friends_feed);
			} else {
				loading = false;
				if ((getActivity() == null) || (getView() == null)) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				setEmptyView();
			}
			mPullRefreshListView.onRefreshComplete();
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
		}
	}

}
