/*
 * Subclasses get, from onAttach, the application, its Drabedex and a bold typeface, and after
 * initEmptyLoading the placeholder views that setEmptyView and setLoadingImage change. The comment
 * buttons change counts in the shown comments at once, record the comment's id in mListStateHolder
 * and start the composer, the thread or a background task; onActivityResult later finds that
 * comment by the recorded id and updates it, or on the thread's result 999 reloads the list when
 * the subclass is Refreshable. Both background tasks catch their failure off the UI thread and
 * report it as a toast afterwards, doing nothing further once the fragment has no activity.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.CommentThreadActivity;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.types.Comment;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.view.LoadMoreView;

/**
 * Base of the list screens that live in fragments: the loading and empty placeholder, the
 * progress dialog, and the comment buttons of a feed.
 */
public class DrabedexListFragment extends SherlockListFragment {

    /**
     * Used with the activity's startActivityForResult, so the composer's result reaches the
     * activity first.
     */
    protected static final int COMMENT_REPLY_REQUEST_CODE = 0;

    /**
     * Used with the fragment's own startActivityForResult, so the thread's result returns here
     * directly.
     */
    protected static final int COMMENT_THREAD_REQUEST_CODE = 1;

    /**
     * Set in onAttach, before any view work.
     */
    protected Activity activity;

    protected Mironid mironid;

    protected Drabedex drabedex;

    protected Typeface tf_bold;

    protected android.support.v4.app.FragmentManager fragmentManager;

    protected PullToRefreshListView mPullRefreshListView;

    protected ListView actualListView;

    protected Refresher mRefresher;

    /**
     * Final, so the comments and the reply, thread and delete ids survive the round trips to other
     * screens in one place.
     */
    protected final DrabedexFragmentActivity.ListStateHolder mListStateHolder = new DrabedexFragmentActivity.ListStateHolder();

    /**
     * Must be assigned by the subclass: the click handlers and onActivityResult notify this
     * adapter, not the one passed to setOnClickListenerHelper.
     */
    protected FriendsFeedsListAdapter friendsFeedAdapter;

    protected LoadMoreView mLoadMoreView;

    protected int pixel_difference;

    protected ImageView mEmptyImage;

    protected ImageView mLoadingImage;

    protected ProgressBar mEmptyProgress;

    protected TextView mEmptyText;

    protected ProgressBar mHorizontalProgress;

    /**
     * Created by the first showProgress and reused by later calls.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The application must be a Mironid, or this cast throws.
        mironid = (Mironid) activity.getApplication();
        drabedex = mironid.getDrabedex();
        tf_bold = mironid.getTypefaceBold();
    }

    /** Needs the fragment's view, so call it once onCreateView has returned. */
    protected void initEmptyLoading() {
        View view = getView();
        // Each id must exist in the subclass's layout; a missing one leaves its field null and the
        // setters below then fail.
        mEmptyImage = (ImageView) view.findViewById(R.id.emptyImage);
        mLoadingImage = (ImageView) view.findViewById(R.id.loadingImage);
        mEmptyText = (TextView) view.findViewById(R.id.emptyText);
        mEmptyProgress = (ProgressBar) view.findViewById(R.id.emptyProgress);
        mHorizontalProgress = (ProgressBar) view.findViewById(R.id.horizontalProgress);
    }

    public void setLoadingImage(int resId) {
        // Needs initEmptyLoading to have run first.
        mLoadingImage.setBackgroundResource(resId);
    }

    public void setEmptyView(int textId) {
        // Hides the spinner and both images so only the text remains.
        mEmptyProgress.setVisibility(View.GONE);
        mLoadingImage.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyText.setText(textId);
    }

    public void setEmptyView() {
        setEmptyView(R.string.no_results);
    }

    public void showProgress(int titleId, int messageId) {
        if (mProgressDialog == null) {
            // getActivity must not be null here, so call this while attached.
            mProgressDialog = ProgressDialog.show(getActivity(), getString(titleId), getString(messageId));
        } else {
            mProgressDialog.setTitle(getString(titleId));
            mProgressDialog.setMessage(getString(messageId));
            mProgressDialog.show();
        }
    }

    public void hideProgress() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            mProgressDialog = null;
        }
    }

    /** Results of the screens the comment buttons start, passed on by the hosting activity. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without loaded comments or an adapter there is nothing to update.
        if (mListStateHolder.comments == null || friendsFeedAdapter == null) {
            return;
        }
        // Adds one reply to the first comment matching the recorded id, for example 2 becomes 3.
        if (requestCode == COMMENT_REPLY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            for (Comment it : mListStateHolder.comments.commentsList) {
                if (it.id == mListStateHolder.replyId) {
                    it.replyCount++;
                    friendsFeedAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (requestCode == COMMENT_THREAD_REQUEST_CODE) {
            // Result 999 asks for a full reload; any other result that has extras copies the
            // thread's counts, with getInt giving 0 for a missing key.
            if (resultCode == 999) {
                refreshList();
            } else if (data != null && data.getExtras() != null) {
                for (Comment it : mListStateHolder.comments.commentsList) {
                    if (it.id == mListStateHolder.threadId) {
                        it.replyCount = data.getExtras().getInt("reply_count");
                        it.likeCount = data.getExtras().getInt("like_count");
                        it.me_liked = data.getExtras().getBoolean("me_liked");
                        friendsFeedAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Does nothing unless the subclass implements Refreshable.
        if (this instanceof Refreshable) {
            ((Refreshable) this).refresh();
        }
    }

    /**
     * Wires the comment buttons of the adapter: like and unlike at once and then on the server,
     * reply, the thread, and delete after a confirmation. The composer answers to the hosting
     * activity, which hands the result to handleActivityResult; the thread answers to this fragment.
     */
    protected void setOnClickListenerHelper(FriendsFeedsListAdapter adapter) {
        adapter.setOnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                // Comments with an id of zero or below are ignored.
                if (comm.id <= 0) {
                    return;
                }
                // The count changes before the server answers, for example 4 shows as 5 at once;
                // CommentLikeTask gets the id and 1 for like.
                comm.likeCount++;
                comm.me_liked = true;
                new CommentLikeTask().execute(comm.id, 1L);
                friendsFeedAdapter.notifyDataSetChanged();
            }
        });
        adapter.setOnUnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                if (comm.id <= 0) {
                    return;
                }
                // Same as like, with 0 so the task calls commentUnlike.
                comm.likeCount--;
                comm.me_liked = false;
                new CommentLikeTask().execute(comm.id, 0L);
                friendsFeedAdapter.notifyDataSetChanged();
            }
        });
        adapter.setOnReplyClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                if (comm.id <= 0) {
                    return;
                }
                Intent intent = new Intent(getActivity(), CommentWriteActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("com.drabedex.COMMENT_ID", comm.id);
                // Recorded before launching so the reply result can find this comment.
                mListStateHolder.replyId = comm.id;
                intent.putExtra("com.drabedex.PHOTOURL", comm.user.photo);
                intent.putExtra("com.drabedex.USERNAME", comm.user.nickname);
                intent.putExtra("com.drabedex.COMMENT", comm.comment);
                intent.putExtra("com.drabedex.MODE", "reply");
                getActivity().startActivityForResult(intent, COMMENT_REPLY_REQUEST_CODE);
                // The composer slides up over this screen, which holds still.
                getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold);
            }
        });
        adapter.setOnCommentClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                // No id check here, unlike the other buttons.
                Intent intent = new Intent(getActivity(), CommentThreadActivity.class);
                intent.putExtra("com.drabedex.COMMENT_ID", comm.id);
                mListStateHolder.threadId = comm.id;
                startActivityForResult(intent, COMMENT_THREAD_REQUEST_CODE);
            }
        });
        adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
            @Override
            public void onBtnClick(Comment comm) {
                // Held in the state holder and read when Yes is tapped, so a later delete tap
                // replaces it.
                mListStateHolder.deleteId = comm.id;
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.deletequestion)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new CommentDeleteTask().execute(mListStateHolder.deleteId);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create().show();
            }
        });
    }

    /** Deletes one comment on the server, then from the list. */
    private class CommentDeleteTask extends AsyncTask<Long, Void, Long> {
        /**
         * Set in the background and read in onPostExecute on the UI thread.
         */
        private Exception mException;

        @Override
        protected Long doInBackground(Long... params) {
            try {
                mironid.getDrabedex().commentDel(params[0]);
            } catch (Exception e) {
                mException = e;
            }
            // The id comes back even on failure; onPostExecute checks the exception first.
            return params[0];
        }

        @Override
        protected void onPostExecute(Long id) {
            // A detached fragment gets no toast and no list change.
            if (getActivity() == null) {
                return;
            }
            if (mException != null) {
                NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
                return;
            }
            if (mListStateHolder.comments != null) {
                // Removes by index the first comment with the id, then refreshes the adapter.
                for (int i = 0; i < mListStateHolder.comments.commentsList.size(); i++) {
                    if (mListStateHolder.comments.commentsList.get(i).id == id) {
                        mListStateHolder.comments.commentsList.remove(i);
                        friendsFeedAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Shown after a server success even when no comments are loaded.
            Toast.makeText(getActivity(), R.string.deleteconfirm, Toast.LENGTH_SHORT).show();
        }
    }

    /** Likes (second value 1) or unlikes a comment on the server; a failure reloads the list. */
    private class CommentLikeTask extends AsyncTask<Long, Void, Void> {
        private Exception mException;

        @Override
        protected Void doInBackground(Long... params) {
            try {
                // The unboxed Long is compared with 1; any other value unlikes.
                if (params[1] == 1) {
                    mironid.getDrabedex().commentLike(params[0]);
                } else {
                    mironid.getDrabedex().commentUnlike(params[0]);
                }
            } catch (Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the local count change is left for the reload to replace, when the
            // subclass is Refreshable.
            if (mException != null && getActivity() != null) {
                NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
                refreshList();
            }
        }
    }
}
