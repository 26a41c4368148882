/*
 * Lists app users found through the Facebook service and lets the user send them friend requests.
 * On resume, UserSearchTask fetches the matches in the background and populateAdapter binds a
 * non-empty result to the list. The add button starts UserFriendAddTask, whose completion removes
 * that user from the shared mUsers group and rebinds; the info area opens the user's profile.
 * Because noFacebook starts true and this class never assigns it, the search goes through
 * userSearch with a null value rather than userSearchPush.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.UserFriendAddListAdapter;

public class MyFacebookFragment extends DrabedexListFragment {

	private boolean noFacebook = true;
	/**
	 * users stays null until a non-empty result arrives, which is what lets onResume retry the
	 * search.
	 */
	UserStateHolder mUsers = new UserStateHolder();
	private UiLifecycleHelper uiHelper;

	Drabedex drabedex = new Drabedex("api.service.example");
	private UserFriendAddListAdapter mListAdapter;
	private Button sendRequestButton;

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
		initUi();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Searches only while no list is stored; a failed or empty search leaves users null, so
		// each resume retries it.
		if (mUsers.users == null) {
			UserSearchTask task = new UserSearchTask();
			task.execute();
		}
	}

	public void initUi() {

	}

	private void onUserFriendAddTaskComplete(long id) {
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}

		// Id 0 marks the add_all case, which drops the holder and clears the list instead of
		// removing one row.
		if (id != 0) {
			// Removal by index: i counts positions up to the matching id, and the loop breaks
			// straight after removing so the changed group is not iterated further.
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
			mUsers = null;
			setEmptyView(R.string.no_results);
			setListAdapter(null);
			Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();

		}
		// Shown on both paths, after any no-matches toast.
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
			intent.putExtra("com.drabedex.USER_ID", user.id);
			// This screen passes the nickname under the user-name key.
			intent.putExtra("com.drabedex.USER_NAME", user.nickname);
			startActivity(intent);
		}
	};

	public void populateAdapter(Group<User> obj) {
		// Results arriving after the fragment is detached or its view destroyed are ignored.
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}

		// An empty result shows no-results and stores nothing, so onResume will search again.
		if (obj.size() == 0) {
			setEmptyView(R.string.no_results);
			setListAdapter(null);
		} else {
			mUsers.users = obj;
			if (noFacebook == false && mUsers.users.size() == 0) {
				Intent j = new Intent(getActivity(), AddFriendsActivity.class);
				j.putExtra("com.drabedex.IS_STANDALONE", true);
				j.putExtra("com.drabedex.FACEBOOK_JOIN", true);
				j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(j);

			} else {
				if (mUsers == null) {
					Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
				} else if (mUsers.users.size() == 0) {
					Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
				} else {
					// A fresh adapter is made on each call; after a removal the list is rebuilt
					// from the shortened group.
					mListAdapter = new UserFriendAddListAdapter(getActivity(), mButtonRowClickHandler);
					mListAdapter.setGroup(mUsers.users);
					setListAdapter(mListAdapter);
				}

			}

		}

	}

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
				// noFacebook chooses the request: userSearch with the facebook type and no value
				// while true, userSearchPush otherwise.
				if (noFacebook) {
					users = drabedex.userSearch("facebook", null);
				} else {
					users = drabedex.userSearchPush("facebook");
				}

				return users;

			} catch (Exception e) {
				// The failure is kept and null returned; onPostExecute then shows the reason
				// instead of binding.
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<User> users) {
			if (mException == null) {
				populateAdapter(users);
			} else {
				if ((getActivity() == null) || (getView() == null)) {
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Clears the progress after success or a reported error, but is skipped when the
			// detached check returns first.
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
