/*
 * Lists app users found through the Twitter service and lets the user send them friend requests.
 * On resume, UserSearchTask asks the server for twitter matches in the background, and
 * populateAdapter binds a non-empty result to the list. The add button starts UserFriendAddTask;
 * on success onUserFriendAddTaskComplete removes that user from the shared mUsers group and
 * rebinds, while tapping the info area opens the user's profile with only the id.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.UserFriendAddListAdapter;

public class MyTwitterFragment extends DrabedexListFragment {

	public static final String INTENT_INPUT_TYPE = "com.drabedex.AddFriendsByUserInputActivity.INPUT_TYPE";
	private boolean noFacebook = false;
	/**
	 * Shared by the tasks and the row callbacks; a null users group means nothing is loaded and
	 * makes onResume search again.
	 */
	public UserStateHolder mUsers = new UserStateHolder();

	Drabedex drabedex = new Drabedex("api.service.example");

	private UserFriendAddListAdapter mListAdapter;

	public class UserStateHolder {
		public Group<User> users;
		public boolean add_all = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_artist_with_friends, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initEmptyLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skipped once a list is stored, so returning to the screen keeps the current rows; an
		// empty or failed search leaves users null and is retried.
		if (mUsers.users == null) {
			UserSearchTask task = new UserSearchTask();
			task.execute();
		}

	}

	public void initUi() {

	}

	public void populateAdapter(Group<User> obj) {
		// Results arriving after the fragment is detached or its view destroyed are ignored.
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}

		// Empty results are not stored, so users remains null and the search repeats on the next
		// resume.
		if (obj.size() == 0) {
			setEmptyView(R.string.no_results);
			setListAdapter(null);
		} else {
			mUsers.users = obj;

			if (mUsers.users.isEmpty()) {
				Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
			} else if (mUsers.users == null) {
				Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
			} else if (mUsers.users.size() == 0) {
				Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
			} else {
				// A fresh adapter is made on each call, so after a removal the list is rebuilt
				// from the shortened group.
				mListAdapter = new UserFriendAddListAdapter(getActivity(), mButtonRowClickHandler);
				mListAdapter.setGroup(mUsers.users);
				setListAdapter(mListAdapter);
			}

		}

	}

	private void onUserFriendAddTaskComplete(long id) {

		// Id 0 marks the add_all case. Only the group is cleared and the holder kept, so the
		// add_all reset in onPostExecute still finds mUsers and the next onResume searches again.
		if (id != 0) {
			// For ids 3, 8 and id 8, i is 1 at the match; breaking right after the removal keeps
			// the loop off the changed group.
			int i = 0;
			for (User user : mUsers.users) {
				if (user.id == id) {
					mUsers.users.remove(i);
					break;
				}
				i++;
			}
			populateAdapter(mUsers.users);
		} else {
			// Cleared before the attachment check so the state resets even when the view is gone.
			mUsers.users = null;
			if ((getActivity() == null) || (getView() == null)) {
				return;
			}
			setEmptyView(R.string.no_results);
			setListAdapter(null);
			Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();

		}
		// Checked here because the id path arrives after populateAdapter, which returns without a
		// toast when detached.
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}
		Toast.makeText(getActivity(), getString(R.string.add_friends_request_sent_ok), Toast.LENGTH_SHORT).show();

	}

	private UserFriendAddListAdapter.ButtonRowClickHandler mButtonRowClickHandler =
	new UserFriendAddListAdapter.ButtonRowClickHandler() {
		@Override
		public void onBtnClickAdd(User user) {
			// Reset so this single add completes by removing just one row.
			mUsers.add_all = false;
			UserFriendAddTask task = new UserFriendAddTask();
			task.execute(Long.toString(user.id));
		}

		@Override
		public void onInfoAreaClick(User user) {
			Intent intent = new Intent(getActivity(), UserActivity.class);
			// Only the id is passed to the profile screen.
			intent.putExtra("com.drabedex.USER_ID", user.id);
			startActivity(intent);
		}
	};

	private class UserFriendAddTask extends AsyncTask<String, Void, Void> {

		@SuppressWarnings("unused")
		private static final String TAG = "UserFriendAddTask";
		@SuppressWarnings("unused")
		private static final boolean DEBUG = false;
		private Exception mException;

		private long mId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The id arrives as text and is parsed here; a parse error or request failure is
				// caught and kept for onPostExecute.
				mId = Long.parseLong(params[0]);
				drabedex.userFriendAdd(mId);
				return null;
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void _void) {
			if (mException == null) {
				// With add_all set, completion clears the list; otherwise only the added user's
				// row is removed.
				if (mUsers.add_all) {
					onUserFriendAddTaskComplete(0L);
				} else {
					onUserFriendAddTaskComplete(mId);
				}
			} else {
				if ((getActivity() == null) || (getView() == null)) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Reset after every outcome so the next add defaults to single-row mode.
			mUsers.add_all = false;
		}

		@Override
		protected void onCancelled() {
		}

	}

	private class UserSearchTask extends AsyncTask<String, Void, Group<User>> {

		@SuppressWarnings("unused")
		private static final String TAG = "UserSearchTask";
		@SuppressWarnings("unused")
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<User> doInBackground(String... params) {
			try {

				Group<User> users;
				// A null value is sent with the twitter type; any exception is caught below and
				// kept for onPostExecute.
				users = drabedex.userSearch("twitter", null);

				return users;

			} catch (Exception e) {

				mException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Group<User> users) {
			if (mException == null) {
				populateAdapter(users);
			} else {
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Runs after success or a reported error, so the progress is cleared either way.
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task gets onCancelled instead of onPostExecute, so the progress is
			// cleared here too.
			hideProgress();
		}

	}

}
