/*
 * Shows one comment with a like header and its replies in a pull-to-refresh list, fetching the
 * comment through CommentThreadTask and rebuilding a MergeAdapter each time a result arrives.
 * mStateHolder is the state shared by the UI callbacks, the three AsyncTasks and the gesture
 * handler: the loaded comment, its id, the last scrolled row and the id picked for deletion. Likes
 * and unlikes change the in-memory comment and redraw before the server call, and a failed call
 * reloads from the server. Deletes go through a confirmation dialog, and a reply opens
 * CommentWriteActivity, whose RESULT_OK return triggers a reload. On back, reply and like counts
 * are handed to the caller.
 */
package com.drabedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexListActivity;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.error.DrabedexError;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Group;
import com.drabedex.util.ListItemGestureListener;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.ObservableAdapter;
import com.drabedex.widget.view.HeaderLikeView;

public class CommentThreadActivity extends DrabedexListActivity {

    private static final String TAG = "CommentThreadActivity";
    private static final boolean DEBUG = false;

    private static final int COMMENT_REPLY_REQUEST_CODE = 0;

    /**
     * comment is null from each refresh() until the load completes; post(), the menu, like() and
     * unlike() check it so they do nothing or reload during that gap.
     */
    private final StateHolder mStateHolder = new StateHolder();

    private ActionBar actionBar;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private ImageButton mReplyButton;
    private Button mBtnReport;
    private RelativeLayout likeView;

    /**
     * Chosen by the delete listeners built in onCommentThreadTaskComplete: after a successful
     * delete, true reloads the thread (a reply was removed) and false closes the screen (the main
     * comment was removed).
     */
    private Boolean replyDel = false;
    private boolean fromPlayer = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postbutton_list_activity);

        // getLong yields 0 when the extra is absent, and post() then never opens the reply screen
        // because it requires an id above 0.
        mStateHolder.commentId = getIntent().getExtras().getLong("com.drabedex.COMMENT_ID");
        Log.d("commentID", String.valueOf(mStateHolder.commentId));

        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
        // The inner list view is the one that touch, scroll, selection and smooth-scroll calls
        // below act on.
        actualListView = mPullRefreshListView.getRefreshableView();

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Hook up the reply button, gestures and scroll tracking
        ensureUi();

        // Get all of our data (async)
        refresh();

        initActionBar();
    }

    @Override
    public void onBackPressed() {

        // A result is set only once a comment with a non-null reply group has loaded; during a
        // reload comment is null and the caller gets whatever result was set earlier, such as 999
        // from a delete.
        if (mStateHolder.comment != null && mStateHolder.comment.replies != null) {
            Intent data = new Intent();
            data.putExtra("reply_count", mStateHolder.comment.replies.size());
            data.putExtra("like_count", mStateHolder.comment.likeCount);
            data.putExtra("me_liked", mStateHolder.comment.me_liked);

            setResult(RESULT_OK, data);
        }

        if (fromPlayer) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_up_to_top);
        }

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(fromPlayer) {
            if(isFinishing()) {
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_up_to_top);
            }
        }

    }

    private void initActionBar(){
        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle(R.string.comment);

        actionBar.removeAllTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Runs again after each load because onCommentThreadTaskComplete calls
        // invalidateOptionsMenu, so the delete item appears only once the comment is loaded and
        // its author is the current user.
        if(mStateHolder.comment != null && mStateHolder.comment.user.id == Preferences.getUserId()){
            menu.add("delete").setOnMenuItemClickListener(menuItemClickListener);
        }

        return true;
    }

    private MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {

            if (mStateHolder.comment == null) {
                return false;
            }
            // The id is stored first because the dialog's Yes button reads mStateHolder.deleteId
            // when it is clicked, not when the dialog is built.
            mStateHolder.deleteId = mStateHolder.comment.id;
            delete();

            return false;
        }
    };


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem){
        boolean result = true;

        switch (menuItem.getItemId()) {
            // The home button finishes directly, so unlike back it sets no reply or like counts as
            // the result.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK return reloads the thread; the request code is not checked.
        if (resultCode == RESULT_OK) {
            refresh();
        }
    }


    /**
     * We just launch the reply activity. When it returns, we'll refresh.
     */
    public void post() {

        // Requires both a positive id and a loaded comment, because the reply screen is filled
        // with the comment's photo, nickname and text.
        if (mStateHolder.commentId > 0) {

            Intent intent = new Intent(this, CommentWriteActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("com.drabedex.COMMENT_ID", mStateHolder.commentId);

            if (mStateHolder.comment != null) {
                intent.putExtra("com.drabedex.PHOTOURL", mStateHolder.comment.user.photo);
                intent.putExtra("com.drabedex.USERNAME", mStateHolder.comment.user.nickname);
                intent.putExtra("com.drabedex.COMMENT", mStateHolder.comment.comment);
                intent.putExtra("com.drabedex.TITLE", getString(R.string.reply));
                intent.putExtra("com.drabedex.MODE", "reply");
                startActivityForResult(intent, COMMENT_REPLY_REQUEST_CODE);
                overridePendingTransition(R.anim.slide_up, R.anim.hold);
            }
        }
    }

    private void ensureUi() {

        mReplyButton = (ImageButton) findViewById(R.id.comment_post_button);
        // Stays disabled until the first load completes and enables it.
        mReplyButton.setEnabled(false);
        mReplyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                post();
            }
        });

        mBtnReport = (Button) findViewById(R.id.btn_report);
        mBtnReport.setVisibility(View.GONE);

        // ListItemGestureListener gets the list and the handler below, whose case 2 reads msg.arg1
        // as a list position.
        gestureDetector = new GestureDetector(new ListItemGestureListener(actualListView, handler));

        gestureListener = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        actualListView.setOnTouchListener(gestureListener);

        actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Remembers the first visible row so that each rebuilt adapter can return the user
                // to the same place.
                mStateHolder.lastIndex = firstVisibleItem;
            }
        });
        // Starting at 0 lets the first load use the scroll-toward-the-end rule in
        // onCommentThreadTaskComplete.
        mStateHolder.lastIndex = 0;
    }

    @Override
    public void refresh() {
        mStateHolder.comment = null;
        // The result arrives in CommentThreadTask.onPostExecute, which either rebuilds the list or
        // closes the screen.
        new CommentThreadTask().execute(mStateHolder.commentId);
    }

    private void onCommentThreadTaskComplete(final Comment comment) {
        mStateHolder.comment = comment;

        // The old adapter's observer is removed before it is detached, since a new MergeAdapter is
        // built on every load; the cast expects the adapter to be an ObservableAdapter, as the
        // MergeAdapter set here is.
        if (getListAdapter() != null) {
            ((ObservableAdapter) getListAdapter()).removeObserver();
            setListAdapter(null);
        }

        // Rows are merged in order: an adapter with only the main comment, the like header view,
        // then an adapter for the replies when there are any.
        MergeAdapter merge = new MergeAdapter();
        FriendsFeedsListAdapter adapter = new FriendsFeedsListAdapter(this, false, false, true);

        Group<Comment> g = new Group<Comment>();
        g.add(comment);
        adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {

            @Override
            public void onBtnClick(Comment comment) {


                // The main comment's delete closes the screen on success.
                replyDel = false;
                mStateHolder.deleteId = comment.id;
                delete();
            }
        });
        adapter.setGroup(g);
        merge.addAdapter(adapter);

        likeView = new HeaderLikeView(CommentThreadActivity.this);
        ((HeaderLikeView) likeView).setView(mStateHolder.comment);

        ((HeaderLikeView) likeView).getLikeButtnon().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                like();
            }
        });

        ((HeaderLikeView) likeView).getUnlikeButtnon().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unlike();
            }
        });

        merge.addView(likeView);

        if (comment.replies != null && !comment.replies.isEmpty()) {

            // The third argument is true only when the current user wrote the main comment.
            adapter = new FriendsFeedsListAdapter(this, false, (comment.user.id == Preferences.getUserId()), true);
            adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {

                @Override
                public void onBtnClick(Comment comment) {

                    // A reply's delete reloads the thread on success instead of closing it.
                    replyDel = true;

                    mStateHolder.deleteId = comment.id;
                    delete();
                }
            });
            adapter.setGroup(mStateHolder.comment.replies);

            merge.addAdapter(adapter);
        }

        // Fast scroll switches on above 10 replies; nothing here turns it off on a later load with
        // fewer.
        if(comment.replies != null && comment.replies.size() > 10) {
            getListView().setFastScrollEnabled(true);
        }

        setListAdapter(merge);

        // A remembered row wins; otherwise with more than 4 replies the list smooth-scrolls near
        // the end, e.g. 6 replies give position 6 - 2 = 4, and with 4 or fewer it stays at the
        // top.
        if (mStateHolder.lastIndex != 0) {
            actualListView.setSelection(mStateHolder.lastIndex);
        } else if (comment.replies != null && comment.replies.size() > 4) {
            actualListView.smoothScrollToPosition(comment.replies.size() - 2);
        }

        mReplyButton.setEnabled(true);
        // Reruns onCreateOptionsMenu so the delete item reflects the newly loaded comment.
        invalidateOptionsMenu();
    }

    public void like(){
        if(mStateHolder.comment == null){
            refresh();
        }else{

            // The count and flag change locally and the list is rebuilt at once by reusing
            // onCommentThreadTaskComplete; if the server call then fails, CommentLikeTask reloads
            // and the server's values replace these.
            mStateHolder.comment.likeCount++;
            mStateHolder.comment.me_liked = true;
            onCommentThreadTaskComplete(mStateHolder.comment);
            // The second element picks the call in CommentLikeTask: 1 likes, 0 unlikes.
            new CommentLikeTask().execute(new Long[] { mStateHolder.commentId, 1L });
        }
    }
    public void unlike(){
        if(mStateHolder.comment == null){
            // With no comment loaded the tap only starts a reload and is not replayed afterwards.
            refresh();
        }else{
            mStateHolder.comment.likeCount--;
            mStateHolder.comment.me_liked = false;
            onCommentThreadTaskComplete(mStateHolder.comment);
            new CommentLikeTask().execute(new Long[] { mStateHolder.commentId, 0L });
        }
    }

    public void delete(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.deletequestion))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Deletes whichever id was stored last, by the menu item or by a row's
                        // delete button.
                        new CommentDeleteTask().execute(mStateHolder.deleteId);

                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling deletes nothing; deleteId keeps its value until the next
                        // delete request overwrites it.
                        dialog.cancel();

                    }
                });
        final AlertDialog alert = builder.create();
        // Makes the dialog window's own background transparent.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alert.show();
    }

    public void setLoading(){
        initEmptyLoading();
        setLoadingImage(R.drawable.img_feeds_default);
    }

    /**
     * Any exception from the fetch is kept in mException and the task returns null, so
     * onPostExecute handles every failure on the UI thread.
     */
    private class CommentThreadTask extends AsyncTask<Long, Void, Comment> {

        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Comment doInBackground(Long... params) {
            Comment result = null;
            try {
                result = ((Mironid)getApplication()).getDrabedex().comment(params[0]);
            } catch (Exception e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Comment result) {
            // A null result means the fetch failed, and the screen closes in every such case, even
            // after a pull-to-refresh or a reload that followed a failed like.
            if (result != null) {
                onCommentThreadTaskComplete(result);
            } else {

                if(mException instanceof DrabedexError){
                    // Only the text after the first underscore is compared, so "x_not_exist"
                    // matches. Other DrabedexErrors show no toast but still close the screen.
                    String message = ((DrabedexError)mException).getMessage();
                    String[] parts = message == null ? new String[0] : message.split("_",2);
                    if (parts.length > 1 && parts[1].equals("not_exist")) {
                        Toast.makeText(CommentThreadActivity.this, R.string.comment_deleted, Toast.LENGTH_SHORT).show();

                    }
                }else{
                    // Errors other than DrabedexError have their reason shown in a toast.
                    NotificationsUtil.ToastReasonForFailure(CommentThreadActivity.this, mException);
                }

                finish();
            }
            // Runs on success and failure so the pull-to-refresh indicator always stops.
            mPullRefreshListView.onRefreshComplete();
            hideProgress();

        }

        @Override
        protected void onCancelled() {
            hideProgress();
            finish();
        }
    }

    /**
     * Deletes the comment or reply whose id was passed from mStateHolder.deleteId by the
     * confirmation dialog.
     */
    private class CommentDeleteTask extends AsyncTask<Long, Void, Void> {

        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Long... params) {
            Void result = null;
            try {
                ((Mironid)getApplication()).getDrabedex().commentDel(params[0]);
            } catch (Exception e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mException == null) {

                // Set before either branch so it becomes the screen's result if it closes now; a
                // later back press after a reload overwrites it with RESULT_OK.
                setResult(999);
                if(replyDel){
                    refresh();
                }else{
                    finish();
                }
            } else {
                NotificationsUtil.ToastReasonForFailure(CommentThreadActivity.this, mException);
                // On failure the thread reloads so the list matches the server again.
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

    private class CommentLikeTask extends AsyncTask<Long, Void, Void> {

        private Exception mException;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Long... params) {
            Void result = null;
            try {

                // The Long element is unboxed for the comparison; any value other than 1 unlikes.
                if(params[1] == 1){
                    ((Mironid)getApplication()).getDrabedex().commentLike(params[0]);
                }else{
                    ((Mironid)getApplication()).getDrabedex().commentUnlike(params[0]);
                }


            } catch (Exception e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success nothing reloads, since like() and unlike() already drew the new state.
            if (mException != null) {
                NotificationsUtil.ToastReasonForFailure(CommentThreadActivity.this, mException);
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

    /**
     * Plain holder for the state shared between UI callbacks and tasks; nothing here synchronizes
     * it because every access happens on the UI thread.
     */
    private static final class StateHolder {

        Comment comment;
        long commentId;
        int lastIndex;
        long deleteId;
    }

    /**
     * Case 2 decides whether the row at position msg.arg1 may show a delete button: yes when the
     * current user wrote it, or when its type is "U" and its object_id equals the current user's
     * id.
     */
    protected final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2: { //checking delete authority

                    Comment tmp = null;
                    try{
                        // getItem may throw for an out-of-range position; the exception is
                        // swallowed, tmp stays null and nothing changes.
                        if(actualListView.getAdapter().getItem(msg.arg1) instanceof Comment){
                            tmp = (Comment) actualListView.getAdapter().getItem(msg.arg1);
                        }
                    }catch(Exception e){

                    }
                    if(tmp != null){
                        //checking if is comment or reply
                        if(tmp.user.id == Preferences.getUserId()){
                            tmp.showDelete = true;
                        }else if(tmp.type.contentEquals("U")){
                            if(tmp.object_id == Preferences.getUserId()){
                                tmp.showDelete = true;
                            }
                        }

                        // The adapter is notified in whatever form the list holds it; when wrapped
                        // in a HeaderViewListAdapter, the wrapped adapter is cast to MergeAdapter.
                        if (actualListView.getAdapter() instanceof MergeAdapter) {
                            ((MergeAdapter) actualListView.getAdapter()).notifyDataSetChanged();
                        }else if(actualListView.getAdapter() instanceof FriendsFeedsListAdapter){
                            ((FriendsFeedsListAdapter)actualListView.getAdapter()).notifyDataSetChanged();
                        }else if (actualListView.getAdapter() instanceof HeaderViewListAdapter) {
                            ((MergeAdapter)((HeaderViewListAdapter) actualListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                        }
                    }
                    break;
                }

                default:{
                    break;
                }

            }
        }
    };

}
