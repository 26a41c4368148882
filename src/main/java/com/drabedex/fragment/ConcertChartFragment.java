/*
 * Loads a concert chart in the background and lists it, keeping the loaded group in the public
 * mStateHolder. onResume fetches only while mStateHolder.concerts is null. Results arrive on the
 * main thread: a non-null group goes to populateAdapter, and a null one leads to a failure toast
 * built from the caught exception.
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

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ConcertListAdapter;

/**
 * Shows the concert chart from drabedex.chartFriendConcert. Tapping a row opens ConcertActivity with
 * the concert id and name.
 */
public class ConcertChartFragment extends DrabedexListFragment {
	Drabedex drabedex = new Drabedex("api.service.example");
	private ConcertListAdapter concert_adapter;
	/**
	 * Public and final so other code can read what has been loaded; concerts stays null until a
	 * non-empty group arrives.
	 */
	public final StateHolder mStateHolder = new StateHolder();

	public static class StateHolder {
		Group<Concert> concerts;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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
		// Empty results are never stored, so an empty chart is requested again on each resume.
		if (mStateHolder.concerts == null)
			new ChartConcertTask().execute();
	}

	public void populateAdapter(Group<Concert> concerts) {
		// Drops the result when the task outlives the fragment's activity or view.
		if (getActivity() == null || getView() == null)
			return;

		// concerts is non-null here because onPostExecute sends null results elsewhere; an empty
		// group changes nothing.
		if(!concerts.isEmpty()){
		mStateHolder.concerts = concerts;
		concert_adapter = new ConcertListAdapter(getActivity(),
				5);
		concert_adapter.setGroup(mStateHolder.concerts);

		setListAdapter(concert_adapter);
		// The listener is installed only after data is shown; it casts the tapped adapter item to
		// Concert and passes its id and name.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Concert concert = (Concert) parent.getAdapter().getItem(
						position);
				Intent myIntent = new Intent(getActivity(),
						ConcertActivity.class);
				myIntent.putExtra("com.drabedex.CONCERT_ID", concert.id);
				myIntent.putExtra("com.drabedex.CONCERT_NAME", concert.name);
				startActivity(myIntent);
			}
		});
		}
	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	private class ChartConcertTask extends
			AsyncTask<Void, Void, Group<Concert>> {
		private static final boolean DEBUG = false;
		private static final String TAG = "ChartConcertTask";
		private Exception mException;

		protected void onPreExecute() {
		}

		protected Group<Concert> doInBackground(Void... Artist_List) {
			try {
				// Any exception is kept for the toast, and null is returned so onPostExecute takes
				// the failure branch.
				return drabedex.chartFriendConcert();
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		protected void onPostExecute(Group<Concert> concerts) {
			if (concerts != null) {
				populateAdapter(concerts);
			} else {
				// The toast is skipped when the fragment has no activity or view.
				if (getActivity() == null || getView() == null)
					return;
				NotificationsUtil.ToastReasonForFailure(activity,
						this.mException);
			}

		}

		protected void onCancelled() {

		}
	}
}
