package com.drabedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ConcertListAdapter;
import com.drabedex.widget.adapter.SeparatedListAdapter;

import java.util.Date;
import java.util.Iterator;

/**
 * Lists the concerts a user liked, split into upcoming and past sections, and keeps the last
 * non-empty result so it is not fetched again.
 */
public class UserWantToGoFragment extends DrabedexListFragment {

	// the current list of concerts for this user
	private Group<Concert> concerts;
	// the custom array adapter to show concert items in a list
	private ConcertListAdapter upcomingConcertAdapter;
	private ConcertListAdapter pastConcertAdapter;
	SeparatedListAdapter sepAdapter;
	long user_id;

	public UserWantToGoFragment() {
		super();
	}

	public UserWantToGoFragment(long id) {
		user_id = id;
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		user_id = getArguments().getLong("user_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_artist_concert, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		// no concerts
		if (concerts == null)
			new ConcertListTask().execute(user_id);
		
		// re-attach the listItemListener
		getListView().setOnItemClickListener(listItemListener);

		// The task started above delivers its result on the UI thread only after this method
		// returns, so populateAdapter finds this adapter already set. Each resume replaces it with
		// an empty one.
		sepAdapter = new SeparatedListAdapter(getActivity(), R.layout.section_concert_list);
	}

	public void populateAdapter(Group<Concert> newConcerts) {
		// skip if the fragment is no longer attached
		if (getActivity() == null || getView() == null)
			return;

		// no results, show a default empty textview
		if (newConcerts == null || newConcerts.size() == 0) {
			setEmptyView(R.string.no_results);
			// Clearing the adapter keeps an empty result from leaving earlier concerts on screen.
			setListAdapter(null);

		}

		// populate the array adapter that will populate the concert list
		else {

			// keep a reference to this concert list around in a class variable
			concerts = newConcerts;

			// set up separated list
			Group<Concert> ontour = new Group<Concert>();
			Group<Concert> past = new Group<Concert>();

			Date today = new Date();
			for (Iterator<Concert> concert_itr = concerts.iterator(); concert_itr.hasNext();) {
				Concert each = concert_itr.next();
				// A concert starting at this exact moment (difference 0) or earlier counts as
				// past. Only a strictly later start is upcoming.
				long time_difference = each.time_start.getTime() - today.getTime();
				if (time_difference > 0) {
					ontour.add(each);
				} else {
					past.add(each);
				}
			}

			// Both adapters are always built, but a section is added only for a non-empty group.
			upcomingConcertAdapter = new ConcertListAdapter(getActivity(), 1);
			pastConcertAdapter = new ConcertListAdapter(getActivity(), 1);
			upcomingConcertAdapter.setGroup(ontour);
			pastConcertAdapter.setGroup(past);
			if (ontour.size() > 0)
				sepAdapter.addSection(getString(R.string.upcoming_concerts), upcomingConcertAdapter);
			if (past.size() > 0)
				sepAdapter.addSection(getString(R.string.past_concerts), pastConcertAdapter);

			// set the adapter to show these concerts in the list
			setListAdapter(sepAdapter);
		}

	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private class ConcertListTask extends AsyncTask<Long, Void, Group<Concert>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "ConcertListTask";

		@Override
		protected void onPreExecute() {

		}

		private Exception mException;

		@Override
		protected Group<Concert> doInBackground(Long... params) {
			Group<Concert> result = null;

			// The client here comes from the Application, while the other fragments create their
			// own Drabedex.
			Mironid mironid = (Mironid) activity.getApplication();
			Drabedex drabedex = mironid.getDrabedex();
			try {
				result = drabedex.userConcertLikes(params[0]);
			} catch (Exception e) {
				mException = e;
			}

			return result;
		}

		/**
		 * On a null result the toast uses mException as its cause. Nothing is shown if the
		 * fragment is detached.
		 */
		@Override
		protected void onPostExecute(Group<Concert> concerts) {
			// a null result means the request failed
			if (concerts != null)
				populateAdapter(concerts);
			else if (getActivity() == null || getView() == null)
				return;
			else
				NotificationsUtil.ToastReasonForFailure(activity, mException);
		}

		@Override
		protected void onCancelled() {
		}

	}

	// a concert was clicked on, go to that concert's activity
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// The position indexes the separated adapter, headers included, so the concert is
			// looked up through that adapter.
			final Concert concert = (Concert) parent.getAdapter().getItem(position);
			final Intent intent = new Intent(getActivity(), ConcertActivity.class);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.putExtra("com.drabedex.CONCERT_ID", concert.id);
			intent.putExtra("com.drabedex.CONCERT_NAME", concert.name);
			startActivity(intent);
		}
	};

}
