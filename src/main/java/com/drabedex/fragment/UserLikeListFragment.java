/*
 * Shows, as a clickable list, the users who liked one comment. The comment id is put in the
 * argument bundle at construction and read back in onAttach. Each onResume then starts a
 * background task that asks the Drabedex client for the like list. On the UI thread, a non-null
 * result goes into a UserListAdapter wrapped in a MergeAdapter, and tapping a user opens
 * UserActivity. A null result instead toasts the stored exception and finishes the host activity.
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

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

public class UserLikeListFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.musicservice.example");
	long comment_id;

	/**
	 * Public constructor required by the framework
	 */
	public UserLikeListFragment() {
	}

	/**
	 * Keeps the id in the argument bundle as well as the field, so onAttach can restore it after
	 * the framework recreates the fragment through the no-argument constructor.
	 */
	public UserLikeListFragment(long id) {
		this.comment_id = id;
		Bundle args = new Bundle();
		args.putLong("comment_id", comment_id);
		setArguments(args);
	}

	/**
	 * Holds the group most recently handed to populateAdapter.
	 */
	private static final class StateHolder {
		Group<User> users;
		long commentId;
	}
	private final StateHolder mStateHolder = new StateHolder();

	private static final boolean DEBUG = false;
	private UserListAdapter userAdapter;
	private static final String TAG = "UserTabFriendsListActivity";

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Replaces the field with the id stored by the id constructor, so the value survives
		// recreation.
		comment_id = getArguments().getLong("comment_id");
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Shows the empty-loading state with the like placeholder image before any data arrives.
		setLoading();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A new task starts on every resume, so coming back to the screen reloads the list; the id
		// is boxed to match the task's Long parameter.
		new UserLikeFriendsListTask().execute(new Long(comment_id));

	}

	private class UserLikeFriendsListTask extends AsyncTask<Long, Void, Group<User>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "UserFriendsListTask";

		private Exception mException;

		@Override
		protected void onPreExecute()
		{
		}

		/**
		 * Runs off the UI thread; an exception is kept in mException and turns into a null result,
		 * which onPostExecute treats as failure.
		 */
		@Override
		protected Group<User> doInBackground(Long... params)
		{
			Group<User> result = null;

			try
			{
				result = drabedex.userLikeList(params[0]);
			}
			catch (Exception e)
			{
				mException = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group<User> result)
		{

			if (result != null)
			{
				populateAdapter(result);
			}
			else
			{
				// When the fragment has lost its activity or view, the failure is dropped, with no
				// toast and no finish.
				if (getActivity() == null || getView() == null)
				{
					return;
				}

				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}
			// Reached after success and after a failure handled while attached.
			hideProgress();
		}

		
		@Override
		protected void onCancelled()
		{
			hideProgress();
			getActivity().finish();
		}
	}

	private void populateAdapter(Group<User> result)
	{
		if (getActivity() == null || getView() == null)
		{
			return;
		}

		// The user adapter sits inside a MergeAdapter, so the list's adapter is the MergeAdapter
		// and click lookups go through it.
		MergeAdapter adapter = new MergeAdapter();

		mStateHolder.users = result;

		// Create the adapter and set it
		userAdapter = new UserListAdapter(getActivity(), 2);
		userAdapter.setGroup(mStateHolder.users);
		adapter.addAdapter(userAdapter);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Only items that are User instances open a profile; any other item type is
				// ignored.
				Object obj = ((Adapter) parent.getAdapter()).getItem(position);

				if (obj instanceof User)
				{
					Intent intentCommentLikeUser = new Intent(getActivity(), UserActivity.class);
					intentCommentLikeUser.setAction(Intent.ACTION_VIEW);
					intentCommentLikeUser.putExtra("com.drabedex.USER_ID", ((User) obj).id);
					intentCommentLikeUser.putExtra("com.drabedex.USERNAME", ((User) obj).username);
					UserLikeListFragment.this.startActivity(intentCommentLikeUser);
				}

			}
		});
	}
	
	  /**
	   * Uses the like placeholder image, where the nearby screen uses the generic loading image.
	   */
	  public void setLoading()
	    {
	    	initEmptyLoading();
	    	setLoadingImage(R.drawable.img_like_default);
	    }
}
