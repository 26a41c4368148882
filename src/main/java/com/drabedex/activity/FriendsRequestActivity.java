/*
 * Loads the signed-in user's pending friend requests on a background task and shows them as one
 * headed section in the list. Each row can accept a request, ignore it after a yes/no dialog, or
 * open that user's page. onCreate runs ensureUi before refresh, because refresh writes into the
 * state holder that ensureUi creates. Accept and ignore each run a server call, then drop the
 * matching user from the held group and rebuild the list from it.
 */
package com.drabedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.app.DrabedexListActivity;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserFriendRequestedAddListAdapter;

/**
 * Shows the user's pending friend requests.
 */
public class FriendsRequestActivity extends DrabedexListActivity
{

	private static final boolean DEBUG = false;
	private static final String TAG = "FriendsRequestActivity";

	/**
	 * Section adapter currently on the list; it is replaced on every reload or rebuild, and the
	 * old one's observer is removed first.
	 */
	private SeparatedListAdapter mListAdapter;
	/**
	 * Holds the last loaded group; the accept and ignore completions search it to remove a row.
	 */
	private StateHolder mStateHolder;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setListAdapter(null);
		ensureUi();

		// Start lengthy operation in a background thread
		refresh();
		initActionBar();
	}

	@Override
	public void onDestroy()
	{
		if (mListAdapter != null)
		{
			mListAdapter.removeObserver();
		}
		super.onDestroy();
	}

	private void initActionBar()
	{
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		Drawable d = getResources().getDrawable(R.drawable.bg_titlebar);
		actionBar.setBackgroundDrawable(d);
		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setTitle(R.string.friends_requests_title);

		actionBar.removeAllTabs();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void ensureUi()
	{
		mStateHolder = new StateHolder();
		setListAdapter(null);
		// Lets the buttons inside each row take focus and clicks, which the add and ignore
		// handlers rely on.
		getListView().setItemsCanFocus(true);
	}

	@Override
	public void refresh()
	{
		// Drops the old group and shows an empty adapter until UserRequestTask delivers a fresh
		// one.
		mStateHolder.users = null;
		if (mListAdapter != null)
		{
			mListAdapter.removeObserver();
		}

		mListAdapter = new SeparatedListAdapter(this);
		setListAdapter(mListAdapter);

		new UserRequestTask().execute();
	}

	private void onUserRequestTaskComplete(Group<User> users)
	{
		
		// A null group leaves the list as it is; on a load error the task finishes the activity
		// instead of calling here.
		if (users != null)
		{
			mStateHolder.users = users;

			// Builds a new section adapter each time instead of changing the old one, so a header
			// always reflects the current count.
			mListAdapter.removeObserver();
			mListAdapter = new SeparatedListAdapter(this);

			UserFriendRequestedAddListAdapter userFriendRequestListAdapter = new UserFriendRequestedAddListAdapter(this, mButtonRowClickHandler);
			userFriendRequestListAdapter.setGroup(users);

			/*
			 * This method is already executed on the UI thread, it should be
			 * safe to update the data.
			 */

			if (users.size() == 0)
			{
				mListAdapter.addSection(getResources().getString(R.string.nofriendrequest), userFriendRequestListAdapter);
			}
			else if (users.size() == 1)
			{
				mListAdapter.addSection("1 " + getResources().getString(R.string.friendrequest), userFriendRequestListAdapter);
			}
			else
			{
				mListAdapter.addSection(String.format(getResources().getString(R.string.friendsrequests), users.size()), userFriendRequestListAdapter);
			}

			setListAdapter(mListAdapter);
		}
	}

	/**
	 * Linear search by id that removes the first match and breaks at once, so iteration never
	 * continues after the removal; an unknown id removes nothing. The rebuild then updates the
	 * header, e.g. 2 requests becoming 1 switch to the singular text.
	 */
	private void onUserFriendAddTaskComplete(long id)
	{
		int i = 0;
		for (User user : mStateHolder.users)
		{
			if (user.id == id)
			{
				mStateHolder.users.remove(i);
				break;
			}
			i++;
		}

		onUserRequestTaskComplete(mStateHolder.users);
	}

	private final UserFriendRequestedAddListAdapter.ButtonRowClickHandler mButtonRowClickHandler = new UserFriendRequestedAddListAdapter.ButtonRowClickHandler()
	{
		@Override
		public void onBtnClickAdd(User user)
		{
			// The id travels as a string and is parsed back to a long in doInBackground.
			new UserFriendAddTask().execute(Long.toString(user.id));
		}

		@Override
		public void onBtnClickIgnore(User user)
		{
			// Ignoring needs confirmation; the delete task runs only from the dialog's yes button.
			alertDialog(Long.toString(user.id));
		}

		@Override
		public void onInfoAreaClick(User user)
		{
			// Jump to user page
			Intent intent = new Intent(FriendsRequestActivity.this, UserActivity.class);
			intent.putExtra("com.drabedex.USER_ID", user.id);
			startActivity(intent);
		}
	};

	/**
	 * Holds the loaded friend requests.
	 */
	private static class StateHolder
	{
		Group<User> users;
	}

	private class UserRequestTask extends AsyncTask<Void, Void, Group<User>>
	{
		private static final boolean DEBUG = false;
		private static final String TAG = "UserRequestTask";
		/**
		 * Set on the background thread and read in onPostExecute; a non-null value selects the
		 * error path.
		 */
		private Exception mException;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Group<User> doInBackground(Void... params)
		{
			Mironid mironid = ((Mironid) getApplication());
			Drabedex drabedex = mironid.getDrabedex();

			try
			{
				return drabedex.userRequested();
			}
			catch (Exception e)
			{
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<User> users)
		{
			// On failure the reason is toasted and the screen closes, since there is nothing to
			// show.
			if (mException == null)
			{
				onUserRequestTaskComplete(users);
			}
			else
			{
				NotificationsUtil.ToastReasonForFailure(FriendsRequestActivity.this, mException);
				finish();
			}
			hideProgress();
		}

		@Override
		protected void onCancelled()
		{
			hideProgress();
		}
	}

	private class UserFriendAddTask extends AsyncTask<String, Void, Void>
	{
		private static final boolean DEBUG = false;
		private static final String TAG = "UserFriendAddTask";
		private Exception mException;
		private long mId;

		@Override
		protected void onPreExecute()
		{
			// A progress dialog is shown while accepting; onPostExecute or onCancelled hides it.
			showProgress(R.string.add_friends_title, R.string.loading2);
		}

		@Override
		protected Void doInBackground(String... params)
		{
			Mironid mironid = ((Mironid) getApplication());
			Drabedex drabedex = mironid.getDrabedex();

			try
			{
				mId = Long.parseLong(params[0]);
				drabedex.userFriendAdd(mId);
			}
			catch (Exception e)
			{
				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{

			if (mException == null)
			{
				// Only a successful accept removes the row; a failed one leaves the list and only
				// toasts.
				onUserFriendAddTaskComplete(mId);
			}
			else
			{
				NotificationsUtil.ToastReasonForFailure(FriendsRequestActivity.this, mException);
			}
			hideProgress();
		}

		@Override
		protected void onCancelled()
		{
			hideProgress();
		}
	}

	private class UserFriendDelTask extends AsyncTask<String, Void, Void>
	{
		private static final boolean DEBUG = false;
		private static final String TAG = "UserFriendAddTask";
		private Exception mException;
		private long mId;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... params)
		{
			Mironid mironid = ((Mironid) getApplication());
			Drabedex drabedex = mironid.getDrabedex();

			try
			{
				mId = Long.parseLong(params[0]);
				drabedex.userFriendDel(mId);
			}
			catch (Exception e)
			{
				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{

			if (mException == null)
			{
				// A successful ignore uses the same removal path, so the ignored user also leaves
				// the list.
				onUserFriendAddTaskComplete(mId);
			}
			else
			{
				NotificationsUtil.ToastReasonForFailure(FriendsRequestActivity.this, mException);
			}
			hideProgress();
		}

		@Override
		protected void onCancelled()
		{
			hideProgress();
		}
	}

	private void alertDialog(final String userId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Not cancelable, so back cannot dismiss it; the user must pick yes or no.
		builder.setMessage(getResources().getString(R.string.ignorequestion)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						new UserFriendDelTask().execute(userId);
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

}
