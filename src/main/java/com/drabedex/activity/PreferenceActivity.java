/*
 * Drives the app's settings screen: it inflates the preference XML, greys out account, push,
 * friend and social entries until a background settings call succeeds, and sets each entry's state
 * from stored Preferences values. onResume first calls refresh(false) and starts SettingTask; that
 * task's result sets the shared networkon flag, refreshes again and on success sends the
 * badge-update broadcast, which mBadgeUpdateReceiver turns into another refresh while the screen
 * is resumed. Taps go through onPreferenceTreeClick, which opens other screens, shows dialogs or
 * starts small AsyncTasks against the drabedex client. Each of those tasks ends by either
 * refreshing the screen or showing a failure toast.
 */
package com.drabedex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.MironidSettings;
import com.drabedex.R;
import com.drabedex.c2dm.C2DMessaging;
import com.drabedex.music.MediaPlaybackService;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.MashUp;
import com.drabedex.types.Setting;
import com.drabedex.util.AppUtil;
import com.drabedex.util.MashupUtils;
import com.drabedex.util.NotificationsUtil;

import java.util.Locale;

public class PreferenceActivity extends SherlockPreferenceActivity {
	
	/**
	 * Notice id read in onResume; refresh compares it with the last id the user has seen to decide
	 * whether to mark the notice entry.
	 */
	private int latestNoticeId;
	private Setting mSetting;
	private static final String TAG = "PreferenceActivity";
	private static final boolean DEBUG = false;
	String[] items = new String[2]; //to show in the dialog
	private static final int INVITE_FRIENDS = 1;
	private static final int LOCK_WARNING = 2;
	/**
	 * Written only in SettingTask.onPostExecute; every later refresh call passes this last known
	 * value, so a failed settings call keeps the network entries disabled until the next resume.
	 */
	private boolean networkon = false; //if network is on use full otherwise make items disabled

	/**
	 * Shared client whose blocking calls are made only from the AsyncTasks' doInBackground
	 * methods, never on the UI thread.
	 */
	Drabedex drabedex = new Drabedex("api.musicapp.example");
	/**
	 * Records which social service was toggled last, "F" or "T", set in the facebook and twitter
	 * branches of the click handler.
	 */
	private String mashupMode = null;
	
	//ActionBar
	private ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// Dialog position 0 is black and 1 is transparent; the widget_color click handler maps
		// those positions to "Black" and "Transparent".
		items[0] = PreferenceActivity.this.getString(R.string.black);
		items[1] = PreferenceActivity.this.getString(R.string.transprent);
		initActionBar();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing with false first keeps the network-dependent entries disabled while
		// SettingTask is still running, so nothing can be tapped against stale state.
		refresh(false);
		
		new SettingTask().execute();

		// Runs before SettingTask.onPostExecute can, because that callback is posted to the main
		// thread and only runs after onResume returns.
		latestNoticeId = Preferences.getNoticeIdSetting();
		// Registered here and unregistered in onPause, so badge broadcasts only refresh the screen
		// while it is in the foreground and the two calls stay paired.
		registerReceiver(mBadgeUpdateReceiver, new IntentFilter("com.drabedex.UPDATE_BADGE_COUNT"));
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(mBadgeUpdateReceiver);
		super.onPause();
	}
	
	private void initActionBar() {
		actionBar = getSupportActionBar();
		// Shows the title and an up arrow; a tap on that arrow arrives as android.R.id.home in
		// onOptionsItemSelected.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP); 
		actionBar.setDisplayShowHomeEnabled(true); 
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		
		actionBar.removeAllTabs();
		actionBar.setTitle(getString(R.string.settings));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The up arrow just closes this screen instead of navigating to a parent activity.
	            finish();
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	        
	}
	
	/**
	 * Fetches the account settings off the UI thread; whether this call throws is the only signal
	 * this screen uses to decide whether the network is on.
	 */
	private class SettingTask extends AsyncTask<Void, Void, Void> {
		private static final String TAG = "SettingTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception is stored rather than thrown so onPostExecute, running on the UI
				// thread, can choose between the online and offline paths.
				mSetting = drabedex.setting();	
		   } catch (Exception e) {
		        mException = e;
		   }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// networkon becomes true only when drabedex.setting() returned without throwing. Any
			// exception is treated as being offline.
			if (mException == null) {
				networkon = true;
				refresh(networkon);
				// Fires the badge-update broadcast, which this activity also receives, so refresh
				// runs once more after the settings call.
				sendBroadcast(new Intent("com.drabedex.UPDATE_BADGE_COUNT"));
			} else {
				networkon = false;
				refresh(networkon);
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Rebuilds every preference's enabled, checked, title and summary state from Preferences
	 * values. It runs after each action and broadcast, so any change made through Preferences
	 * shows up the next time it runs. Network-dependent entries are enabled only when logged in
	 * and networkon; the widget, lockscreen, push-bit and version entries are set in both cases.
	 */
	private void refresh(boolean networkon) {
			
			
			if (Preferences.isLoggedIn() && networkon) { //networkon means the setting call returned with no error, so the network is on
				
				findPreference("profile_photo").setEnabled(true);
				findPreference("profile").setEnabled(true);
				findPreference("c2dm").setEnabled(true);
				findPreference("push_sound").setEnabled(true);
				findPreference("push_vibrate").setEnabled(true);
				findPreference("add_friends").setEnabled(true);
				findPreference("invite_friends").setEnabled(true);
				findPreference("friend_requests").setEnabled(true);
				findPreference("facebook").setEnabled(true);
				findPreference("twitter").setEnabled(true);
				findPreference("share_loc").setEnabled(true);
				findPreference("share_sns").setEnabled(true);
				findPreference("share_loc").setEnabled(true);
				findPreference("notice").setEnabled(true);
				findPreference("delete_friends").setEnabled(true);

				// For example, with latestNoticeId 5 and a seen id of 3 the notice summary shows
				// "N"; after the notice entry is tapped the seen id becomes 5 and the mark clears.
				int noticeId = Preferences.getNoticeId();
				
				if(latestNoticeId > noticeId) {
					// Indicate there is a new notice
					findPreference("notice").setSummary("N");
				} else {
					findPreference("notice").setSummary("");
				}

				((CheckBoxPreference) findPreference("c2dm"))
						.setChecked(!TextUtils.isEmpty(Preferences
								.getC2DMRegistrationId()));

				// The c2dm box is checked exactly when a registration id is stored, and the sound
				// and vibrate options can only be changed while it is checked.
				boolean c2dmChecked = ((CheckBoxPreference) findPreference("c2dm"))
						.isChecked();
				((CheckBoxPreference) findPreference("push_sound"))
						.setEnabled(c2dmChecked);
				((CheckBoxPreference) findPreference("push_vibrate"))
						.setEnabled(c2dmChecked);
				
				// With 4 pending requests the entry stays enabled and its summary ends in " (4)";
				// with 0 it is disabled and ends in " (0)".
				if(Preferences.getFriendRequestCount() > 0) {
					findPreference("friend_requests").setEnabled(true);
					findPreference("friend_requests").setSummary(
                            getString(R.string.friends_requests_summary)
                                            + " (" + new Integer(Preferences.getFriendRequestCount()).toString() + ")");

				} else {
					findPreference("friend_requests").setEnabled(false);
					findPreference("friend_requests").setSummary(
                            getString(R.string.friends_requests_summary) + " (0)");

				}

				((CheckBoxPreference) findPreference("share_sns"))
										.setChecked(Preferences.getShareSNS());

				((CheckBoxPreference) findPreference("share_loc"))
										.setChecked(Preferences.getShareLoc());

				/*
				 * Bind preferences with Facebook/Twitter settings 
				 */
				
				MashUp facebook = MashupUtils.getFacebook(Preferences.getMashups());
				MashUp twitter = MashupUtils.getTwitter(Preferences.getMashups());
				
				CheckBoxPreference preference;
				
				// A service counts as linked when MashupUtils finds it in the stored mashups; the
				// linked account name is then shown in the title, with an "@" prefix for Twitter.
				preference = (CheckBoxPreference) findPreference("facebook");
				preference.setChecked(facebook != null);
				if (facebook != null) {
					preference.setTitle("Facebook (" + facebook.site_username + ")");
				} else {
					preference.setTitle("Facebook");
				}
				preference = (CheckBoxPreference) findPreference("twitter");
				preference.setChecked(twitter != null);
				if (twitter != null) {
					preference.setTitle("Twitter (@" + twitter.site_username + ")");
				} else {
					preference.setTitle("Twitter");
				}
			
			}
			else{
				
				//--not logged in or no network
				findPreference("profile").setEnabled(false);
				// In the offline or logged-out state every network-dependent entry is disabled,
				// but their checked states and summaries keep whatever the last online refresh
				// set.
				findPreference("profile_photo").setEnabled(false);
				
				findPreference("c2dm").setEnabled(false);
				findPreference("push_sound").setEnabled(false);
				findPreference("push_vibrate").setEnabled(false);
				
				findPreference("add_friends").setEnabled(false);
				findPreference("invite_friends").setEnabled(false);
				findPreference("friend_requests").setEnabled(false);
				
				findPreference("facebook").setEnabled(false);
				findPreference("twitter").setEnabled(false);
				
				findPreference("share_loc").setEnabled(false);
				findPreference("share_sns").setEnabled(false);
				findPreference("share_loc").setEnabled(false);
				findPreference("notice").setEnabled(false);
				findPreference("delete_friends").setEnabled(false);
			
			}
		
			//--settings that work on or off network
			if(Preferences.getWidgetColor().contentEquals("Black")){
				findPreference("widget_color").setSummary(getString(R.string.black));
			}
			else{
				// Any stored value other than exactly "Black", including "Transparent", shows the
				// transparent label.
				findPreference("widget_color").setSummary(getString(R.string.transprent));
			}

			

			((CheckBoxPreference) findPreference("locksceen"))
							.setChecked(Preferences.getLockscreenPreference());
			
			// When MironidSettings.isJellyBean() is true the lockscreen option is forced unchecked
			// and disabled, overriding the stored value just applied above.
			if(!MironidSettings.isJellyBean()){
				((CheckBoxPreference) findPreference("locksceen"))
								.setChecked(Preferences.getLockscreenPreference());		
			}
			else{
				
				((CheckBoxPreference) findPreference("locksceen"))
						.setChecked(false); 
				((CheckBoxPreference) findPreference("locksceen"))
						.setEnabled(false);			
				((CheckBoxPreference) findPreference("locksceen"))
						.setSummary(R.string.jellybean_unavailable);	
				((CheckBoxPreference) findPreference("locksceen"))
									.setSummaryOff(R.string.jellybean_unavailable);
			}

			
			// The sound box mirrors bit 1 (value 2) and the vibrate box mirrors bit 0 (value 1): a
			// stored 3 checks both, 2 checks only sound.
			int noti = Preferences.getNotificationSetting();

			((CheckBoxPreference) findPreference("push_sound"))
					.setChecked((noti & 2) > 0);

			((CheckBoxPreference) findPreference("push_vibrate"))
					.setChecked((noti & 1) > 0);
			

			/*CHECK VERSION UPDATE*/
			
			if(AppUtil.isUpdateAvailable(this)){
					
				// With an update available the entry shows the latest version, is marked "N" and
				// stays enabled so a tap can open the store listing.
				findPreference("version").setTitle(PreferenceActivity.this.getString(R.string.latest_version) + ": " + AppUtil.getLatestVersion(this));
				findPreference("version").setSummary("N"); // just a mark that there is a new version
				findPreference("version").setEnabled(true);
			}
			else{ //latest
				
				findPreference("version").setTitle(PreferenceActivity.this.getString(R.string.version_title) + ": " + AppUtil.getVersionName(this));
				findPreference("version").setSummary("");
				// Disabling the entry when no update is available means the version branch of the
				// click handler is only reached when there is something to install.
				findPreference("version").setEnabled(false);
				
				
			}
		
		
	}
	
	/**
	 * For checkbox preferences, isChecked() here already reflects the state after the tap, so each
	 * branch reads it as the user's new choice. The method returns true for every key, so no tap
	 * falls through to default handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();

		if (key.equals("profile_photo")) {

			Intent intent = new Intent(this, UserPhotoEditActivity.class);
			startActivity(intent);

		} else if (key.equals("add_friends")) {

			Intent intent = new Intent(this, AddFriendsActivity.class);
			startActivity(intent);

		} else if (key.equals("invite_friends")){
				showDialog(INVITE_FRIENDS);			
		} 
		else if (key.equals("friend_requests")) {

			Intent intent = new Intent(this, FriendsRequestActivity.class);
			startActivity(intent);

		} else if (key.equals("share_sns")) {

			// The new share state is sent as "1" or "0"; the box is re-read from Preferences only
			// if the request succeeds and refresh runs.
			new SettingShareSNSTask().execute(((CheckBoxPreference)preference).isChecked() ? "1" : "0");

		} else if (key.equals("share_loc")) {

			new SettingShareLocTask().execute(((CheckBoxPreference)preference).isChecked() ? "1" : "0");

		} else if (key.equals("locksceen")) {
			
			// Stored locally with no network call, then refresh re-applies it, which on Jelly Bean
			// puts the box back to unchecked and disabled.
			Preferences.setLockscreenPreference(((CheckBoxPreference)preference).isChecked());
			refresh(networkon);

		} else if (key.equals("facebook")) {

			mashupMode = "F";
			
			// The box is unchecked again before authorization starts; it becomes checked only when
			// a later refresh finds a Facebook entry in the stored mashups.
			if (((CheckBoxPreference)preference).isChecked()) {
				((CheckBoxPreference)preference).setChecked(false);
				
				((Mironid)this.getApplication()).facebookSDK.authorize(this, Mironid.FB_PERMISSION, 
						new Facebook.DialogListener() {
					
							@Override
							public void onComplete(Bundle values) {
								// The token the SDK obtained is handed to FacebookSetTask, which
								// sends it to the server off the UI thread.
								new FacebookSetTask().execute(((Mironid) getApplication()).facebookSDK.getAccessToken());
							}
					
					@Override
					public void onFacebookError(FacebookError e) {
						// Error, SDK error and cancel all end the same way: an error message plus
						// a refresh that re-derives the box from stored mashups.
						AppUtil.showFBError(PreferenceActivity.this);
						refresh(networkon);
					}
					
					@Override
					public void onError(DialogError e) {
						AppUtil.showFBError(PreferenceActivity.this);
						refresh(networkon);
					}
					
					@Override
					public void onCancel() {
						AppUtil.showFBError(PreferenceActivity.this);
						refresh(networkon);
					}
				});
				
			} else {
				
				// Unchecking sends a logout for "F"; SettingMashupLogoutTask selects the Facebook
				// or Twitter call by this code.
				new SettingMashupLogoutTask().execute("F");
				
			}

		} else if (key.equals("twitter")) {

			mashupMode = "T";
			
			// Linking Twitter is done in MashupViewActivity's web login page; the box state is
			// rebuilt from stored mashups the next time refresh runs.
			if (((CheckBoxPreference)preference).isChecked()) {
				
				Intent intent = new Intent(this, MashupViewActivity.class);
				intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL",
						"https://api.feedservice.example/api/v1/settings/mashup/twitter/login");
				startActivity(intent);
				
			} else {
				
				new SettingMashupLogoutTask().execute("T");
				
			}

		} else if (key.equals("notice")) {
			// Update the current notice so no notification(icon) would be
			// displayed
			Preferences.setNoticeId(latestNoticeId);

			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", "https://musicapp.example/m/notice");
			intent.putExtra("com.drabedex.TITLE",getString(R.string.drabedex_news));
			startActivity(intent);

		} else if (key.equals("facebook_page")) {
			
		} else if (key.equals("feedback")) {
			
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
			sendIntent.setType("plain/text");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@musicapp.example"});
			// The body appends the app version with an "ad" prefix, the username, device model, OS
			// release, locale, language and whether sync is on.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_body) + "\n App Version:" + "ad" + AppUtil.getVersionName(this) + "\n Username:" + Preferences.getUsername()+ "\n Device: " +  Build.MODEL + "\n System Version: " + Build.VERSION.RELEASE + "\n Locale: " + Locale.getDefault().toString() + "\n Language: " + Locale.getDefault().getLanguage()+"\n Sync: "+ (Preferences.getSync() == true?"ON":"OFF"));
	        
			PreferenceActivity.this.startActivity(Intent.createChooser(sendIntent, "Send email")); 
						
		} else if (key.equals("profile")) {
			
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", "https://musicapp.example/m/settings");
			intent.putExtra("com.drabedex.TITLE", getString(R.string.profile_title));
			startActivity(intent);

		} 
		
		else if (key.equals("c2dm")) {

			if (((CheckBoxPreference)preference).isChecked()) {
				// Registration finishes asynchronously, but sound and vibrate are enabled right
				// away; refresh later sets the c2dm box from whether a registration id exists.
				C2DMessaging.register(getApplication(), "c2dm-sender@musicapp.example");
				
				((CheckBoxPreference) findPreference("push_sound")).setEnabled(true);
				((CheckBoxPreference) findPreference("push_vibrate")).setEnabled(true);
				
			} else {
				// After unregistering, the sound and vibrate options are disabled at once without
				// waiting for a refresh.
				C2DMessaging.unregister(getApplication());
				
				((CheckBoxPreference) findPreference("push_sound")).setEnabled(false);
				((CheckBoxPreference) findPreference("push_vibrate")).setEnabled(false);
					
			}
						
		}else if (key.equals("delete_friends")) {

			Intent intent = new Intent(this, FriendsDeleteActivity.class);
			startActivity(intent);

		} else if (key.equals("widget_color")){
			
			// Built and shown immediately instead of through showDialog, so each tap creates a new
			// dialog; the items array from onCreate supplies the two labels.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setNegativeButton(R.string.cancel,new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setItems(items,new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int item) {
					String select =null;
					
					// The selected position is stored as "Black" or "Transparent", and refresh
					// later relies on that exact "Black" spelling.
					switch(item){
					
					case 0:
						select = "Black";
						Preferences.setWidgetColor(select);
						findPreference("widget_color").setSummary(PreferenceActivity.this.getString(R.string.black));
						
						break;
					case 1:
						select = "Transparent";
						Preferences.setWidgetColor(select);
						findPreference("widget_color").setSummary(PreferenceActivity.this.getString(R.string.transprent));
						break;
					}
					// Sends the widgetupdate command to MediaPlaybackService so the widget picks
					// up the new colour; this runs for any selected position.
					ComponentName serviceName = new ComponentName(getApplicationContext(), MediaPlaybackService.class);
					Intent intent = new Intent("com.drabedex.musicsvccmd.widgetupdate");
					intent.setComponent(serviceName);
					startService(intent);
				}
			});
			
        	AlertDialog alert = builder.create();
        	alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        	alert.show();
			
		}
		// notification setting bits: SOUND(bit 1) VIBRATION(bit 0)
		else if (key.equals("push_sound") ) {
			
			// Toggles bit 1 while keeping bit 0: a stored 3 becomes 1, a stored 1 becomes 3. The
			// following refresh re-derives both boxes from the new value.
			int noti = Preferences.getNotificationSetting();
			if((noti & 2) == 2)
				Preferences.setNotificationSetting(noti & 1);
			else
				Preferences.setNotificationSetting(noti | 2);
			
			refresh(networkon);
		} 
		else if (key.equals("push_vibrate")){
			// Toggles bit 0 while keeping bit 1: a stored 2 becomes 3, a stored 3 becomes 2.
			int noti = Preferences.getNotificationSetting();
			if((noti & 1) == 0)
				Preferences.setNotificationSetting(noti | 1);
			else
				Preferences.setNotificationSetting(noti & 2);
			
			refresh(networkon);
		}

		else if (key.equals("version")){
			// Checked again at tap time so the store listing opens only while an update is still
			// reported.
			if(AppUtil.isUpdateAvailable(this)){
				Intent i = new Intent(Intent.ACTION_VIEW);           
				i.setData(Uri.parse("market://details?id=com.drabedex"));   
				startActivity(i);
			}
		}
		
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Sends the share-to-social-networks flag ("1" or "0") to the server; success triggers a
	 * refresh, failure a toast naming the exception.
	 */
	private class SettingShareSNSTask extends AsyncTask<String, Void, Void> {
		private static final String TAG = "SettingShareSNSTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				drabedex.settingsShareSNS(params[0]);
		   } catch (Exception e) {
		        mException = e;
		   }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (mException == null) {
				refresh(networkon);
			} else {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Same flow as SettingShareSNSTask, but sends the share-location flag.
	 */
	private class SettingShareLocTask extends AsyncTask<String, Void, Void> {
		private static final String TAG = "SettingShareLocTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				drabedex.settingsShareLoc(params[0]);
		   } catch (Exception e) {
		        mException = e;
		   }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (mException == null) {
				refresh(networkon);
			} else {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Logs out of one linked service; the single parameter selects which, and any other code makes
	 * no call and still counts as success.
	 */
	private class SettingMashupLogoutTask extends AsyncTask<String, Void, Void> {
		private static final String TAG = "SettingMashupLogoutTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				if (params[0].equals("F")) {
					drabedex.settingsMashupFacebookLogout();
				} else if (params[0].equals("T")) {
					drabedex.settingsMashupTwitterLogout();
				}
		   } catch (Exception e) {
		        mException = e;
		   }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if (mException == null) {
				refresh(networkon);
			} else {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Sends the Facebook access token from the authorize callback to the server; on success
	 * refresh rebuilds the Facebook box from stored mashups.
	 */
	private class FacebookSetTask extends AsyncTask<String, Void, Void> {
		private static final String TAG = "FacebookSetTask";
		private static final boolean DEBUG = false;
		private Exception mException;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				drabedex.settingsMashupFacebookSet(params[0]);
		   } catch (Exception e) {
		        mException = e;
		   }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (mException == null) {
				refresh(networkon);
			} else {
				NotificationsUtil.ToastReasonForFailure(PreferenceActivity.this, mException);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
	
	/**
	 * Results must be passed to the Facebook SDK so the authorize flow started in the click
	 * handler can finish and call its DialogListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		((Mironid)getApplication()).facebookSDK.authorizeCallback(requestCode, resultCode, data);
	}
	

	/**
	 * Both branches create and show their dialogs directly and return null, so the returned Dialog
	 * is never what the user sees.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		case INVITE_FRIENDS:
			// The three-option list is used only when MashupUtils reports the extra invite channel
			// is available; position 2 then opens kakaoAlertDialog.
			if(MashupUtils.isKaKaoAvailable(this)){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder.setTitle(R.string.invitefriends).setItems(R.array.sms_email_kakao_options, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    
				    	switch(which){
				    	
				    	case 0: //sms
				    		// Opens the SMS composer prefilled with the invitation text through
				    		// the "vnd.android-dir/mms-sms" type.
				    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							sendIntent.putExtra("sms_body", PreferenceActivity.this.getString(R.string.invitefriends_text)); 
							sendIntent.setType("vnd.android-dir/mms-sms");
							startActivity(sendIntent);
							
						break;
				    	case 1: //email
				    		
				    		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
							// The subject puts the username in quotes before the localized
							// invitation subject.
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"\""+ Preferences.getUsername() +  "\" "+PreferenceActivity.this.getString(R.string.invitefriends_subject));
							emailIntent.setType("text/csv");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, PreferenceActivity.this.getString(R.string.invitefriends_text));
					        startActivity(Intent.createChooser(emailIntent, PreferenceActivity.this.getString(R.string.invitefriendsviaemail)));
							
						break;
				    	case 2: //kakao
				    		  kakaoAlertDialog();
				    	}
					    
				    }
				}).create();
				
				
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				alert.show();
			}
			else{
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Same SMS and email choices as the branch above, without the third option.
				AlertDialog alert = builder.setTitle(R.string.invitefriends).setItems(R.array.sms_email_options, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    
				    	switch(which){
				    	
				    	case 0: //sms
				    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							sendIntent.putExtra("sms_body", PreferenceActivity.this.getString(R.string.invitefriends_text)); 
							sendIntent.setType("vnd.android-dir/mms-sms");
							startActivity(sendIntent);
							
						break;
				    	case 1: //email
				    		
				    		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"\""+ Preferences.getUsername() +  "\" "+PreferenceActivity.this.getString(R.string.invitefriends_subject));
							emailIntent.setType("text/csv");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, PreferenceActivity.this.getString(R.string.invitefriends_text));
					        startActivity(Intent.createChooser(emailIntent, PreferenceActivity.this.getString(R.string.invitefriendsviaemail)));
							
						break;
				    	
				    	}
					    
				    }
				}).create();
				
				
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				alert.show();
			}
			return null;
			
		case LOCK_WARNING:
			// Builds and shows the lock warning itself, like the invite case.
			LockAlertFialog();
				return null;
		default:
			return null;		
		}	
	}
	
	
		/**
		 * Fired by SettingTask's success broadcast and by any other sender of the badge-count
		 * action; it only refreshes using the current networkon value.
		 */
		private BroadcastReceiver mBadgeUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				refresh(networkon);
			}
		};
		
		/**
		 * Not cancelable by back or outside taps, so the user has to pick: yes turns direct unlock
		 * on, cancel turns it off.
		 */
		private void LockAlertFialog() { //lock warning
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.lock_warning))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Preferences.setDirectUnlockOn(true);
			           }
			       })
			       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    Preferences.setDirectUnlockOn(false);
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			alert.show();
			
			
			
		}
		
		/**
		 * Confirmation step before the invite from the third option; only "yes" goes on to
		 * doKakao.
		 */
		private void kakaoAlertDialog() { //kakao invitation
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.kakaowarning))
			       .setCancelable(false)
			       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   doKakao();
			           }
			       })
			       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {	   
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			alert.show();
			
		}
		
		public void doKakao(){
		
			String url = "http://short.musicapp.example/Rd";
			String msg = getString(R.string.invitefriends_text); 
			String appid = "com.drabedex";
			String appver = "1.0";
			// Builds a kakaolink URI with query fields url, msg, appid and appver; the values are
			// concatenated as they are, without any encoding.
			String data = "kakaolink://sendurl?url="+url+"&msg="+msg+"&appid="+appid+"&appver="+appver;
			
			
			Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(data));
			// Checks that some installed app can handle the intent first, so a missing handler
			// shows a toast instead of an exception from startActivity.
			boolean available = MashupUtils.isIntentAvailable(this,intent);
			if(available)
				startActivity(intent);
			else
				Toast.makeText(PreferenceActivity.this, getString(R.string.kakao_not_available),Toast.LENGTH_SHORT).show();
		}
		
}
