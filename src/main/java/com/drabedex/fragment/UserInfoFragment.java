/*
 * Fetches one user's profile and shows it as a single UserProfileView row inside a MergeAdapter.
 * On success, UserTask stores mUser, updates the host when it is a UserActivity, and calls
 * populateAdapter. populateAdapter wires the friend button according to the user's relation to the
 * signed-in user, enables the linked social buttons and fills or hides each statistic block. The
 * add, accept and delete actions each ask for confirmation, run a background task and, on success,
 * call refresh, which fetches the profile again and rebuilds the view with the new relation.
 */
package com.drabedex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.activity.UserActivity;
import com.drabedex.app.DrabedexListFragment;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.MashUp;
import com.drabedex.types.User;
import com.drabedex.util.MashupUtils;
import com.drabedex.util.NotificationsUtil;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.view.UserProfileView;

import java.util.Date;

public class UserInfoFragment extends DrabedexListFragment{

	Drabedex drabedex = new Drabedex("api.music.example");
    long user_id;
    private String username;    
    /**
     * Saved in onAttach and used by the task callbacks for the host check and for failure toasts.
     */
    private Activity activity;
    User mUser;
	
    private UserProfileView mProfileView;  
    private Group<Concert> upcomingConcert = new Group<Concert>();    
    private Group<Concert> pastConcert = new Group<Concert>();
	private MenuItem menuItem;
    private Date currentDate;
    
	public UserInfoFragment() {
    }	
	
	public UserInfoFragment(long user_id, String username, FragmentManager fm, MenuItem item) {
        this.user_id = user_id;
        this.username = username;        
        this.fragmentManager = fm;
        // The menu item is not kept in the arguments, so a fragment rebuilt through the
        // no-argument constructor has none; onResume checks for null.
        this.menuItem = item;
        Bundle args = new Bundle();
        args.putLong("user_id", user_id);
        args.putString("username", username);
        setArguments(args);
	}
	
	@Override
    public void onAttach(Activity activity) {    	
        super.onAttach(activity);
        user_id = getArguments().getLong("user_id");
        username = getArguments().getString("username");
        // When no manager was passed in, the fragment falls back to its own; the manager is later
        // handed to UserProfileView.
        if (fragmentManager == null)
            fragmentManager = getFragmentManager();
        this.activity = activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feeds, null);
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
        // mUser stays null until a fetch succeeds, so resumes keep retrying until then.
        if(mUser == null) {
	    	UserTask task = new UserTask();
	    	task.execute(user_id);
        }
 		if(this.menuItem != null)
 			this.menuItem.setVisible(true);
    } 	
 
	/**
	 * Called after a friend add or delete succeeds; it reloads the user and rebuilds the whole
	 * profile row.
	 */
	public void refresh() {
		new UserTask().execute(user_id);
	}
	
	private class UserTask extends AsyncTask<Long, Void, User> {
	    private static final boolean DEBUG = false;
	    private static final String TAG = "UserTask";

	    private Exception mException;

	    @Override
	    protected void onPreExecute() {

	    }

	    @Override
	    protected User doInBackground(Long... params) {
	    	User result = null;
	        try {
	            // Exceptions are stored and null is returned; onPostExecute toasts the stored
	            // exception.
	            result = drabedex.user(params[0]);
	        } catch (Exception e) {
	            mException = e;
	        }
	        return result;
	    }

	    @Override
	    protected void onPostExecute(User result) {            
	        if (result != null) {
	        	mUser = result;
	        	
	        	// Only a UserActivity host gets the user, a menu rebuild and the title; any other
	        	// host just gets the populated list.
	        	if(UserInfoFragment.this.activity instanceof UserActivity) {
	        		((UserActivity)UserInfoFragment.this.activity).setUser(result);
	        		((UserActivity)UserInfoFragment.this.activity).invalidateOptionMenu();
	        		((UserActivity)UserInfoFragment.this.activity).setActionBarTitle(result.username);
	        	}
	            populateAdapter(result);
	        } else {
	            NotificationsUtil.ToastReasonForFailure(activity, mException);
	        }
	    }

	    @Override
	    protected void onCancelled() {

	    }
	} 		
	
	
	/**
	 * Opens the confirmation dialog; the add task starts only from its positive button.
	 */
	View.OnClickListener mFriendAddListener = new View.OnClickListener() {
		public void onClick(View v) {
			alertDialog(user_id);
		}
	};
	
	/**
	 * Accepting an incoming request runs the same add task used to send a request.
	 */
	View.OnClickListener mFriendAcceptListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getResources().getString(R.string.friendrequest))
				.setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserFriendAddTask task = new UserFriendAddTask();
						task.execute(user_id);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
					// The negative button does nothing more than the dialog's own dismissal.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
	    		AlertDialog alert = builder.create();
	    		alert.show();
		}
	};		
	
	private class UserFriendAddTask extends AsyncTask<Long, Void, Long> {
	    private static final boolean DEBUG = false;
	    private static final String TAG = "UserFriendTask";

	    private Exception mException;

	    @Override
	    protected void onPreExecute() {

	    }

	    @Override
	    protected Long doInBackground(Long... params) {
	        // This is always null; success is judged by mException in onPostExecute.
	        Long concert = null;
	        try {
	            drabedex.userFriendAdd(params[0]);
	            
	        } catch (Exception e) {
	            mException = e;
	        }
	        return concert;
	    }

	    @Override
	    protected void onPostExecute(Long results) {            
	        // A null exception means the call returned normally, so the profile is reloaded to
	        // show the new relation.
	        if (mException == null) {
	        	refresh();
	        } else {
	            NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
	        }
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}
	
	View.OnClickListener mFriendDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getResources().getString(R.string.unfriend))
				.setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserFriendDelTask task = new UserFriendDelTask();
						task.execute(user_id);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};	
	
	private class UserFriendDelTask extends AsyncTask<Long, Void, Void> {
	    private static final boolean DEBUG = false;
	    private static final String TAG = "UserFriendAddTask";

	    private Exception mException;

	    @Override
	    protected void onPreExecute() {

	    }

	    @Override
	    protected Void doInBackground(Long... params) {
			try {
				// Any exception is kept for onPostExecute, which reloads the profile only when
				// none occurred.
				drabedex.userFriendDel(params[0]);
			} catch (Exception e) {
				mException = e;
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {            
	        if (mException == null) {
	        	refresh();
	        } else {
	            // Unlike the add task, a failure here is silent when the view is gone.
	            if (getActivity() == null || getView() == null) 
	                return;
	            NotificationsUtil.ToastReasonForFailure(getActivity(), mException);
	        }
	    }

	    @Override
	    protected void onCancelled() {

	    }
	}	
	
	
	public void populateAdapter(User user) {
		if (getActivity() == null || getView() == null) 
			return;		
		
		// A new profile view is built on each call, so the state of the earlier one is replaced.
		mProfileView = new UserProfileView(getActivity(), user_id, username, fragmentManager, menuItem);		
		mProfileView.setUser(user);

		// Friend
		if (user.relation.contentEquals("F")) {
			mProfileView.mBtnFriend.setEnabled(true);
			mProfileView.mBtnFriend.setBackgroundResource(R.drawable.btn_friend);
			mProfileView.mBtnFriend.setOnClickListener(mFriendDeleteListener);
		} else if (user.id == Preferences.getUserId()) {
			mProfileView.mBtnFriend.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(user.relation)) {
			mProfileView.mBtnFriend.setEnabled(true);
			mProfileView.mBtnFriend.setBackgroundResource(R.drawable.btn_add_friend);
			mProfileView.mBtnFriend.setOnClickListener(mFriendAddListener);
		} else if (user.relation.equals("Q")) {
			mProfileView.mBtnFriend.setEnabled(true);
			mProfileView.mBtnFriend.setBackgroundResource(R.drawable.btn_request_received);
			mProfileView.mBtnFriend.setOnClickListener(mFriendAcceptListener);
		} else {
			// Any other relation value leaves the button disabled with no listener.
			mProfileView.mBtnFriend.setEnabled(false);
			mProfileView.mBtnFriend.setBackgroundResource(R.drawable.btn_request_sent);
		}
		
		// Twitter
		if (user.mashUp != null) {
			// Each mashup is tested for both sites, so one entry can enable at most one button,
			// and a later entry for the same site overwrites the listener.
			for (final MashUp mashup : user.mashUp) {
				if (String.valueOf(mashup.site).contentEquals("T")) {
					mProfileView.mTwitter.setEnabled(true);
					mProfileView.mTwitter.setBackgroundResource(R.drawable.btn_twt_on);
					mProfileView.mTwitter.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// goSNS looks the site up again in mUser.mashUp rather than using the
							// captured entry.
							goSNS(mashup.site);
						}
					});
				}
				// Facebook
				if (String.valueOf(mashup.site).contentEquals("F")) {
					mProfileView.mFacebook.setEnabled(true);
					mProfileView.mFacebook.setBackgroundResource(R.drawable.btn_fb_on);
					mProfileView.mFacebook.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							goSNS(mashup.site);
						}
					});
				}

			}
		}
		
		// Info
		MergeAdapter adapter = new MergeAdapter();
		
		// Own profile
		if (user.id == Preferences.getUserId()) {
			// Hidden for the signed-in user's own profile; the shared-counts step below only hides
			// this block again or sets its text, and never makes it visible.
			mProfileView.mBothLayout.setVisibility(View.GONE);
		}
		
		// Stats: best fan, badge and play counts
		if (user.maniaCount > 0) {
			mProfileView.mBestFanTextDesc.setText(String.valueOf(user.maniaCount));
		} else {
			mProfileView.mBestFanLayout.setOnClickListener(null);
			mProfileView.mBestFanTextDesc.setText(String.valueOf(user.maniaCount));
		}
		if (user.badgeCount > 0) {
			mProfileView.mBadgeTextDesc.setText(String.valueOf(user.badgeCount));
		} else {
			mProfileView.mBadgeLayout.setOnClickListener(null);
			mProfileView.mBadgeTextDesc.setText(String.valueOf(user.badgeCount));
		}
		if (user.playCount > 0) {
			mProfileView.mTotalTextDesc.setText(String.valueOf(user.playCount));
		} else {
			mProfileView.mTotalLayout.setOnClickListener(null);
			mProfileView.mTotalTextDesc.setText(String.valueOf(user.playCount));
		}
		
		// Both
		String bothText = "";
		if (user.sArtistCount > 0) {
			bothText = String.format(getResources().getQuantityString(R.plurals.artist_count, user.sArtistCount), user.sArtistCount);
		}
		if (user.sSongCount > 0) {
			if (bothText.length() != 0)
				bothText += ", ";
			bothText += String.format(getResources().getQuantityString(R.plurals.song_count, user.sSongCount), user.sSongCount);
		}		
		// The block is hidden when both counts are zero.
		if (user.sArtistCount == 0 && user.sSongCount == 0) {
			mProfileView.mBothLayout.setVisibility(View.GONE);
		} else {
			mProfileView.mBothTextDesc.setText(bothText);
		}
		
		
		// Top song
		if (user.topSongs.size() > 0) {
			// Only the first top song's title is shown.
			mProfileView.mTopSongTextDesc.setText(user.topSongs.get(0).title);
		} else {
			mProfileView.mTopSongLayout.setVisibility(View.GONE);
		}
	
		// Top artist
		if (user.topArtists.size() > 0) {
			mProfileView.mTopArtistTextDesc.setText(user.topArtists.get(0).name);
		} else {
			mProfileView.mTopArtistLayout.setVisibility(View.GONE);
		}		
	
		// Concerts
		if (user.concerts.size() > 0) {
			// Only the concerts label is shown, not the number of concerts.
			mProfileView.mConcertTextDesc.setText(getString(R.string.concerts));
		} else {
			mProfileView.mConcertLayout.setVisibility(View.GONE);
		}		
		
		// The profile view is the adapter's only row.
		adapter.addView(mProfileView);

		setListAdapter(adapter);
	}
	
	private void goSNS(String site) {
		// When no mashup matches the site, nothing is opened.
		MashUp mashup = MashupUtils.getMashup(this.mUser.mashUp, site);
		if (mashup != null) {
	      	Intent i = new Intent(Intent.ACTION_VIEW);
	    	// The site's web URL is handed to whichever app handles ACTION_VIEW.
	    	i.setData(Uri.parse(mashup.getWebURL()));
	    	startActivity(i);
		}
	}
    
    private void alertDialog(final long userId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.addFriends))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UserFriendAddTask task = new UserFriendAddTask();
					// The id comes from the parameter; mFriendAddListener passes the user_id
					// field.
					task.execute(userId);
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		// Color 0 is fully transparent, so only the dialog's own content draws over the window.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		alert.show();
    }  
	
	public void setLoading() {
		initEmptyLoading();
		setLoadingImage(R.drawable.img_loading);
	}	
}
