/*
 * Adds comment actions to the custom-title list activity for a feed shown through
 * FriendsFeedsListAdapter: like, unlike, reply, open thread and delete. setOnClickListenerHelper
 * wires the adapter's buttons. Likes and deletes go to the server in background tasks, while reply
 * and thread open other activities for a result. mListStateHolder records which comment each
 * pending action targets. onActivityResult and the delete callback find that comment by id in the
 * shared comments list and notify friendsFeedAdapter. The reply result and delete callback use
 * comments and friendsFeedAdapter directly, so both must be set before those buttons are used.
 */
package com.drabedex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.CommentThreadActivity;
import com.drabedex.activity.CommentWriteActivity;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.widget.adapter.FriendsFeedsListAdapter;
import com.drabedex.widget.view.LoadMoreView;

public class ListActivityWithLoadMore extends ListActivityWithCustomTitle {
	
	/**
	 * These request codes let onActivityResult tell the reply editor's result from the thread
	 * screen's result.
	 */
	protected static final int COMMENT_REPLY_REQUEST_CODE = 0;
	protected static final int COMMENT_THREAD_REQUEST_CODE = 1;
	
	/**
	 * Shared by the listeners, the tasks and onActivityResult; final, so the holder object itself
	 * is never replaced.
	 */
	protected final ListStateHolder mListStateHolder = new ListStateHolder();
    
    /**
     * Set to this activity in onCreate; the tasks and listeners use it as their Context.
     */
    protected Context mContext;
    
    protected LoadMoreView mLoadMoreView;
    
    protected FriendsFeedsListAdapter friendsFeedAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
	}
    
    @Override
    protected void onDestroy() {
    	
    	// Null when no subclass assigned an adapter, so the recycle call is guarded.
    	if (friendsFeedAdapter != null)
    		friendsFeedAdapter.recycle();
    	
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    	
    	System.gc();
    	
    	super.onDestroy();
    }
    
    /**
     * deleteId, replyId and threadId hold the comment targeted by a pending action until its
     * dialog, task or result comes back.
     */
    public static final class ListStateHolder {
    	
        public int lastIndex;
        public boolean hasNext;
        public long lastId;
        public Comments comments;
        long deleteId;
        long replyId;
        long threadId;
        int delComment;
        
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful reply adds one to that comment's reply count locally, for example 3 becomes
		// 4, with no reload; if no comment matches, nothing changes.
		if (requestCode == COMMENT_REPLY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				
				int count = 0;
				
				// count follows the loop position, so get(count) returns the same comment that
				// matched.
				for (Comment comment : mListStateHolder.comments.commentsList) {
					
					if (comment.id == mListStateHolder.replyId) {
						mListStateHolder.comments.commentsList.get(count).replyCount++;
						friendsFeedAdapter.notifyDataSetChanged();
						break;
					}
					
					count++;
				}
				
			}
		}
		
		if (requestCode == COMMENT_THREAD_REQUEST_CODE) {
			
			int count = 0;
			
			// Result code 999 triggers a full refresh. Any other result copies the returned reply
			// count, like count and liked flag onto the comment with threadId.
			if (resultCode == 999)
				refresh();
			else {
				
				if (data != null && data.getExtras() != null) {
					
					if (mListStateHolder.comments != null) {
					
					for (Comment comment : mListStateHolder.comments.commentsList) {
										
						if (comment.id == mListStateHolder.threadId) {
								
							// Missing extras read as 0 and false, per Bundle's defaults.
							int reply_count = data.getExtras().getInt("reply_count");
							int like_count = data.getExtras().getInt("like_count");
							boolean me_liked = data.getExtras().getBoolean("me_liked");
							mListStateHolder.comments.commentsList.get(count).replyCount = reply_count;
							mListStateHolder.comments.commentsList.get(count).likeCount = like_count;
							mListStateHolder.comments.commentsList.get(count).me_liked = me_liked;
							friendsFeedAdapter.notifyDataSetChanged();
							break;
							
						}
						
						count++;
						
					}
				
					}
					
				}
				
			}
			
		}
		
	}
	
    /**
     * Deletes one comment on the server; the comment id is its only argument.
     */
    public class CommentDelete extends AsyncTask<Long, Void, Void> {
    	
    	private static final String TAG = "CommentDelete";
		private static final boolean DEBUG = false;

		private Exception mException;
    	private long mId;
    	
    	@Override
    	protected void onPreExecute() {
    		
    	}
    	
    	@Override
    	protected Void doInBackground(Long... id) {
    		try {
    			// The id is kept so onPostExecute can remove that same comment from the list.
    			mId = id[0];
    			AppUtil.getDrabedex(mContext).commentDel(id[0]);
    		}
    		catch (Exception e) {
    			mException = e;
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void param) {
    		
    		// On success the comment is removed locally; on failure a toast gives the reason and
    		// the activity finishes.
    		if (mException == null) {
    			onCommentDelTaskComplete(mId);
    		}
    		else {
    			NotificationsUtil.ToastReasonForFailure(mContext, mException);
    			finish(); 			
    		}
    		
    	}
		
    	@Override
    	protected void onCancelled() {
    		hideProgress();
    		finish(); 
    	}
	    	
    }
    
    /**
     * Removes the first comment with this id and notifies the adapter. The break right after
     * remove stops the for-each from going on over the changed list, which would throw
     * ConcurrentModificationException. The toast and hideProgress run even when no comment
     * matches.
     */
    private void onCommentDelTaskComplete(long id) {
    	
    	int count = 0;
		
		for (Comment comment : mListStateHolder.comments.commentsList) {
			
			if (comment.id == id) {
				mListStateHolder.comments.commentsList.remove(count);
				friendsFeedAdapter.notifyDataSetChanged();
				break;
			}
			count++;			
		}
		
    	Toast.makeText(mContext, getString(R.string.deleteconfirm), Toast.LENGTH_SHORT).show();
    	hideProgress();
    }
	
    /**
     * Sends a like or unlike for one comment. The click listener has already changed the count and
     * flag locally, so this task only reports and recovers from failure.
     */
    private class CommentLikeTask extends AsyncTask<Long, Void, Void> {
    	
    	private static final String TAG = "CommentLikeTask";
		private static final boolean DEBUG = false;

		private Exception mException;
 	    	
    	@Override
    	protected void onPreExecute() {
    		
    	}
	    	
    	// id[0] is the comment id, id[1] is 1 to like and anything else to unlike
    	@Override
    	protected Void doInBackground(Long... id) {
    		try {
    			if (id[1] == 1) {
    				((Mironid) getApplication()).getDrabedex().commentLike(id[0]);
    			}
    			else {
    				((Mironid) getApplication()).getDrabedex().commentUnlike(id[0]);
    			}
    		}
    		catch (Exception e) {
    			mException = e;
    		}
    		return null;
    	}
	    	
    	@Override
    	protected void onPostExecute(Void param) {
    		
    		// On failure refresh() gives subclasses a chance to reload the list and undo the
    		// optimistic change.
    		if (mException != null) {
    			NotificationsUtil.ToastReasonForFailure(mContext, mException);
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
     * Wires five adapter callbacks. Like, unlike and reply ignore comments with an id of 0 or
     * less; thread and delete accept any id.
     */
    protected void setOnClickListenerHelper(FriendsFeedsListAdapter adapter) {
    	
    	adapter.setOnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (comment.id > 0) {
					// Optimistic update: the UI shows the new state before the server replies, for
					// example likeCount 5 becomes 6 at once.
					comment.likeCount++;
					comment.me_liked = true;
					// A second argument of 1 selects commentLike in CommentLikeTask; the 0 in the
					// unlike listener selects commentUnlike.
					new CommentLikeTask().execute(new Long (comment.id), new Long (1));
					friendsFeedAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	adapter.setOnUnLikeClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (comment.id > 0) {
					comment.likeCount--;
					comment.me_liked = false;
					new CommentLikeTask().execute(new Long (comment.id), new Long (0));
					friendsFeedAdapter.notifyDataSetChanged();
				}
			}
		});
    	
    	adapter.setOnReplyClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				if (comment.id > 0) {
					Intent intent = new Intent(mContext, CommentWriteActivity.class);
					
		        	intent.setAction(Intent.ACTION_VIEW);
		        	intent.putExtra("com.drabedex.COMMENT_ID", comment.id);
		        	// replyId lets onActivityResult raise the reply count of the right comment.
		        	mListStateHolder.replyId = comment.id;
		        	intent.putExtra("com.drabedex.PHOTOURL", comment.user.photo);
		        	intent.putExtra("com.drabedex.USERNAME", comment.user.username);
		        	intent.putExtra("com.drabedex.COMMENT", comment.comment);
		        	intent.putExtra("com.drabedex.MODE", "reply");
		        	
		        	startActivityForResult(intent, COMMENT_REPLY_REQUEST_CODE);
		        	
		        	// The transition override comes right after startActivityForResult, which is
		        	// where the platform applies it.
		        	overridePendingTransition(R.anim.slide_up, R.anim.hold);
				}
			}
		});
    	
    	adapter.setOnCommentClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				Intent intent = new Intent(mContext, CommentThreadActivity.class);
				
	        	intent.putExtra("com.drabedex.COMMENT_ID", comment.id);
	        	// threadId lets onActivityResult copy the thread screen's counts back onto this
	        	// comment.
	        	mListStateHolder.threadId = comment.id;
	        	
	        	startActivityForResult(intent, COMMENT_THREAD_REQUEST_CODE);				
			}
		});
    	
    	adapter.setOnDeleteClickListener(new FriendsFeedsListAdapter.OnCommentClickHandler() {
			@Override
			public void onBtnClick(Comment comment) {
				// The id is stored before the dialog opens and read again when Yes is tapped; with
				// setCancelable(false), only Yes or No closes the dialog.
				mListStateHolder.deleteId = comment.id;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(R.string.deletequestion))
				       .setCancelable(false)
				       .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {				        	   
				        	   new CommentDelete().execute(mListStateHolder.deleteId);
				           }
				       })
				       .setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();		
			}
    	});
    }
    
}
