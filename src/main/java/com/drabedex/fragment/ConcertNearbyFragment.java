/*
 * Shows concerts near the device's last known location in a pull-to-refresh list, or a prompt to
 * turn on location sharing. onActivityCreated shows the loading state, wires the pull listener and
 * calls refresh. refresh picks a branch from the login and share-location preferences; in the
 * sharing branch it posts a message to mHandler, which starts a NearbyConcertTask. The task reads
 * the location on the UI thread and queries drabedex in the background. It then passes the result
 * to populateAdapter, or shows a failure toast, and ends the pull animation. mStateHolder.concerts
 * keeps the last result and is what isEmpty checks.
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
import com.drabedex.activity.ConcertActivity;
import com.drabedex.activity.PreferenceActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.app.Refreshable;
import com.drabedex.app.Refresher;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.util.AppUtil;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.ConcertListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;

public class ConcertNearbyFragment extends DrabedexListFragment implements Refreshable{
	
	private ConcertListAdapter adapter;
	Drabedex drabedex = new Drabedex("api.example");
	Mironid mironid; 
	
	/**
	 * concerts is cleared at the start of each refresh and set in populateAdapter, so isEmpty
	 * reports true while a fetch is pending.
	 */
	public final StateHolder mStateHolder = new StateHolder();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.loadable_pull_refresh_list_activity, null);
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The loading image stays until the first fetch fills or clears the list.
        setLoading();
    	
        // Must be assigned before initUi, which takes the inner list view from it and attaches the
        // refresh listener.
        mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
    	
    	mRefresher = new Refresher(this);
    	mRefresher.setForcedRefreshable(true);
    	initUi();
        
    	// Called after initUi so the first load and later pulls share the same path.
    	refresh();
    }
	
	@Override
	public void onResume(){
		super.onResume();

	}
	
	public void initUi() 
	{
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setHeaderDividersEnabled(false);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
    		@Override
    		public void onRefresh() {
    			refresh();
    		}
        });
	}
	
	
	@Override
	public void refresh() {
		
		// A pull-to-refresh also lands here, so the previous result is dropped before the new one
		// arrives.
		mStateHolder.concerts = null;
		
	
		// Three cases: logged in and sharing fetches concerts; logged in but not sharing shows a
		// settings prompt; not logged in shows an empty list.
		if ( Preferences.isLoggedIn() && Preferences.getShareLoc()) 
		{
			
			if(AppUtil.getMironid(getActivity()).getLastKnownLocation() !=null)
			{
				// handleMessage ignores the message code, so any message starts a task; code 1 is
				// what onDestroyView removes.
				mHandler.sendEmptyMessage(1);
				
			}
			else
			{
				// no location yet, give the location provider some time
				mHandler.sendEmptyMessageDelayed(1, 3000);	
			}

		} 
		else if(Preferences.isLoggedIn() && !Preferences.getShareLoc())
		{
			// Sharing is off, so location updates are stopped.
			AppUtil.getMironid(getActivity()).removeLocationUpdates();
			// Builds one prompt row from list_empty_chart whose button opens PreferenceActivity,
			// and shows it through a MergeAdapter.
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_chart, null);
			
			ImageView img = (ImageView) view.findViewById(R.id.image_empty);
			img.setBackgroundResource(R.drawable.ic_open_location);
			
			Button bt = (Button) view.findViewById(R.id.addfriend_button);
			TextView tvText =(TextView) view.findViewById(R.id.emptyText);
	

			MergeAdapter adapter = new MergeAdapter();
				
			tvText.setText(R.string.sharelocdisabled);
			bt.setText(R.string.settings);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), PreferenceActivity.class));
				}
			});
			
			adapter.addView(view);
			
			setListAdapter(adapter);
			
			// No task runs in this branch, so the pull animation is ended here.
			mPullRefreshListView.onRefreshComplete();
		
		}
		else
		{
			setListAdapter(null);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Location updates stop whenever the fragment is paused.
		AppUtil.getMironid(getActivity()).removeLocationUpdates();
	}

	@Override
	public void onDestroyView() {
		// A fetch still waiting for a location is dropped with the view.
		mHandler.removeMessages(1);
		super.onDestroyView();
	}
	
	
	@Override
	public boolean isEmpty() 
	{
		// A null result and an empty group both count as empty.
		return mStateHolder.concerts == null || mStateHolder.concerts.isEmpty();
	}
	
	public void populateAdapter(Group<Concert> concerts) {
		// The task can finish after the fragment has lost its activity or view, so nothing is
		// touched then.
		if (getActivity() == null || getView() == null) {
	           return;
		}
		mRefresher.refreshed();
		
		mStateHolder.concerts = concerts;
		
			
		if (concerts == null) {
				setListAdapter(null);
			
		}else {

			if ( concerts.isEmpty() ) {

				setListAdapter(null);
				
					
			} else 
			{
				// Each click looks up the Concert at the tapped position and opens ConcertActivity
				// with its id and name as extras.
				adapter = new ConcertListAdapter(getActivity(), 2);
				adapter.setGroup(concerts);
					
				actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long id) {
							
						Concert concert = (Concert) ((Adapter) adapterView.getAdapter()).getItem(pos);
							
						Intent i = new Intent(getActivity(), ConcertActivity.class);
						i.setAction(Intent.ACTION_VIEW);
						i.putExtra("com.drabedex.CONCERT_ID", concert.id);
						i.putExtra("com.drabedex.CONCERT_NAME", concert.name);
						startActivity(i);
					}
				});
				
				setListAdapter(adapter);
				// Fast scroll turns on only above 30 rows, for example for 31 concerts but not for
				// 30.
				if (concerts.size() > 30) 
					getListView().setFastScrollEnabled(true);
			}
			
			// Runs for both empty and non-empty results once a group arrives.
			AppUtil.getMironid(getActivity()).removeLocationUpdates();
		}
			
	}
	
	public void setLoading() {
			
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}
	
	private class NearbyConcertTask extends AsyncTask<Void, Void, Group<Concert>> {

		private static final String TAG = "NearbyAllTask";
		private static final boolean DEBUG = false;


		private Exception mException;
		Location mLocation;

		@Override
		protected void onPreExecute() 
		{
			if (getActivity() != null) 
			{
				// Read on the UI thread before the background step; it stays null if the activity
				// is already gone.
				mLocation = AppUtil.getMironid(getActivity()).getLastKnownLocation();
				
			}
		}

		@Override
		protected Group<Concert> doInBackground(Void... params) 
		{
			Group<Concert> concerts = null;
			try {
				
				// Without a location no request is made and null is returned, which
				// populateAdapter turns into an empty list.
				if(mLocation ==null)
				{
					AppUtil.getMironid(getActivity()).removeLocationUpdates();
				
				}
				else
				{
				
					concerts = drabedex.concertNearby(mLocation.getLatitude(), mLocation.getLongitude());
				}
					
								
			} catch (Exception e) {
				// Kept for onPostExecute; concerts stays null.
				mException = e;
				
				AppUtil.getMironid(getActivity()).removeLocationUpdates();
			}

			return concerts;
		}

		@Override
		protected void onCancelled() 
		{
		}

		@Override
		protected void onPostExecute(Group<Concert> concert) 
		{
			// A missing location also arrives here with no exception, as a null group.
			if ( mException == null ) {
				populateAdapter(concert);
			} else {
				if (getActivity() == null || getView() == null) {
		            return;
				}

				setListAdapter(null);
			
				NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
			}
			// Runs after both the success and the error path, except when the error path returns
			// early.
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	public static final class StateHolder{
		
		Group<Concert> concerts;
	}
	
	/**
	 * A Handler made this way is bound to the looper of the thread that builds the fragment, and
	 * handleMessage runs on that thread, where the task is started.
	 */
	Handler mHandler = new Handler(){

        @Override  

        public void handleMessage(Message msg) {  

        	new NearbyConcertTask().execute();
        }

    };
}
