/*
 * Shows the friends feed in a pull-to-refresh list and loads it page by page from the Drabedex
 * service. refresh() resets the shared list state, increments feedGeneration and starts a
 * FriendsFeedsTask at id 0. Each completed page is added to mListStateHolder.comments, and the
 * whole MergeAdapter is then rebuilt. When more pages exist, a scroll listener requests the next
 * page from lastId once the bottom of the list is reached. Like, unlike, delete and reply actions
 * on the adapter run their own tasks or screens and then refresh or patch the list, while handler
 * can show a delete option on one comment.
 */
package com.drabedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexListActivity;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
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

public class MainTabFeedsActivity extends DrabedexListActivity {
    /**
     * Request code for the reply screen. onActivityResult refreshes the feed only when this code
     * returns with RESULT_OK.
     */
    private static final int COMMENT_REPLY_REQUEST_CODE = 0;

    /**
     * Used for logging.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "MainTabFeedsActivity";

    /*
     * Interface to the Drabedex service.
     */
    Drabedex drabedex = new Drabedex("api.feedservice.example");

    private TextView title;
    private TextView artistname;
    private ImageView buyButton;
    private ImageView previewClose;

    protected FriendsFeedsListAdapter friendsFeedAdapter;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
    /**
     * Pauses image loading while the list scrolls or flings. Every completed fetch installs it on
     * the list, and when more pages exist the paging scroll listener calls through to it so the
     * pausing keeps working.
     */
    PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);

    /**
     * Any com.drabedex.INTENT_FEED_UPDATE broadcast, registered in onCreate, reloads the feed from
     * the first page.
     */
    private BroadcastReceiver mRefreshListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_preview);


        ensureUi();

        mRefresher.setForcedRefreshable(true);

        // The receiver stays registered until onPause while finishing, or until onDestroy. Both
        // places unregister inside an empty catch, so the second unregister, which throws when the
        // receiver is already gone, is ignored.
        registerReceiver(mRefreshListener, new IntentFilter("com.drabedex.INTENT_FEED_UPDATE"));

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The shared image loader's memory and disc caches are both emptied on every pause, so
        // images are fetched again when the screen returns.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();

        if (isFinishing()) {

            try {
                unregisterReceiver(mRefreshListener);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mRefreshListener);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Ensure that all the views are mapped
     */
    private void ensureUi() {

        // Must run after setContentView, because every view here is looked up in the feed_preview
        // layout. The refresh handling and the fetch callbacks use the base-class fields set here.
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        mEmptyImage = (ImageView) findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) findViewById(R.id.loadingImage);
        mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
        mEmptyText = (TextView) findViewById(R.id.emptyText);

        mHorizontalProgress = (ProgressBar) findViewById(R.id.horizontalProgress);


        // actualListView is the ListView inside the pull-to-refresh wrapper, and all scroll,
        // touch, selection and adapter calls go to it rather than to the wrapper.
        actualListView = mPullRefreshListView.getRefreshableView();

        actualListView.setHeaderDividersEnabled(false);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Touches on the list are passed to a GestureDetector built on ListItemGestureListener,
        // which is given handler. Message 2 on handler shows the delete option.
        gestureDetector = new GestureDetector(new ListItemGestureListener(actualListView, handler));
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        actualListView.setOnTouchListener(gestureListener);

        // Starts with no pages. A null comments list makes isEmpty true and makes the first
        // completed fetch replace the list instead of adding to it.
        mListStateHolder.lastId = 0L;
        mListStateHolder.lastIndex = 0;
        mListStateHolder.comments = null;

        previewLayout = (LinearLayout) findViewById(R.id.preview_layout);
        mImageView = (ImageView) findViewById(R.id.albumart);
        title = (TextView) findViewById(R.id.title);
        artistname = (TextView) findViewById(R.id.artistname);
        buyButton = (ImageView) findViewById(R.id.preview_buy_button);

        previewClose = (ImageView) findViewById(R.id.preview_close);


    }


    // Scrollstate
    private boolean loading;
    /**
     * loading is true from the moment the paging listener starts a next-page fetch until the merge
     * or a failed fetch clears it, so only one next-page request runs at a time. feedGeneration
     * counts refreshes. Each FriendsFeedsTask copies it when created and drops its result if a
     * later refresh has changed it.
     */
    private int feedGeneration;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A posted reply changes its post's reply count.
        if (requestCode == COMMENT_REPLY_REQUEST_CODE && resultCode == RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Clears the held list so the next completed fetch replaces it, and moves the restore
        // position back to the top. Incrementing feedGeneration makes any fetch still in flight
        // discard its result when it finishes. The first page is requested with id 0, and lastId
        // is recomputed from the new list.
        mListStateHolder.lastIndex = 0;
        mListStateHolder.comments = null;
        feedGeneration++;
        pixel_difference = 0;
        new FriendsFeedsTask().execute(new Long(0));
    }

    protected void hidePreviewLayout() {
        previewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isEmpty() {
        // True before the first page arrives, and also when the fetched list holds no comments.
        return (mListStateHolder.comments == null || mListStateHolder.comments.commentsList.isEmpty());
    }

    /**
     * Determines what to do with the results from a feed fetch.
     *
     * @param comments The feed comments that were fetched
     */
    private void onFriendsFeedsTaskComplete(Comments comments) {
        // Rebuilds the whole adapter on every page instead of adding to the old one. The plain
        // image-pausing scroll listener is set first, and it is replaced below by the paging
        // listener only when the server reports more pages.
        actualListView.setOnScrollListener(listener);
        MergeAdapter adapter = new MergeAdapter();

        // The first page after a refresh, when comments is null, becomes the list, and later pages
        // are added to its end. mListStateHolder.comments therefore holds every page fetched since
        // the last refresh.
        if (mListStateHolder.comments == null) {
            mListStateHolder.comments = comments;
        } else {
            mListStateHolder.comments.commentsList.addAll(comments.commentsList);
        }

        mListStateHolder.hasNext = comments.hasnext;

        // A friend_count of 0 puts a help row at the top of the merged list, ahead of any
        // comments.
        if (comments.friend_count == 0) {
            View socialAddView = LayoutInflater.from(this).inflate(R.layout.list_item_feed_help, null);
            adapter.addView(socialAddView);
        }

        if (!mListStateHolder.comments.commentsList.isEmpty()) {


            // lastId becomes the id of the last comment held, which the paging listener passes to
            // the next fetch. For example, if the second page ends with a comment of id 95, lastId
            // is 95 after that page is merged.
            mListStateHolder.lastId = mListStateHolder.comments.commentsList.get(mListStateHolder.comments.commentsList.size() - 1).id;

            // A new adapter with fresh click handlers is made for each page. It is kept in
            // friendsFeedAdapter so that onCommentDelTaskComplete notifies the latest one.
            friendsFeedAdapter = new FriendsFeedsListAdapter(this, true, false);
            setOnClickListenerHelper(friendsFeedAdapter);
            friendsFeedAdapter.setGroup(mListStateHolder.comments.commentsList);

            adapter.addAdapter(friendsFeedAdapter);

            // When more pages exist, a loading footer and an empty spacer row follow the comments,
            // and the paging scroll listener replaces the plain one.
            if (mListStateHolder.hasNext) {
                LoadMoreView mLoadMoreView = new LoadMoreView(this);
                mLoadMoreView.setloading();
                adapter.addView(mLoadMoreView);
                View empty = LayoutInflater.from(this).inflate(R.layout.empty_view, null);
                adapter.addView(empty);

                actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {


                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        listener.onScrollStateChanged(view, scrollState);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                        // Fires when the last visible position reaches the item count, which means
                        // the footer is on screen. For example, with 20 items, first visible 14
                        // and 6 visible, 14 + 6 == 20, so a fetch starts. The loading flag blocks
                        // repeats until that page has been merged.
                        if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                            loading = true;
                            // Child 1 is the row at position firstVisibleItem + 1. Saving that
                            // position and the row's top offset lets setSelectionFromTop put the
                            // same row back at the same height after the adapter is rebuilt. With
                            // no child 1, the offset is 0.
                            mListStateHolder.lastIndex = firstVisibleItem + 1;
                            View v = actualListView.getChildAt(1);
                            pixel_difference = (v == null) ? 0 : v.getTop();
                            new FriendsFeedsTask().execute(new Long(mListStateHolder.lastId));
                        }
                    }
                });
            }
        }

        // Fast scroll is turned on once more than 50 comments are held, and nothing in this class
        // turns it off again.
        if (mListStateHolder.comments.commentsList.size() > 50)
            getListView().setFastScrollEnabled(true);


        setListAdapter(adapter);
        // After a refresh, lastIndex and pixel_difference are both 0, so the list opens at the
        // top. After paging, they restore the position saved by the scroll listener. loading is
        // cleared only once the new adapter is in place.
        actualListView.setSelectionFromTop(mListStateHolder.lastIndex, pixel_difference);
        loading = false;
    }


    /**
     * Task for retrieving a page of comments from the user's feed.
     */
    private class FriendsFeedsTask extends AsyncTask<Long, Void, Comments> {
        /**
         * Used for logging.
         */
        private static final boolean DEBUG = false;
        private static final String TAG = "FriendsFeedsTask";

        /**
         * Holds any exception that occurs while attempting to retrieve the feed.
         */
        private Exception mException;
        /**
         * Captured when the task object is built, at the refresh or scroll that started it, and
         * compared in onPostExecute.
         */
        private final int mGeneration = feedGeneration;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Comments doInBackground(Long... arg) {

            Comments comments = null;
            try {
                // arg[0] is 0 for the first page and lastId for later pages. Any exception leaves
                // comments null, which onPostExecute treats as a failure.
                comments = drabedex.feed(arg[0]);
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
            // On failure, the paging flag is cleared so the next scroll to the bottom tries again.
            // Either way, the pull-to-refresh spinner and the progress display are stopped. A
            // stale result returns early above and leaves both to the newer task.
            if (comments != null) {
                onFriendsFeedsTaskComplete(comments);
            } else {
                NotificationsUtil.ToastReasonForFailure(MainTabFeedsActivity.this, mException);
                loading = false;
            }
            mPullRefreshListView.onRefreshComplete();
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            hideProgress();
        }
    }


    public void applyPlayButton(boolean playIcon) {
    }

    protected void setOnClickListenerHelper(FriendsFeedsListAdapter friendsFeedAdapter) {
        // Like and unlike share CommentLikeTask and are told apart by the second argument: 1L
        // likes and 0L unlikes.
        friendsFeedAdapter.setOnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comment) {
                new CommentLikeTask().execute(comment.id, 1L);
            }
        });
        friendsFeedAdapter.setOnUnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comment) {
                new CommentLikeTask().execute(comment.id, 0L);
            }
        });
        friendsFeedAdapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comment) {
                // After the server call succeeds, the comment is removed from the held list in
                // place, without fetching the feed again.
                new CommentDelete().execute(comment.id);
            }
        });
        friendsFeedAdapter.setOnReplyClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comment) {
                // Opens CommentWriteActivity in reply mode with the comment's id, author photo,
                // nickname and text. Its result returns under COMMENT_REPLY_REQUEST_CODE and
                // refreshes the feed when it is OK.
                Intent intent = new Intent(MainTabFeedsActivity.this, CommentWriteActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("com.drabedex.COMMENT_ID", comment.id);
                intent.putExtra("com.drabedex.PHOTOURL", comment.user.photo);
                intent.putExtra("com.drabedex.USERNAME", comment.user.nickname);
                intent.putExtra("com.drabedex.COMMENT", comment.comment);
                intent.putExtra("com.drabedex.MODE", "reply");
                startActivityForResult(intent, COMMENT_REPLY_REQUEST_CODE);
            }
        });
        friendsFeedAdapter.setOnCommentClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comment) {
                // The thread screen is opened with startActivity, so nothing here reacts when it
                // closes.
                Intent intent = new Intent(MainTabFeedsActivity.this, CommentThreadActivity.class);
                intent.putExtra("com.drabedex.COMMENT_ID", comment.id);
                startActivity(intent);
            }
        });
    }

    /**
     * Removes the deleted comment from the list.
     *
     * @param id The id of the deleted comment
     */
    private void onCommentDelTaskComplete(long id) {

        // Searches the held comments by id in order, and i tracks the index so remove(i) deletes
        // by position. The break stops the loop right after the list changes. If no comment has
        // the id, only the progress display is hidden.
        int i = 0;
        for (Comment comment : mListStateHolder.comments.commentsList) {
            if (comment.id == id) {
                mListStateHolder.comments.commentsList.remove(i);
                friendsFeedAdapter.notifyDataSetChanged();
                break;
            }
            i++;
        }

        hideProgress();
    }

    /**
     * Task for deleting a comment.
     */
    public class CommentDelete extends AsyncTask<Long, Void, Void> {
        /**
         * Used for logging.
         */
        private static final boolean DEBUG = false;
        private static final String TAG = "CommentDelete";

        /**
         * Holds any exception that occurs while attempting to delete the comment.
         */
        private Exception mException;

        /**
         * Id of the comment being deleted.
         */
        private long mId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Long... arg) {
            try {
                // mId is stored before the call so onPostExecute can pass it on. Success is judged
                // only by the absence of an exception.
                mId = arg[0];
                drabedex.commentDel(arg[0]);
            } catch (Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            if (mException == null) {
                onCommentDelTaskComplete(mId);
            } else {
                NotificationsUtil.ToastReasonForFailure(MainTabFeedsActivity.this, mException);
                hideProgress();
            }
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            finish();
        }
    }

    /**
     * Task for liking (second argument 1) or unliking a comment.
     */
    private class CommentLikeTask extends AsyncTask<Long, Void, Void> {
        /**
         * Used for logging.
         */
        private static final boolean DEBUG = false;
        private static final String TAG = "CommentLikeTask";
        /**
         * Holds any exception that occurs while attempting to like or unlike the comment.
         */
        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Long... arg) {

            try {
                // arg[1] == 1 likes the comment. Any other value, including the 0L used for
                // unlike, unlikes it.
                if (arg[1] == 1) {
                    drabedex.commentLike(arg[0]);
                } else {
                    drabedex.commentUnlike(arg[0]);
                }
            } catch (Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {

            // The feed is reloaded whether or not the call failed, so the like state shown is read
            // again from the server. A failure also shows a toast first.
            if (mException == null) {
                refresh();
            } else {
                NotificationsUtil.ToastReasonForFailure(MainTabFeedsActivity.this, mException);
                refresh();
            }
            hideProgress();
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            finish();
        }
    }


    private LinearLayout previewLayout;
    private GestureDetector gestureDetector;
    private android.view.View.OnTouchListener gestureListener;

    /**
     * Handles gestures on list items.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 2 is handled. msg.arg1 is used as a position into the list's current
            // adapter, which may be a MergeAdapter, a FriendsFeedsListAdapter or a
            // HeaderViewListAdapter wrapping a MergeAdapter.
            switch (msg.what) {

                // Shows the delete option on the touched comment if the user may remove it
                case 2:
                    Comment comment = null;

                    try {
                        // A position that is out of range, or that holds a non-Comment row such as
                        // the help, footer or spacer view, leaves comment null, and the message is
                        // then ignored.
                        if (actualListView.getAdapter().getItem(msg.arg1) instanceof Comment) {
                            comment = (Comment) actualListView.getAdapter().getItem(msg.arg1);
                        }
                    } catch (Exception ex) {

                    }
                    if (comment != null) {
                        // The delete option is offered on the current user's own comments, and on
                        // type "U" comments whose object_id equals the current user's id.
                        if (comment.user.id == Preferences.getUserId()) {
                            comment.showDelete = true;
                        } else if (comment.type.contentEquals("U")) {
                            if (comment.object_id == Preferences.getUserId())
                                comment.showDelete = true;
                        }


                        // showDelete is set on the Comment object that the adapter holds, so
                        // notifying whichever adapter the list currently uses redraws that row
                        // with the option.
                        if (actualListView.getAdapter() instanceof MergeAdapter) {
                            ((MergeAdapter) actualListView.getAdapter()).notifyDataSetChanged();
                        } else if (actualListView.getAdapter() instanceof FriendsFeedsListAdapter) {
                            ((FriendsFeedsListAdapter) actualListView.getAdapter()).notifyDataSetChanged();
                        } else if (actualListView.getAdapter() instanceof android.widget.HeaderViewListAdapter) {
                            ((MergeAdapter) ((android.widget.HeaderViewListAdapter) actualListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
