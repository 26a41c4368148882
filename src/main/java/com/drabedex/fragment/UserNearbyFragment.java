/*
 * Lists users near the device's last known location, with pull-to-refresh. onActivityCreated wires
 * the pull-to-refresh view and a forced Refresher, then calls refresh, which branches on the login
 * and location-sharing preferences. When sharing is on, refresh posts a message to mHandler, at
 * once if a location is known and after three seconds if not. The handler starts NearbyAllTask,
 * which reads the location on the UI thread and queries the Drabedex client in the background.
 * populateAdapter then shows the users and stops location updates. When sharing is off, the list
 * shows one prompt view with a button to the preferences screen; when logged out, the list is
 * cleared.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.PreferenceActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.UserNearbyListAdapter;

public class UserNearbyFragment extends DrabedexListFragment implements Refreshable {

	Drabedex drabedex = new Drabedex("api.musicservice.example");
	Mironid mironid;

	/**
	 * Holds the last delivered users; isEmpty reads it and refresh clears it.
	 */
	public static final class StateHolder {
		Group<User> users;
	}

	public final StateHolder mStateHolder = new StateHolder();

	/**
	 * Every message starts a new NearbyAllTask whatever its what value. refresh always posts what
	 * 1, the code onDestroyView removes, so a delayed load still pending when the view goes away
	 * never runs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new NearbyAllTask().execute();
		}
	};
	

	private UserNearbyListAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoading();
		

		// The pull-to-refresh view must be looked up before initUi and refresh, because both use
		// it.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mRefresher = new Refresher(this);
		mRefresher.setForcedRefreshable(true);

		initUi();
		
		refresh();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Location updates stop whenever the fragment pauses, and also after each delivered
		// result.
		AppUtil.getMironid(getActivity()).removeLocationUpdates();
	}

	@Override
	public void onDestroyView() {
		mHandler.removeMessages(1);
		super.onDestroyView();
	}

	public void initUi() {

		// Keeps the inner ListView so populateAdapter can attach the item click listener to it.
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);

		/*
		 * Set the on refresh listener for this
		 */
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
	}

	@Override
	public void refresh() {
		// Clearing users first makes isEmpty report true until a new result is stored.
		mStateHolder.users = null;
		if (Preferences.isLoggedIn() && Preferences.getShareLoc()) {
			if(AppUtil.getMironid(getActivity()).getLastKnownLocation() != null){
				mHandler.sendEmptyMessage(1);
			}else {
				// No location yet; give the location provider time before loading
				mHandler.sendEmptyMessageDelayed(1, 3000);
			}
			
		} else if (Preferences.isLoggedIn() && !Preferences.getShareLoc()) {
			// Sharing is off: updates stop, no task runs, and the list shows a single inflated
			// prompt view in place of results; its button opens PreferenceActivity.
			AppUtil.getMironid(getActivity()).removeLocationUpdates();
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
					R.layout.list_empty_chart, null);

			ImageView img = (ImageView) layout.findViewById(R.id.image_empty);
			img.setBackgroundResource(R.drawable.ic_open_location);
			Button btn = (Button) layout.findViewById(R.id.addfriend_button);

			TextView text = (TextView) layout.findViewById(R.id.emptyText);

			MergeAdapter mainAdapter = new MergeAdapter();

			text.setText(R.string.sharelocdisabled);
			btn.setText(R.string.settings);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(getActivity(), PreferenceActivity.class));
				}
			});

			mainAdapter.addView(layout);
			setListAdapter(mainAdapter);
			
			// No task runs in this branch, so the pull-to-refresh indicator is completed here; in
			// the sharing branch onPostExecute completes it.
			mPullRefreshListView.onRefreshComplete();
		} else {
			// Logged out: the list is cleared and no load starts.
			setListAdapter(null);
		}

	}

	@Override
	public boolean isEmpty() {
		// Refreshable check: true when no group is stored or the stored group has no users.
		return mStateHolder.users == null || mStateHolder.users.isEmpty();
	}

	private class NearbyAllTask extends AsyncTask<Void, Void, Group<User>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "NearbyAllTask";

		private Exception mException;

		Location mLocation;

		/**
		 * Reads the location on the UI thread. If the fragment is detached or no location is
		 * known, mLocation stays null and the list is cleared right away.
		 */
		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				mLocation = AppUtil.getMironid(getActivity()).getLastKnownLocation();
			}
			if (mLocation == null) {
				setListAdapter(null);
			}
		}

		@Override
		protected Group<User> doInBackground(Void... params) {
			Group<User> result = null;

			try {
				// With no location no request is made and the result stays null; populateAdapter
				// then clears the list.
				if (mLocation == null) {
					AppUtil.getMironid(getActivity()).removeLocationUpdates();
				} else {
					result = drabedex.nearby(mLocation.getLatitude(), mLocation.getLongitude(), "");
				}
			} catch (Exception e) {
				mException = e;
				AppUtil.getMironid(getActivity()).removeLocationUpdates();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Group<User> result) {

			// Success is judged by mException, not by the result, so a null result with no
			// exception still reaches populateAdapter, which clears the list.
			if (mException == null) {
				populateAdapter(result);
			} else {
				if (getActivity() == null || getView() == null) {
					return;
				}
				setListAdapter(null);
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Completes the pull-to-refresh indicator after success and after a failure handled
			// while attached.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
		}
	}

	public void populateAdapter(Group<User> result) {
		if (getActivity() == null || getView() == null) {
			return;
		}
		mRefresher.refreshed();
		mStateHolder.users = result;

		// A null group and an empty group both clear the list; only a non-empty group gets a new
		// UserNearbyListAdapter.
		if (result == null) {
			setListAdapter(null);
		} else
		 {
			if (!result.isEmpty()) {
			adapter = new UserNearbyListAdapter(getActivity());
			adapter.setGroup(mStateHolder.users);
			
			// The listener goes on the inner ListView kept by initUi; each clicked item is cast to
			// User, and its id and nickname are passed to UserActivity.
			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User user = (User) ((Adapter) parent.getAdapter()).getItem(position);
			
					Intent intentViewUser = new Intent(getActivity(), UserActivity.class);
					intentViewUser.putExtra("com.drabedex.USER_ID", user.id);
					intentViewUser.putExtra("com.drabedex.USER_NAME", user.nickname);
					UserNearbyFragment.this.startActivity(intentViewUser);
				}
			});

			setListAdapter(adapter);
		}else {
			setListAdapter(null);
		}

		// Runs after every attached delivery, whether or not users were found.
		AppUtil.getMironid(getActivity()).removeLocationUpdates();
	}
	}

	/**
	 * Uses the generic loading image for the empty-loading state.
	 */
	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

}
