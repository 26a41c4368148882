/*
 * Loads one concert by id in the background and shows its info text in a single TextView. The id
 * is stored in the fragment arguments and read back in onAttach. initUi finds the TextView once
 * the activity exists, and onResume starts ConcertTask while mConcert is null. The result returns
 * on the main thread to populateAdapter, and a null result shows a toast built from the caught
 * exception.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.app.DrabedexFragment;
import com.drabedex.types.Concert;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;

public class ConcertDetailFragment extends DrabedexFragment {
	Drabedex drabedex = new Drabedex("api.service.example");
	private long concert_id;
	SeparatedListAdapter sepAdapter;
	/**
	 * Bound in initUi; populateAdapter relies on it, which works because onActivityCreated runs
	 * before onResume starts the task.
	 */
	TextView mDetailText;
	private int mMode;
	private Concert mConcert;

	public ConcertDetailFragment() {

	}

	public ConcertDetailFragment(long concert_id) {
		this.concert_id = concert_id;
		Bundle args = new Bundle();
		args.putLong("concert_id", concert_id);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the arguments set by the one-argument constructor, since getArguments() returns
		// null otherwise.
		concert_id = getArguments().getLong("concert_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.concert_detail, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();

	}

	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A concert whose info is empty is never stored, so it is fetched again on every resume.
		if (mConcert == null)
			new ConcertTask().execute(concert_id);
	}
	
	public void initUi()
	{
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		mDetailText = (TextView) getView().findViewById(R.id.detail_text);
	}

	public void populateAdapter(Concert concert) {
		if (getActivity() == null || getView() == null)
			return;

		// Null or empty info leaves the text unchanged and mConcert null.
		if (TextUtils.isEmpty(concert.info)) {
			return;
		}else{
			mConcert = concert;
			mDetailText.setText(concert.info);
			mDetailText.setTextColor(Color.BLACK);
		}

		
	}

	private class ConcertTask extends AsyncTask<Long, Void, Concert> {
		private static final boolean DEBUG = false;
		private static final String TAG = "SongTask";

		private Exception mException;

		protected void onPreExecute() {
		}

		protected Concert doInBackground(Long... id) {
			try {
				return drabedex.concert(id[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		/**
		 * hideProgress runs after success or after the toast, but not after the early return when
		 * the fragment is detached.
		 */
		protected void onPostExecute(Concert concert) {
			if (concert != null) {
				populateAdapter(concert);
			} else {
				if (getActivity() == null || getView() == null)
					return;
				NotificationsUtil.ToastReasonForFailure(getActivity(),
						this.mException);
			}
			hideProgress();
		}

		protected void onCancelled() {
			hideProgress();
		}
	}

}
