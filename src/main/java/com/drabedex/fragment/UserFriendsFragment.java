/*
 * Loads the friend list of one user in the background and shows it as a single section whose
 * header carries the friend count. onResume starts UserFriendsListTask only while users is still
 * null, and users is set only by populateAdapter after a successful load. A tapped row opens
 * UserActivity for that friend. Failures show a toast and leave users null, so the next resume
 * retries.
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
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.types.Group;
import com.drabedex.types.User;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.SeparatedListAdapter;
import com.drabedex.widget.adapter.UserListAdapter;

public class UserFriendsFragment extends DrabedexListFragment{
	
	Drabedex drabedex = new Drabedex("api.music.example");
    long user_id;
    private SeparatedListAdapter sepAdapter;
    private UserListAdapter userAdapter;
    public Group<User> users;
    
	public UserFriendsFragment() {
    }	
	
	public UserFriendsFragment(long user_id) {
		  this.user_id = user_id;
		  Bundle args = new Bundle();
		  args.putLong("user_id", user_id);
		  setArguments(args);
	}
	
	@Override
    public void onAttach(Activity activity) {    	
        super.onAttach(activity);
        // Reads the id back from the arguments, so a fragment rebuilt through the no-argument
        // constructor requests the same user.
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
        // The loading image stays until populateAdapter sets a list adapter.
        setLoading();
    }	
    
	@Override
    public void onResume() {
        super.onResume();
        // users is null until a load succeeds, so after a failure every resume tries again; after
        // a success, the adapter already set is kept.
        if(users == null) {
	        UserFriendsListTask task = new UserFriendsListTask();
	        task.execute(user_id);
		}
        // Reattached on each resume; getListView needs the view inflated in onCreateView.
        getListView().setOnItemClickListener(listItemListener);		
    }

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
    
	    public void onItemClick(AdapterView<?> a, View v, int position, long rowid) {
	        // Casts the row's item to User, and only its id and nickname are passed on to
	        // UserActivity.
	        User user = (User) (a.getAdapter()).getItem(position);
	        Intent intent = new Intent(getActivity(), UserActivity.class);
	        intent.putExtra("com.drabedex.USER_ID", user.id);
	        intent.putExtra("com.drabedex.USER_NAME", user.nickname);
	        startActivity(intent);	
	    }
	};	

	private class UserFriendsListTask extends AsyncTask<Long, Void, Group<User>> {
	    private static final boolean DEBUG = false;
	    private static final String TAG = "UserFriendsListTask";

	    private Exception mException;

	    @Override
	    protected void onPreExecute() {

	    }

	    @Override
	    protected Group<User> doInBackground(Long... params) {
	        // This uses the Drabedex instance held by the Mironid application, not the drabedex field.
	        Mironid application = (Mironid)activity.getApplication();
	        Drabedex drabedex = application.getDrabedex();
	        Group<User> result = null;
	        try {
	            // Exceptions are kept and null is returned, which onPostExecute treats as failure.
	            result = drabedex.userFriend(params[0]);
	        } catch (Exception e) {
	            mException = e;
	        }
	        return result;
	    } 

	    @Override
	    protected void onPostExecute(Group<User> result) {            
	        if (result != null) {
	            populateAdapter(result);
	        } else {                
	            // When the view is gone, no toast is shown.
	            if (getActivity() == null || getView() == null) 
	                return;
	            NotificationsUtil.ToastReasonForFailure(activity, mException);
	        }
	    }

	    @Override
	    protected void onCancelled() {

	    }
	}
	
	public void populateAdapter(Group<User> result) {
		if (getActivity() == null || getView() == null) return;
		
	    // A new sectioned adapter is built for each result, replacing any earlier one.
	    sepAdapter = new SeparatedListAdapter(getActivity());
		
		// Storing the result makes later onResume calls skip the request.
		this.users = result;
		
		userAdapter = new UserListAdapter(getActivity(), 4);
		userAdapter.setGroup(result);
		// The header is the friends label followed by the count in parentheses; for example, 3
		// users append "(3)".
		sepAdapter.addSection(getString(R.string.friends) + "(" + result.size() + ")", userAdapter);
			
		setListAdapter(sepAdapter);		
	}
	
	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}		
}
