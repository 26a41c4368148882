/*
 * Pull-to-refresh list of comments with inline like, unlike, reply, thread and delete actions.
 * setOnClickListenerHelper wires these actions onto a FriendsFeedsListAdapter; likes change the
 * comment in memory at once and then call the server through CommentLikeTask, while delete asks
 * for confirmation and runs CommentDelete. Reply and thread screens are opened for a result, and
 * onActivityResult finds the affected comment in mListStateHolder by the id stored when that
 * screen was opened. The handler marks a comment as deletable when it receives message 2 carrying
 * the comment's list position.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.CommentThreadActivity;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.LoadMoreView;

public class LoadablePulltoRefreshListActivityWithLoadMore extends LoadablePulltoRefreshListActivity {

    /**
     * These request codes let onActivityResult tell the reply screen's result from the thread
     * screen's.
     */
    protected static final int COMMENT_REPLY_REQUEST_CODE = 0;

    protected static final int COMMENT_THREAD_REQUEST_CODE = 1;

    protected LoadMoreView mLoadMoreView;

    protected FriendsFeedsListAdapter friendsFeedAdapter;

    protected int pixel_difference;

    protected Context mContext;

    /**
     * State shared by the listeners, tasks and onActivityResult; created once and kept for the
     * activity's life.
     */
    protected final ListStateHolder mListStateHolder = new ListStateHolder();

    public static final class ListStateHolder {
        public Comments comments;

        public boolean hasNext;

        public long lastId;

        public int lastIndex;

        /**
         * Id of the comment whose thread was last opened; onActivityResult updates that comment
         * from the thread's result.
         */
        long threadId;

        int delComment;

        /**
         * Set when delete is pressed and read only when the user confirms, so it names the last
         * comment whose delete was tapped.
         */
        long deleteId;

        /**
         * Id of the comment last replied to; a successful reply raises its replyCount.
         */
        long replyId;
    }

    /**
     * Created with the default constructor during activity construction, so it binds to the main
     * thread's looper and its updates run on the UI thread.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    // Show the delete option on a comment the current user may remove
                    Comment comment = null;
                    // msg.arg1 is read as an adapter position; getItem can throw for a position
                    // outside the adapter, which the catch absorbs.
                    try {
                        if (actualListView.getAdapter().getItem(msg.arg1) instanceof Comment) {
                            comment = (Comment) actualListView.getAdapter().getItem(msg.arg1);
                        }
                    } catch (Exception e) {
                        // Position not in the adapter; nothing to update
                    }

                    if (comment != null) {
                        // Delete is offered if the comment's author is the current user, or if its
                        // type is "U" and its object_id is the current user.
                        if (comment.user.id == Preferences.getUserId()) {
                            comment.showDelete = true;
                        } else if (comment.type.contentEquals("U") && comment.object_id == Preferences.getUserId()) {
                            comment.showDelete = true;
                        }

                        // The list's adapter may be a MergeAdapter, the feed adapter itself, or a
                        // HeaderViewListAdapter wrapping one; the break after a match skips the
                        // later checks.
                        if (actualListView.getAdapter() instanceof MergeAdapter) {
                            ((MergeAdapter) actualListView.getAdapter()).notifyDataSetChanged();
                            break;
                        }
                        if (actualListView.getAdapter() instanceof FriendsFeedsListAdapter) {
                            ((FriendsFeedsListAdapter) actualListView.getAdapter()).notifyDataSetChanged();
                            break;
                        }
                        if (actualListView.getAdapter() instanceof HeaderViewListAdapter) {
                            HeaderViewListAdapter adapter = (HeaderViewListAdapter) actualListView.getAdapter();
                            // Only a wrapped MergeAdapter is notified here; any other wrapped
                            // adapter is left as is.
                            if (adapter.getWrappedAdapter() instanceof MergeAdapter) {
                                ((MergeAdapter) adapter.getWrappedAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext must be set here because the listeners and both tasks use it for intents,
        // dialogs and toasts.
        super.onCreate(savedInstanceState);

        // Context:
        mContext = this;

    }

    @Override
    protected void onDestroy() {

        // friendsFeedAdapter may still be null here, since nothing in onCreate assigns it.
        if (friendsFeedAdapter != null) {
            friendsFeedAdapter.recycle();
        }

        // Hands the whole window view tree to RecycleUtils before the superclass teardown.
        RecycleUtils.recursiveRecycle(this.getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    private void setLoadMoreView() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A reply result matters only once comments are loaded; otherwise there is nothing to
        // update.
        if (requestCode == COMMENT_REPLY_REQUEST_CODE) {
            if (mListStateHolder.comments == null) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                // i tracks the position of it, so get(i) is the same comment; e.g. a replyCount of
                // 3 becomes 4 and the loop stops at the first match.
                int i = 0;
                for (Comment it : mListStateHolder.comments.commentsList) {

                    if (it.id == mListStateHolder.replyId) {
                        mListStateHolder.comments.commentsList.get(i).replyCount++;
                        friendsFeedAdapter.notifyDataSetChanged();
                        break;
                    }
                    i++;
                }

            }
        }

        if (requestCode == COMMENT_THREAD_REQUEST_CODE) {
            int i = 0;
            // A result code of 999 reloads the whole list through refresh() instead of patching
            // one comment.
            if (resultCode == 999) {
                // Refresh
                refresh();
            } else {
                if (data == null || data.getExtras() == null) {
                    return;
                }

                if (mListStateHolder.comments == null) {
                    return;
                }

                for (Comment it : mListStateHolder.comments.commentsList) {
                    if (it.id == mListStateHolder.threadId) {
                        // Missing extras read as 0 or false, so a thread returning without them
                        // sets the comment to zero replies, zero likes and not liked.
                        int Rcount = data.getExtras().getInt("reply_count");
                        int Lcount = data.getExtras().getInt("like_count");
                        boolean meLike = data.getExtras().getBoolean("me_liked");

                        mListStateHolder.comments.commentsList.get(i).replyCount = Rcount;
                        mListStateHolder.comments.commentsList.get(i).likeCount = Lcount;
                        mListStateHolder.comments.commentsList.get(i).me_liked = meLike;

                        friendsFeedAdapter.notifyDataSetChanged();
                        // Returns at the first comment with a matching id, so any later duplicate
                        // in the list is left unchanged.
                        return;
                    }
                    i++;
                }
            }
        }

    }

    /**
     * Runs on the UI thread after a successful delete, removing the first comment with that id
     * from mListStateHolder and confirming with a toast.
     */
    private void onCommentDelTaskComplete(long id) {

        int i = 0;
        for (Comment it : mListStateHolder.comments.commentsList) {

            if (it.id == id) {
                // The break right after remove(i) ends the for-each before its iterator moves on
                // over the changed list.
                mListStateHolder.comments.commentsList.remove(i);
                friendsFeedAdapter.notifyDataSetChanged();
                break;
            }
            i++;
        }

        Toast.makeText(this.mContext, getString(R.string.deleteconfirm), Toast.LENGTH_SHORT).show();

        hideProgress();
    }

    public class CommentDelete extends AsyncTask<Long, Void, Void> {
        private static final boolean DEBUG = false;

        private static final String TAG = "CommentDelete";

        private Exception mException;

        private long mId;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Long... params) {
            try {
                // Kept for onPostExecute, which needs the id after the background work ends.
                mId = params[0];

                AppUtil.getDrabedex(mContext).commentDel(
                        params[0]);

            } catch (Exception e) {
                // Any failure is stored rather than thrown, since onPostExecute on the UI thread
                // decides how to report it.
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mException == null) {
                onCommentDelTaskComplete(mId);
            } else {
                // We came here because the request could not be completed.
                // We can try to figure out the reason for failure and
                // notify the user.
                NotificationsUtil.ToastReasonForFailure(mContext,
                        mException);

                // A failed delete closes the whole activity after the toast.
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            finish();
        }
    }

    protected void setOnClickListenerHelper(FriendsFeedsListAdapter adapter) {
        adapter.setOnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(final Comment comm) {

                // Comments with id 0 or below are ignored: no count change and no request.
                if (comm.id <= 0) {
                    return;
                }

                // The count and flag change before the server answers; e.g. a likeCount of 5 shows
                // 6 at once, and CommentLikeTask receives {id, 1}.
                comm.likeCount++;
                comm.me_liked = true;
                new CommentLikeTask().execute(new Long[] {
                        new Long(comm.id), new Long(1)
                });
                friendsFeedAdapter.notifyDataSetChanged();

            }
        });

        adapter.setOnUnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(final Comment comm) {

                if (comm.id <= 0) {
                    return;
                }

                // Mirror of the like path: 6 drops back to 5 and the task receives {id, 0}.
                comm.likeCount--;
                comm.me_liked = false;
                new CommentLikeTask().execute(new Long[] {
                        new Long(comm.id), new Long(0)
                });
                friendsFeedAdapter.notifyDataSetChanged();

            }
        });

        adapter.setOnReplyClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                if (comm.id <= 0) {
                    return;
                }

                Intent intent = new Intent(mContext, CommentWriteActivity.class);
                intent.setAction(Intent.ACTION_VIEW);

                // Input
                intent.putExtra("com.drabedex.COMMENT_ID", comm.id);
                // Stored so the reply result can find this comment and raise its replyCount.
                mListStateHolder.replyId = comm.id;
                intent.putExtra("com.drabedex.PHOTOURL", comm.user.photo);
                intent.putExtra("com.drabedex.USERNAME", comm.user.nickname);
                intent.putExtra("com.drabedex.COMMENT", comm.comment);
                intent.putExtra("com.drabedex.MODE", "reply");

                startActivityForResult(intent, COMMENT_REPLY_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_up, R.anim.hold);
            }
        });

        // Call Comment activity
        adapter.setOnCommentClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(final Comment comm) {
                Intent intent = new Intent(mContext, CommentThreadActivity.class);
                intent.putExtra("com.drabedex.COMMENT_ID", comm.id);
                // Stored so the counts returned by the thread screen can be written back to this
                // comment.
                mListStateHolder.threadId = comm.id;

                startActivityForResult(intent, COMMENT_THREAD_REQUEST_CODE);

            }
        });

        // Comment delete
        adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(final Comment comm) {
                // The dialog below is not cancelable, so it closes only through Yes or No; No just
                // cancels it.
                mListStateHolder.deleteId = comm.id;

                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(mContext.getResources().getString(
                        R.string.deletequestion))
                        .setCancelable(false)
                        .setPositiveButton(
                                mContext.getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        new CommentDelete().execute(mListStateHolder.deleteId);
                                    }
                                })

                        .setNegativeButton(
                                mContext.getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void refresh() {

    }

    private class CommentLikeTask extends AsyncTask<Long, Void, Void> {
        private static final boolean DEBUG = false;

        private static final String TAG = "CommentLikeTask";

        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Long... params) {
            try {
                // params[1] is the action flag: 1 calls commentLike, any other value calls
                // commentUnlike.
                if (params[1] == 1) {
                    ((Mironid) getApplication()).getDrabedex().commentLike(params[0]);
                } else {
                    ((Mironid) getApplication()).getDrabedex().commentUnlike(params[0]);
                }
            } catch (Exception e) {
                mException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the user sees the reason and refresh() is called to reload; in this class
            // refresh() is empty, so subclasses supply the reload.
            if (mException != null) {

                NotificationsUtil.ToastReasonForFailure(mContext,
                        mException);

                refresh();
            }

            hideProgress();
        }

        @Override
        protected void onCancelled() {
            // Cancellation also closes the activity, as in CommentDelete.
            hideProgress();
            finish();
        }
    }

}
