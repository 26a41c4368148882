/*
 * Shows the users part of a search result held by the host SearchActivity. On each resume it
 * clears the list and copies that activity's result and query. If a result exists, it fills the
 * list with the result's users, and an empty user group shows a no-results message instead.
 * Tapping a user opens UserActivity with the user's id and nickname. SearchTask can also fetch a
 * SearchResult in the background and pass its users through the same populateAdapter.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.drabedex.R;
import com.drabedex.activity.SearchActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.SearchResult;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.UserListAdapter;

public class UserSearchFragment extends DrabedexListFragment {
	public SearchResult mResult = new SearchResult();

	private Group<User> users;

	private String mQuery;

	private UserListAdapter userAdapter;

	public UserSearchFragment() {
	}

	/**
	 * The query given here is replaced in onResume by the host activity's query.
	 */
	public UserSearchFragment(String query) {
		mQuery = query;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initEmptyLoading();
	}

	/**
	 * One listener instance is reused by every populateAdapter call; it casts each clicked item to
	 * User.
	 */
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int pos, long id) {
			User user = (User) ((Adapter) listView.getAdapter()).getItem(pos);
			Intent intentUser = new Intent(getActivity(), UserActivity.class);
			intentUser.setAction(Intent.ACTION_VIEW);
			intentUser.putExtra("com.drabedex.USER_ID", user.id);
			intentUser.putExtra("com.drabedex.USER_NAME", user.nickname);
			UserSearchFragment.this.startActivity(intentUser);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the adapter first means a resume with no stored result leaves the list empty.
		setListAdapter(null);

		// The host must be a SearchActivity; its result and query override this fragment's fields
		// on every resume.
		mResult = ((SearchActivity) activity).mResult;
		mQuery = ((SearchActivity) activity).mQuery;

		if (mResult != null) {
			populateAdapter(mResult.users);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, SearchResult> {

		private static final boolean DEBUG = false;
		private static final String TAG = "SearchTask";

		private Exception mException;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs off the UI thread; an exception is kept in mException for onPostExecute.
		 */
		@Override
		protected SearchResult doInBackground(String... params) {
			SearchResult result = null;

			try {
				result = drabedex.search(params[0]);
			} catch (Exception e) {
				mException = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			// Only an exception marks failure. The failure toast shows only while the fragment
			// still has its activity and view, and otherwise nothing is reported.
			if (mException == null) {
				mResult = result;
				populateAdapter(mResult.users);
			} else {
				if (getActivity() != null && getView() != null) {
					NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public void populateAdapter(Group<User> result) {
		if (getActivity() == null || getView() == null) {
			return;
		}

		// The group must be non-null here. A size of zero shows the no-results empty view and sets
		// no new adapter.
		if (result.size() > 0) {
				userAdapter = new UserListAdapter(getActivity(), 2);
				userAdapter.setGroup(result);
				setListAdapter(userAdapter);
			
		} else {
			setEmptyView(R.string.no_results);
		}
		
		
		// The click listener is attached on every call, even when there are no results.
		getListView().setOnItemClickListener(listItemListener);

	}
}
