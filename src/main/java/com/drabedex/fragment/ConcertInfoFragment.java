/*
 * Shows a concert's profile card as the single item of a list. onResume starts ConcertTask for the
 * concert until a result has been shown. The fetched concert goes to the host activity when that
 * is a ConcertActivity, and to populateAdapter, which builds a ConcertProfileView with the title,
 * date range, info, like count, first two artists and venue. The like and unlike buttons run
 * ConcertLikeTask, which sets mConcert.liked on success and rebuilds the card; the pressed button
 * stays disabled until the call returns.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Concert;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.ConcertProfileView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ConcertInfoFragment extends DrabedexListFragment {
	private Concert mConcert;
	public MenuItem menuItem;
	TextView concertInfo;
	private String concert_name;
	
	private long concert_id;
	private ConcertProfileView mProfileView;
	/**
	 * This holder is created per fragment, and ConcertTask stores the fetched concert in it.
	 */
	ConcertActivity.ConcertStateHolder concertStateHolder = new ConcertActivity.ConcertStateHolder();
	Drabedex drabedex = new Drabedex("api.concertapp.example");
	FragmentManager fragmentManager;
	public DisplayImageOptions concertOptions;
	private String mapurl;
	
	public ConcertInfoFragment(){}
	
	/**
	 * Only this constructor sets these fields. When the system rebuilds the fragment through the
	 * no-argument one, the id and name come back from the arguments, the manager is the
	 * fragment's own and menuItem stays null, which is why menuItem is null-checked in onResume.
	 */
	public ConcertInfoFragment(long id, String name, FragmentManager fm, MenuItem item) {
		concert_id = id;
		concert_name = name;
		fragmentManager = fm;
		menuItem = item;
		// Image options use the default concert drawable while loading and for an empty URI, cache
		// in memory and on disk, decode as RGB_565 and fade in over 1000 ms.
		concertOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading()
        .showStubImage(R.drawable.concert_default)
        .showImageForEmptyUri(R.drawable.concert_default)
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(1000))
        .build();
		Bundle args = new Bundle();
		args.putLong("concert_id", concert_id);
		args.putString("concert_name", concert_name);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		concert_id = getArguments().getLong("concert_id");
		concert_name = getArguments().getString("concert_name");
		// A manager passed to the constructor is kept; only a rebuilt fragment falls back to its
		// own.
		if (fragmentManager == null)
			fragmentManager = getFragmentManager();
		// The tasks read this stored activity in onPostExecute to reach the host and show toasts.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_concert_info, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// mConcert is set only when populateAdapter runs while attached, so a fetch that fails or
		// returns after detaching is repeated on the next resume.
		if (mConcert == null) {
			new ConcertTask().execute(concert_id);
		}
		if (menuItem != null)
			menuItem.setVisible(true);
	}
	
	/**
	 * This rebuilds the whole card each time it is called, both after the fetch and after each
	 * like or unlike.
	 */
	public void populateAdapter(Concert concert){
		if (getActivity() == null || this.getView() == null) {
			return;
		}
		mConcert = concert;
		MergeAdapter adapter = new MergeAdapter();	
		mProfileView = new ConcertProfileView(getActivity(), concert_id, concert_name, fragmentManager, menuItem);
		mProfileView.setConcert(concert, mLikeAddListener, mLikeDelListener);
		mProfileView.mConcertTitle.setText(concert.name);
		// Dates print as YEAR.MONTH.DATE with no zero padding. Calendar.MONTH counts from 0, so
		// month index 6 prints as 7. With both ends known the text is "start ~ end"; with no start
		// it shows the NA string even if an end exists.
		Calendar mydate = new GregorianCalendar();
		mProfileView.mConcertDate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_concert_date),null,null,null);
		String start, end;
		if (concert.time_start == null) {
			mProfileView.mConcertDate.setText(getString(R.string.NA));
		}
		else {
			mydate.setTime(concert.time_start);
			start = mydate.get(Calendar.YEAR) + "." + (mydate.get(Calendar.MONTH) + 1) + "."
					+ mydate.get(Calendar.DATE);
			if (concert.time_end != null) {
				mydate.setTime(concert.time_end);
				end = mydate.get(Calendar.YEAR) + "." + (mydate.get(Calendar.MONTH) + 1) + "."
						+ mydate.get(Calendar.DATE);
				mProfileView.mConcertDate.setText(start + " ~ " + end);
			}
			else {
				mProfileView.mConcertDate.setText(start);
			}
		}
		// Info and like count are set only when the info is non-empty and the count is above 0;
		// otherwise the view keeps its layout text.
		if (!TextUtils.isEmpty(mConcert.info)) {
			mProfileView.mInfoTextDesc.setText(mConcert.info);
		}
		if (mConcert.like_count > 0) {
			mProfileView.mWantToGoTextDesc.setText(String.valueOf(mConcert.like_count));
		}
		// Only the first one or two artist names are shown, joined with ", ".
		if (mConcert.artists.size() > 0){
			String desc = "";
			desc += concert.artists.get(0).name;
			if (concert.artists.size() > 1) {
				desc += ", " + concert.artists.get(1).name;
			}
			mProfileView.mLineUpTextDesc.setText(desc);
		}
		// The venue name is shown only when both latitude and longitude are non-zero.
		if (concert.venue_lat != 0 && concert.venue_lng != 0) {
			mProfileView.mVenueTextDesc.setText(concert.vname);
		}
		adapter.addView(mProfileView);
		this.setListAdapter(adapter);
	}
	
	/**
	 * Button 1 is disabled before the request, and ConcertLikeTask re-enables both buttons when it
	 * finishes. The second argument 1 means add.
	 */
	View.OnClickListener mLikeAddListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mProfileView.toggleButton1(false);
			new ConcertLikeTask().execute(concert_id,(long)1);
		}
	};
	
	/**
	 * The second argument 0 means remove the like.
	 */
	View.OnClickListener mLikeDelListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mProfileView.toggleButton2(false);
			new ConcertLikeTask().execute(concert_id,(long)0);
		}
	};
	

	
	private class ConcertTask extends AsyncTask<Long, Void, Concert>{
		private static final boolean DEBUG = false;
		private static final String TAG = "SongTask";
		private Exception mException;


		@Override
		protected void onPreExecute(){}
		@Override
		protected Concert doInBackground(Long... params) {
			try {
				return drabedex.concert(params[0]);
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Concert concert) {
			if (concert != null) {
				concertStateHolder.concert = concert;
				// The host receives the concert, the completion flag, a menu refresh and the title
				// only when it is a ConcertActivity; the card is built either way.
				if (ConcertInfoFragment.this.activity instanceof ConcertActivity) {
					((ConcertActivity)activity).isAsyncComplete = true;
					((ConcertActivity)activity).setConcert(concert);
					((ConcertActivity)activity).invalidateOptionMenu();
					((ConcertActivity)activity).setActionBarTitle(concert.name);
				}
				populateAdapter(concertStateHolder.concert);
			}
			else {
				if (getActivity() != null && getView() != null){
					NotificationsUtil.ToastReasonForFailure(activity, mException);
				}
			}
		}

		@Override
		protected void onCancelled() {}
		
	}
	

	private class ConcertLikeTask extends AsyncTask<Long, Void, Long>{
		private static final boolean DEBUG = false;
		private static final String TAG = "UserFriendTask";
		private Exception mException;
		private long liked;
		@Override
		protected void onPreExecute(){}
		@Override
		protected Long doInBackground(Long... params) {
			// The flag is recorded here and read in onPostExecute, which AsyncTask runs after
			// doInBackground, to choose the new liked value.
			liked = params[1]; 
			try {
				if (liked == 1){
					drabedex.concertLikeAdd(params[0]);
				}
				else{
					drabedex.concertLikeDel(params[0]);				
				}
				// On success this returns the flag, and on failure null. onPostExecute tests
				// mException rather than the returned value.
				return params[1];
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long param) {
			if (mException == null) {
				if (liked == 1) {
					mConcert.liked = 1;
				}
				else {
					mConcert.liked = 0;
				}
				populateAdapter(mConcert);
			}
			else {
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Both buttons are re-enabled on success and on failure.
			if (mProfileView != null){
				mProfileView.toggleButton1(true);
				mProfileView.toggleButton2(true);
			}
		}

		@Override
		protected void onCancelled() {}
		
	}
}
