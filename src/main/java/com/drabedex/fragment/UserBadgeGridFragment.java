/*
 * Shows a user's badges in a grid. After the host activity is created, the title banner is set and
 * refresh starts a BadgeTask that fetches the badges off the main thread and passes them to
 * populateAdapter, which pads the list with placeholder badges and installs the adapter and click
 * listener. The user id and name sit in a StateHolder that onAttach fills from the arguments, so
 * initUi and refresh depend on onAttach having run. A failed fetch shows a toast and finishes the
 * host activity.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserBadgeActivity;
import com.drabedex.app.DrabedexFragment;
import com.drabedex.types.Badge;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.util.StringFormatters;
import com.drabedex.widget.adapter.BadgeAdapter;

public class UserBadgeGridFragment extends DrabedexFragment {
	private static final String TAG = "UserBadgeGridActivity";
	private static final boolean DEBUG = false;

	/**
	 * Holds the user id, the name and the last badge group shown; the task and the click listener
	 * read the id from here.
	 */
	private final StateHolder mStateHolder = new StateHolder();
	private GridView mGridView;
	private BadgeAdapter mAdapter;
	private LinearLayout mEmptyLoading;
	Drabedex drabedex = new Drabedex("api.musicapp.example");
	private ActionBar actionBar;

	public UserBadgeGridFragment() { }
	
	/**
	 * Sets the user whose badges are fetched and whose name goes in the title banner; both are
	 * kept in the arguments, from which onAttach reads them back after the system rebuilds the
	 * fragment through the no-argument constructor.
	 */
	public UserBadgeGridFragment(long user_id, String username) {
		mStateHolder.id = user_id;
		mStateHolder.name = username;
		Bundle args = new Bundle();
		args.putLong("user_id", mStateHolder.id);
		args.putString("username", mStateHolder.name);
		setArguments(args);
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getArguments() is null unless arguments were set, so this needs an instance built with
		// the two-argument constructor.
		mStateHolder.id = getArguments().getLong("user_id");
		mStateHolder.name = getArguments().getString("username");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.badge_grid_activity, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initUi needs the view from onCreateView and the name from onAttach, and
		// refresh ends in populateAdapter, which needs mGridView from initUi.
		setLoading();
		initUi();
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void refresh () {
		// Drops the old list and adapter so the grid stays empty until the new task delivers its
		// result.
		mStateHolder.badges = null;

		if (mAdapter != null) {
			mAdapter = null;
			mGridView.setAdapter(null);
		}

		new BadgeTask().execute(new Long(mStateHolder.id));
	}

	public void initUi() {
		TextView titleBanner = (TextView) getView().findViewById(R.id.title_banner);
		titleBanner.setText(getString(R.string.badges) + " - " + mStateHolder.name);

		mGridView = (GridView) getView().findViewById(R.id.gridview);
		mGridView.setAdapter(null);
	}

	public void populateAdapter(Group<Badge> badges) {
		// The task can finish after the fragment is detached or its view destroyed; the result is
		// then dropped.
		if (getActivity() == null || getView() == null) {
			return;
		}

		// An empty result still goes through the padding below, so the grid holds only placeholder
		// cells.
		if (badges.size() == 0) {
			setEmptyView (R.string.no_results);
		}

		// Fill blank slots
		int blanks;
		// Pads to at least 28 cells, and past that to a multiple of 4: 5 badges get 23 blanks (28
		// cells), and 30 badges get 4 - 2 = 2 blanks (32 cells).
		if (badges.size() < 28) {
			blanks = 28 - badges.size();
		} else {
			blanks = 4 - (badges.size() % 4);
		}
		if (blanks > 0) {
			// One placeholder with id -1 fills every blank slot, and the click listener ignores
			// that id. The blanks are added to the group passed in, so the caller's group grows
			// too.
			Badge badge = new Badge();
			badge.id = -1L;
			for (int i = 0; i< blanks; i++) {
				badges.add(badge);
			}
		}
		mStateHolder.badges = badges;

		mAdapter = new BadgeAdapter(getActivity());
		mAdapter.setGroup(mStateHolder.badges);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The item comes from the adapter, so the position indexes the padded list.
				Badge badge = (Badge) parent.getAdapter().getItem(position);
				if (badge.id != -1L){
					Intent badgeIntent = new Intent(getActivity(), UserBadgeActivity.class);
					
					// A badge with no song still gets empty-string song extras, so the receiving
					// activity finds every key set.
					if (badge.song == null) {
						badgeIntent.putExtra("com.drabedex.SONG_TITLE", "");
						badgeIntent.putExtra("com.drabedex.SONG_ID", "");
						badgeIntent.putExtra("com.drabedex.ARTIST_NAME", "");
					} else {
						badgeIntent.putExtra("com.drabedex.SONG_TITLE", badge.song.title);
						badgeIntent.putExtra("com.drabedex.SONG_ID", badge.song.id);
						badgeIntent.putExtra("com.drabedex.ARTIST_NAME", badge.song.artist.name);
					}
					
					badgeIntent.putExtra("com.drabedex.BADGE",  badge);
					badgeIntent.putExtra("com.drabedex.DATE",  StringFormatters.getRelativeTimeSpanString(badge.time));
					badgeIntent.putExtra("com.drabedex.USER_ID",  mStateHolder.id);
					startActivity(badgeIntent);
				}
			}
		});

		mGridView.setAdapter(mAdapter);



	}

	public void setLoading() {
		initEmptyLoading();
	}

	private class BadgeTask extends AsyncTask<Long, Void, Group<Badge>> {
		private static final String TAG = "BadgeTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Group<Badge> doInBackground(Long... params) {
			Group<Badge> badges = null;
			try {
				badges = drabedex.badge(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return badges;
		}

		@Override
		protected void onPostExecute(Group<Badge> badges) {
			// A null result comes either from a caught exception or from the client returning
			// null, in which case mException is null.
			if (badges != null) {
				populateAdapter(badges);
			} else {
				// With no activity or view, nothing is shown and hideProgress is skipped.
				if (getActivity() == null || getView() == null) {
					return;
				}
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
				getActivity().finish();
			}
			hideProgress();
		}

		@Override
		protected void onCancelled() {
			hideProgress();
			getActivity().finish();
		}
	}
	
	private static class StateHolder {		
		long id;
		String name;
		Group<Badge> badges;
	}
}
