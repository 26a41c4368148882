/*
 * Shows app users who match the device's contacts and lets the user send them friend requests. On
 * resume, UserSearchTask reads the contacts' phone numbers and e-mail addresses off the main
 * thread, asks the server for matching users and hands the merged group to populateAdapter, which
 * binds it to the list. Tapping a row's add button starts UserFriendAddTask, whose completion
 * removes that user from the shared mUsers group and rebinds the list; tapping the info area opens
 * that user's profile. The search runs again on resume only while no list has been stored in
 * mUsers.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.AddFriendsActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.AddressBookEmailBuilder;
import com.drabedex.util.AddressBookUtils;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.UserFriendAddListAdapter;

public class MyAddressFragment extends DrabedexListFragment {

	public static final int INPUT_TYPE_ADDRESSBOOK = 0;
	public static final int INPUT_TYPE_TWITTER = 1;
	public static final int INPUT_TYPE_FACEBOOK = 2;
	public static final int INPUT_TYPE_USERNAME = 3;
	public static final int INVITE_FRIENDS = 4;
	
	public static final String INTENT_INPUT_TYPE = "com.drabedex.AddFriendsByUserInputActivity.INPUT_TYPE";
	private boolean noFacebook = false;
	/**
	 * Shared by the tasks and the row callbacks; a null users group means nothing is loaded yet,
	 * which is what onResume tests before searching.
	 */
	UserStateHolder mUsers = new UserStateHolder();

	/**
	 * Each fragment instance builds its own client, and both tasks send their requests through it
	 * from background threads.
	 */
	Drabedex drabedex = new Drabedex("api.service.example");
	
	private UserFriendAddListAdapter mListAdapter;
	
	/**
	 * Pairs the loaded group with the add_all flag; when add_all is set, a finished add request
	 * clears the whole list instead of removing one row.
	 */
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
		
		// populateAdapter stores the group only when it is non-empty, and a failed search stores
		// nothing, so an empty or failed result leaves users null and the next resume searches
		// again.
		if (mUsers.users == null) {
			UserSearchTask task = new UserSearchTask();
			task.execute();
		} 
		
		
	}
	
	public void initUi()
	{
	
	
	}

	public void populateAdapter(Group<User> obj) {
		// A task may finish after the fragment is detached or its view destroyed; touching the
		// list or resources then would fail, so the result is dropped.
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}

		// An empty result shows the no-results message and clears the list without storing
		// anything in mUsers.
		if (obj.size() == 0) {
			setEmptyView(R.string.no_results);
			setListAdapter(null);
		} else {
			mUsers.users = obj;
			if (noFacebook == false && mUsers.users.size() == 0) {
				Intent j = new Intent(getActivity(),AddFriendsActivity.class);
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
					// A new adapter is built on every call, so after a removal the list is rebound
					// from the updated group rather than patched in place.
					mListAdapter = new UserFriendAddListAdapter(getActivity(), mButtonRowClickHandler);
					mListAdapter.setGroup(mUsers.users);
					setListAdapter(mListAdapter);
				}	
				
			}

		}

	}

	private void onUserFriendAddTaskComplete(long id) {
		if ((getActivity() == null) || (getView() == null)) {
			return;
		}
		
		// Id 0 is the signal for the add_all case: instead of one row being removed, the shared
		// holder is dropped and the list cleared.
		if (id != 0) {
			// i tracks the current user's position so the match can be removed by index, and the
			// loop breaks right after removing so it never iterates the changed group. For ids 4,
			// 9, 12 and id 9, i is 1 at the match.
			int i = 0;
			for(User user : mUsers.users) {
				if (user.id == id) {
					mUsers.users.remove(i);
					break;
				}
				i++;
			}
			// If the removed user was the last one, populateAdapter receives an empty group and
			// shows the no-results message.
			populateAdapter(mUsers.users);
		} else {
			mUsers = null;
			setEmptyView(R.string.no_results);
			setListAdapter(null);
			Toast.makeText(getActivity(), getString(R.string.add_friends_no_matches), Toast.LENGTH_SHORT).show();
			
		}
		// Reached on both paths, so the request-sent toast follows any no-matches toast.
		Toast.makeText(getActivity(), getString(R.string.add_friends_request_sent_ok), Toast.LENGTH_SHORT).show();
		
	}
	
	private UserFriendAddListAdapter.ButtonRowClickHandler mButtonRowClickHandler =
	new UserFriendAddListAdapter.ButtonRowClickHandler() {
		@Override
		public void onBtnClickAdd(User user) {
			// A single-row add must not take the clear-all path in onPostExecute.
			mUsers.add_all = false;
			UserFriendAddTask task = new UserFriendAddTask();
			// AsyncTask parameters here are strings, so the id travels as text and is parsed back
			// in doInBackground.
			task.execute(Long.toString(user.id));
		}

		@Override
		public void onInfoAreaClick(User user) {
			Intent intent = new Intent(getActivity(), UserActivity.class);
			intent.putExtra("com.drabedex.USER_ID", user.id);
			intent.putExtra("com.drabedex.USER_NAME", user.username);
			startActivity(intent);
		}
	};
	


	/**
	 * Sends one friend request off the main thread; mException and mId carry the outcome to
	 * onPostExecute, which runs on the main thread.
	 */
	private class UserFriendAddTask extends AsyncTask<String, Void, Void> {

		private static final String TAG = "UserFriendAddTask";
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
				// Any failure, including an id string that does not parse, is kept rather than
				// thrown so onPostExecute can report it.
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void _void) {
			// mId was set before the request was sent, so it names the user just added.
			if (mException == null) {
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
			// Cleared after every outcome so the next request starts in single-row mode.
			mUsers.add_all = false;
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Runs the contact lookup in the background and delivers the merged group, or the caught
	 * failure, to the main thread.
	 */
	private class UserSearchTask extends AsyncTask<String, Void, Group<User>> {

		private static final String TAG = "UserSearchTask";
		private static final boolean DEBUG = false;
		private Exception mException;


		
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<User> doInBackground(String... params) {
			try {					
				return scanAddressBook(drabedex);

			} catch (Exception e) {
				// On failure null is returned and onPostExecute shows the reason instead of
				// calling populateAdapter.
				mException = e;
			}
			return null;
		}

		// Looks up users matching the contacts' phone numbers and e-mail addresses.
		private Group<User> scanAddressBook (Drabedex drabedex) throws Exception {
			// Both contact lookups take the host activity, which getActivity returns only while
			// the fragment is attached.
			@SuppressWarnings("deprecation")
			AddressBookEmailBuilder bld = AddressBookUtils.getAllContactsEmailAddressesInfo(getActivity());
			String phones = AddressBookUtils.getAllContactsPhoneNumbers(getActivity());
			String emails    = bld.getEmailsCommaSeparated();
			Group<User> users = new Group<User>();
			Group<User> tempUsers = new Group<User>();
			
			// Each search is skipped when there is nothing to send and a null reply adds nothing,
			// so with no contacts the method returns an empty group, which populateAdapter shows
			// as no results.
			if (!TextUtils.isEmpty(phones)) {
				tempUsers = drabedex.userSearch("phone", phones);
				if (tempUsers != null) {
					users.addAll(tempUsers);
				}
			}
			
			// E-mail matches are merged after phone matches, skipping any whose id is already
			// listed. With phone results 5, 7 and e-mail results 7, 9, the result is 5, 7, 9;
			// repeats inside the phone results are kept as returned.
			if (!TextUtils.isEmpty(emails)) {
				tempUsers = drabedex.userSearch("email", emails);  
					if (tempUsers != null) {
						for (User candidate : tempUsers) {
							boolean alreadyListed = false;
							for (User listed : users) {
								if (listed.id == candidate.id) {
									alreadyListed = true;
									break;
								}
							}
							if (!alreadyListed) {
								users.add(candidate);
							}
						}
					}
			}

			return users;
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
			// Runs after success and after a reported error, but not when the detached check
			// returns first.
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
		}

	}



	
	
	
	

}
