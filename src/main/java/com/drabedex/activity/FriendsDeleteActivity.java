/*
 * Shows the signed-in user's friends, as given by Preferences.getUserId, in a list where each row
 * has a delete button. refresh installs an empty sectioned adapter and starts UserFriendsListTask,
 * and its result is rebuilt into one section headed "nofriends" or "unfriend". Pressing delete
 * asks for confirmation, then UserFriendDelTask removes the friend on the server. On success, the
 * matching user is dropped from mStateHolder.users and the list is rebuilt locally without
 * fetching again. A failed load shows a toast and closes the screen, while a failed delete shows a
 * toast and keeps it open. Tapping a row's info area opens UserActivity.
 */
package com.drabedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexListActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserFriendDeleteListAdapter;

public class FriendsDeleteActivity extends DrabedexListActivity {

	private static final String TAG = "FriendsDeleteActivity";
	private static final boolean DEBUG = false;

	private ActionBar actionBar;
	private SeparatedListAdapter mListAdapter;
	private StateHolder mStateHolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		// ensureUi must come first, because refresh writes to the StateHolder it creates.
		ensureUi();
		refresh();	
	}
	
	private void initActionBar(){
    	actionBar = getSupportActionBar();
    	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setTitle(R.string.unfriend_title);
    	actionBar.removeAllTabs();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stateOk = true;
		switch (item.getItemId()) {
		case android.R.id.home:{
			FriendsDeleteActivity.this.finish();
			break;
			}
		default: stateOk = super.onOptionsItemSelected(item);
		}
		return stateOk;
	}
	
	private void ensureUi() {
		mStateHolder = new StateHolder();
        setListAdapter(null);
        getListView().setItemsCanFocus(true);
    }
	
	@Override
    public void refresh() {
        // Clears the held users so no stale list is used while the new request runs.
        mStateHolder.users = null;
        
        if (mListAdapter != null) {
            // Detaches the old adapter before it is replaced by a fresh, empty one.
            mListAdapter.removeObserver();
        }
        
        mListAdapter = new SeparatedListAdapter(this);
        setListAdapter(mListAdapter);
        
        new UserFriendsListTask().execute(Preferences.getUserId());
    }
	
	/**
	 * A null group leaves the current list as it is. Otherwise the adapter is rebuilt from scratch
	 * with a single section, whose header switches to the "nofriends" text when the group is
	 * empty.
	 */
	private void onUserRequestTaskComplete(Group<User> users) {
        if (users != null) {
            mStateHolder.users = users;
            mListAdapter.removeObserver();
            mListAdapter = new SeparatedListAdapter(this);
            UserFriendDeleteListAdapter adapter = new UserFriendDeleteListAdapter(this, mButtonRowClickHandler); 
            adapter.setGroup(users);
            if(users.size()==0)
            	mListAdapter.addSection(this.getResources().getString(R.string.nofriends), adapter);
            else
            	mListAdapter.addSection(this.getResources().getString(R.string.unfriend), adapter);
            setListAdapter(mListAdapter);
            getListView().setFastScrollEnabled(true);
        }
    }
	
	/**
	 * Does a linear search by ID and removes only the first match, then rebuilds the list even if
	 * nothing was found. For example, with IDs [7, 12, 30] and id 12, index reaches 1, so the list
	 * becomes [7, 30]. The loop breaks right after the removal so it does not keep iterating over
	 * the changed list.
	 */
	private void onUserFriendAddTaskComplete(long id) {
        int index=0;
		for (User user : mStateHolder.users) {
			if (user.id==id){
				mStateHolder.users.remove(index);
				break;
			}
			index++;
		}
		onUserRequestTaskComplete(mStateHolder.users);
    }
	
	private static class StateHolder {
        Group<User> users;
        
    }
	
	private class UserFriendsListTask extends AsyncTask<Long, Void, Group<User>> {
        private static final boolean DEBUG = false;
        private static final String TAG = "UserFriendsListTask";
        private Exception mException;
		
		@Override
        protected void onPreExecute() { }
		
		@Override
        protected Group<User> doInBackground(Long... params) {
    		// The API client comes from the application object, which is cast to Mironid.
    		Mironid mironid = ((Mironid)getApplication());
    		Drabedex drabedex = mironid.getDrabedex();
    		Group<User> user = null;
    		try {
    			// Any failure is kept in mException and the task returns null, and onPostExecute
    			// treats that null as failure.
    			user = drabedex.userFriend(params[0]);
    		} catch (Exception e) {
    			mException = e;
    		}
    		return user;
        }
		
		@Override
        protected void onPostExecute(Group<User> user) {
            // On failure the reason is shown and the screen closes, since there is no list to
            // show; hideProgress runs on both paths.
            if (user != null) {
            	onUserRequestTaskComplete(user);
            }else {
                NotificationsUtil.ToastReasonForFailure(FriendsDeleteActivity.this, mException);
                FriendsDeleteActivity.this.finish();
            }
            FriendsDeleteActivity.this.hideProgress();
        }
		
		@Override
        protected void onCancelled() {
            FriendsDeleteActivity.this.hideProgress();
            FriendsDeleteActivity.this.finish();
        }
	}
	
	private class UserFriendDelTask extends AsyncTask<String, Void, Void> {
		private static final boolean DEBUG = false;
		private static final String TAG = "UserFriendAddTask";
		private Exception mException;
		private long mId;
		
		@Override
		protected void onPreExecute() { }
		
		@Override
		protected Void doInBackground(String... params) {
			Mironid mironid = ((Mironid)getApplication());
			Drabedex drabedex = mironid.getDrabedex();
			
			try {
				// The ID arrives as a string and is parsed here, so a parse error is captured in
				// mException like a request error.
				mId = Long.parseLong(params[0]);
				drabedex.userFriendDel(mId);
				
			} catch (Exception e) {mException=e;}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void response) {
			// The task returns Void, so success is judged only by the absence of a captured
			// exception.
			if (mException == null) {
				onUserFriendAddTaskComplete(mId);
			}else {
				NotificationsUtil.ToastReasonForFailure(FriendsDeleteActivity.this, mException);
			}
			FriendsDeleteActivity.this.hideProgress();
		}
		
		@Override
		protected void onCancelled() {
			FriendsDeleteActivity.this.hideProgress();
		}
	}
	
	private void alertDialog(final String userId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.unfriend_question))
		.setCancelable(false)
		.setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			new UserFriendDelTask().execute(userId);
		}
		})
		.setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		// Cancel only closes the dialog; no request is made.
		dialog.cancel();
		}
		});
		AlertDialog alert = builder.create();
		// Gives the dialog window a fully transparent background.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0)); 
		alert.show();
	}
	
	/**
	 * Row callbacks given to the row adapter; delete goes through the confirmation dialog first.
	 */
	private UserFriendDeleteListAdapter.ButtonRowClickHandler mButtonRowClickHandler = new
			UserFriendDeleteListAdapter.ButtonRowClickHandler() {
        
		@Override
		public void onBtnClickDelete(User user) {
            alertDialog(Long.toString(user.id));
		}
		
		@Override
		public void onInfoAreaClick(User user) {
			Intent userItem = new Intent(FriendsDeleteActivity.this, UserActivity.class);
			// Opens the tapped friend's profile, passing their ID and username as extras.
			userItem.putExtra("com.drabedex.USER_ID", user.id);
			userItem.putExtra("com.drabedex.USER_NAME", user.username);
			startActivity(userItem);
		}		
    };
}
