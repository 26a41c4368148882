/*
 * Loads the users that drabedex.concertLikeList returns for one concert and lists them; a tap
 * opens that user in UserActivity. The concert id comes from fragment arguments written by the
 * one-argument constructor and read back in onAttach. onActivityCreated shows the loading state.
 * onResume starts ConcertLikeFriendsListTask only while mUsers is null, so returning after a
 * successful load does not fetch again. The task sends a non-null result to populateAdapter and
 * otherwise shows a failure toast.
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
import android.widget.ListView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.ConcertActivity;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

public class ConcertWantToGoFragment extends DrabedexListFragment{

	Drabedex drabedex = new Drabedex("api.example");
	private long concert_id;
	ConcertActivity.ConcertStateHolder concertStateHolder = new ConcertActivity.ConcertStateHolder();
	private UserListAdapter userAdapter;
	private Group<User> mUsers;

	 public ConcertWantToGoFragment() 
	 {
		 
	}
	 
	 /**
	  * This constructor sets concert_id and keeps it in the arguments, from which onAttach reads it
	  * back after the system rebuilds the fragment through the no-argument constructor.
	  */
	 public ConcertWantToGoFragment(long concert_id) 
	 {
		 this.concert_id =  concert_id;
		 Bundle args = new Bundle();
		 args.putLong("concert_id", concert_id);
		 setArguments(args);
		 
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		concert_id = getArguments().getLong("concert_id");
		
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_artist_with_friends, null);
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// mUsers is set only on success, so a failed load is retried on the next resume.
		if(mUsers == null)
			new ConcertLikeFriendsListTask().execute(concert_id);


	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        setLoading();
        
    }
	
	 public void setLoading() {
		    
			initEmptyLoading();
			setLoadingImage(R.drawable.img_loading);
	 }
	 
	 public void populateAdapter(Group<User> users) {
			
			if (getActivity() == null || getView() == null) {
		           return;
			}
	
			
			// The user adapter is the only section of the MergeAdapter.
			MergeAdapter adapter = new MergeAdapter();
			userAdapter = new UserListAdapter(getActivity(), 2);
			userAdapter.setGroup(users);
			
			adapter.addAdapter(userAdapter);
			
			setListAdapter(adapter);
			
			// The listener is set again each time the list is filled.
			getListView().setOnItemClickListener(listItemListener);

	}
	
		
		
	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) 
		{
       		// The item is read from the tapped ListView's adapter at the given position; its id
       		// and nickname go into the extras.
       		User user = (User) ((ListView) adapterView).getAdapter().getItem(pos);

			Intent i = new Intent(getActivity(), UserActivity.class);
			i.setAction(Intent.ACTION_VIEW);
			i.putExtra("com.drabedex.USER_ID", user.id);
			i.putExtra("com.drabedex.USER_NAME", user.nickname);
			startActivity(i);

			
		}
	};
 

	private class ConcertLikeFriendsListTask extends AsyncTask<Long, Void, Group<User>> {

			
		private static final String TAG = "UserFriendsListTask";
		private static final boolean DEBUG = false;
	
	
		private Exception mException;
	
		@Override
			protected void onPreExecute() 
			{

			}
	
			@Override
			protected Group<User> doInBackground(Long...params) 
			{
				Group<User> users = null;
				try {
					// params[0] is the concert_id passed to execute in onResume.
					users = drabedex.concertLikeList(params[0]);
					
				} catch (Exception e) {
					// users stays null, which sends onPostExecute to the toast path.
					mException = e;
				}
				return users;
			}
	
			@Override
			protected void onCancelled() 
			{

			} 	
	
			@Override
			protected void onPostExecute(Group<User> users) 
			{
	
				// The branch tests the result, not mException, so any null result, with or without
				// an exception, takes the failure path.
				if (users!=null) {
					mUsers = users;
					populateAdapter(mUsers);
				
				
				} else {
					// The task can finish after the fragment has lost its activity or view, so no
					// toast is shown then.
					if (getActivity() == null || getView() == null) {
			            return;
					}
				
					NotificationsUtil.ToastReasonForFailure(activity, mException);
				}
			}
	 }
}
