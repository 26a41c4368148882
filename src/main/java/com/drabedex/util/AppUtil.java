/*
 * Static helpers shared by the app's activities. They reach the Mironid application object for
 * shared UI state (title-bar mode, popup flags, notice data), start navigation with transitions,
 * test locale and connectivity, and build slide animations. checkNotice is the main flow: given a
 * context that is an Activity, it shows maintenance, notice or update dialogs from the downloaded
 * notice. It uses Preferences to remember which notice id was shown and when the update prompt may
 * return, and compares version strings with compareVersions.
 */
package com.drabedex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WebViewActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.music.PlayerActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.Message;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AppUtil {

	public static int getActionBarTitleId(){
		// Looks the framework id up by name at runtime; getIdentifier returns 0 when no such id
		// exists.
		return Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	}
	public static Mironid getMironid(Context context) {
		// Casts the application object, so it throws ClassCastException if the app's Application
		// class is not Mironid; the getters below share this requirement.
		return (Mironid) context.getApplicationContext();
	}

	public static RemoteResourceManager getRrm(Context context) {
		return ((Mironid) (context.getApplicationContext()))
				.getRemoteResourceManager();
	}
	
	public static Drabedex getDrabedex(Context context) {
		return ((Mironid) (context.getApplicationContext())).getDrabedex();
	}

	public static boolean isPlayerMode(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			// Bundle.getBoolean returns false when the key is absent.
			return intent.getExtras().getBoolean("com.drabedex.MODE_PLAYER");
		} else {
			return false;
		}
	}
	
	
	public static void toPlayer(Context context) {
		Intent intent = new Intent(context,
				PlayerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// CLEAR_TOP with SINGLE_TOP brings an existing PlayerActivity forward and drops the
		// activities above it, instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		
		// context must be an Activity. The transition is set on the outermost parent, which owns
		// the window when this activity is embedded in another.
		Activity activity = (Activity) context;
		while ( activity.getParent() != null ) { activity = activity.getParent(); }        
		
		// Checks the caller's own intent, not the parent's: callers in player mode slide to the
		// left, and all others fade.
		if (AppUtil.isPlayerMode(((Activity) context).getIntent())) {
			activity.overridePendingTransition(R.anim.slide_in_right,
					 R.anim.slide_out_left);
		} else {
			activity.overridePendingTransition(R.anim.fadein,
				R.anim.fadeout);
		}
	}

	
	
	
	public static View.OnClickListener getOnClickPlayer(final Context context) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toPlayer(context);
			}
		};
	}

	public static String getLocale(Context context) {
		// The language code of the resource configuration, which can differ from the
		// Locale.getDefault() value used by the notice helpers below.
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	public static boolean isKor(Context context) {
		String lang =AppUtil.getLocale(context);
		
		// contains is used rather than equals, so any code containing ko also matches.
		if (lang.contains("ko")) {
			return true;
		} 
		return false;
	}

	public static boolean isEng(Context context) {
		String lang =AppUtil.getLocale(context);
		if (lang.contains("en")) {
			return true;
		} 
		return false;
	}
	
	public static boolean isJap(Context context) {
		String lang =AppUtil.getLocale(context);
		if (lang.contains("ja")) {
			return true;
		} 
		return false;
	}
	
	public static void showDialog(final Context context, String string) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(string)
				.setPositiveButton(context.getString(R.string.ok),
						(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}));
		dialog.show();
	}

	
	/**
	 * Width over height of the default display; for example, 480x800 gives 0.6.
	 */
	public static float getDisplayRatio (Activity context) {
		Display display = context.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		float ratio = new Integer(width).floatValue() / new Integer(height).floatValue();
		
		return ratio;
	}

	public static int getVersionCode(Context c)  {
		  // -1 is returned when the package lookup fails.
		  int value = -1;
		  try {
		     value = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		  } catch (PackageManager.NameNotFoundException e) {
		     e.printStackTrace();
		  }
		 return value;
		} 

	public static Spanned getColoredString(String color, String test){
		// Both arguments are inserted into the markup as they are, so tags inside test are parsed
		// as well.
		return Html.fromHtml("<font color='"+color+"'>"+test+"</font>");
	}
	
	public static void showFBError(Context context) {
		Toast.makeText(context, R.string.fb_sdk_error, Toast.LENGTH_SHORT).show();
	}
	
	public static void showConnectionError(Context context) {
		Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Title-bar modes are plain ints on Mironid: 0 for navigation, 1 for player and 2 for popup.
	 * The setters and checks below must use the same numbers.
	 */
	public static void setTitleBarModePopup(Activity context) {
		((Mironid)context.getApplication()).setTitleBarMode(2);
	}

	public static void setTitleBarModePlayer(Activity context) {
		((Mironid)context.getApplication()).setTitleBarMode(1);
	}
	
	public static void setTitleBarModeNav(Activity context) {
		((Mironid)context.getApplication()).setTitleBarMode(0);
	}
	
	public static boolean isTitleBarPlayerMode(Activity context) {
		return ((Mironid)context.getApplication()).getTitleBarMode() == 1;
	}
	
	public static boolean isTitleBarPopupMode(Activity context) {
		return ((Mironid)context.getApplication()).getTitleBarMode() == 2;
	}
	
	public static boolean isTitleBarNavigationMode(Activity context) {
		return ((Mironid)context.getApplication()).getTitleBarMode() == 0;
	}

	public static void setPopUpFinish(Activity context, boolean toggle) {
		((Mironid) context.getApplication()).setPopUpFinish(toggle);
	}
	
	public static boolean getPopUpFinish(Activity context) {
		return ((Mironid) context.getApplication()).getPopUpFinish();
	}
	
	public static void setPopUpMode(Activity context, int mode) {
		((Mironid) context.getApplication()).setTitlePopupMode(mode);
	}
	
	public static int getPopUpMode(Activity context) {
		return ((Mironid) context.getApplication()).getTitlePopupMode();
	}	

	public static void toMain(Activity context) {
		// Logged-in users go to MainActivity and others to WelcomeActivity; CLEAR_TOP drops the
		// activities above an existing instance of the target.
		if (Preferences.isLoggedIn()) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent(context, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}	
	/**
	 * 
	 * PopupLayers Animation
	 */
	protected final static long VOLUME_ANIMATION_DURATION = 300;

	public static Animation inFromRightAnimation() {
		// Offsets are fractions of the parent's width: +1.0 starts one full width to the right,
		// and 0.0 ends in place. All four animations use this scale, 300 ms and accelerating
		// motion.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromRight.setDuration(VOLUME_ANIMATION_DURATION);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f, 
				Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		outtoLeft.setDuration(VOLUME_ANIMATION_DURATION);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,  
				Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromLeft.setDuration(VOLUME_ANIMATION_DURATION);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
				Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				); 
		outtoRight.setDuration(VOLUME_ANIMATION_DURATION);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}	
  
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm = 
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network gives false, and a network that is still connecting counts as online.
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	public static long[] convertLongArray(List<Long> al){ // from List to long[]
		// The array length is fixed from size before iterating, and a null element makes longValue
		// throw NullPointerException.
		long[] ret = new long[al.size()];
		Iterator<Long> iterator = al.iterator();
		for(int i=0;i < ret.length;i++) {
			ret[i] = iterator.next().longValue();
		} 
	    return ret; 
	}
	
	/**
	 * Returns the id of the first message with text in the current language. English is used for
	 * languages other than Korean and Japanese. Returns 0 if none has text.
	 */
	public static int checkLatestId(Group<Message> messages) {
		for(Message message:messages){
			// Locale.getDefault(), not the resource configuration, decides the language, matching
			// getTextFromNotice.
			String locale = Locale.getDefault().getLanguage();
			if (locale.equals("ko") && !TextUtils.isEmpty(message.ko)) {
				return new Integer(message.id);
			} else if (locale.equals("ja") && !TextUtils.isEmpty(message.ja)) {
				return new Integer(message.id);
			} else if (!locale.equals("ko") && !locale.equals("ja") && !TextUtils.isEmpty(message.en)){
				return new Integer(message.id);
			}
		}
		return 0;
	}

	public static String getTextFromNotice(Message message) {
		String locale = Locale.getDefault().getLanguage();
		// Uses the same fallback as checkLatestId, so the loop in checkNotice stops on the message
		// whose id checkLatestId returned.
		return (locale.equals("ko") ? message.ko : (locale.equals("ja") ? message.ja : message.en));
	}
	
	public static int getDptoPx(int dp) {
	      // Uses the system display metrics and truncates; at density 1.5, 15dp gives 22.5 and
	      // returns 22.
	      int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());		
	      return px;
	}
	
	public static boolean checkNotice(final Context context) {
		return checkNotice(context, false);
	}	
	
	public static boolean checkNotice(final Context context, boolean button) {
		// context must be an Activity whose application is Mironid.
		Mironid mironid = (Mironid) ((Activity)context).getApplication();
		// With no downloaded notice there is nothing to show.
		if (mironid.notice == null) {
			return false;
		} else if((mironid.notice.maintenanceOn == 1 && !mironid.maintenanceCheck)
				|| (button && mironid.notice.maintenanceOn == 1)) {
			// The maintenance dialog is shown once per run through maintenanceCheck, or every time
			// for a button request. The time is built as month.day hour:minute without padding, so
			// month index 2, day 5 and 9:07 give 3.5 9:7. Returns true so the caller can react to
			// maintenance.
			Calendar mydate =new GregorianCalendar();
			mydate.setTime(mironid.notice.time);
			String time = new StringBuilder().append(mydate.get(Calendar.MONTH) +1).append(".").append(mydate.get(Calendar.DAY_OF_MONTH)).
					append(" ").append(mydate.get(Calendar.HOUR_OF_DAY)).append(":").append(mydate.get(Calendar.MINUTE)).toString(); 				
			showDialog(context, String.format(context.getString(R.string.maintenace), time));
			mironid.maintenanceCheck = true;
			return true;			
		} else if (button) {
			if (mironid.notice.maintenanceOn == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			// A stored id below the newest localized id means there is an unseen notice; equal or
			// higher ids skip to the update check.
			if((Preferences.getJsonNoticeID() < checkLatestId(mironid.notice.messages))) {//minority of cases that there is new notice
				String text = "";
				String type ="";
				for(Message message:mironid.notice.messages){				
					//show Dialog
					text =getTextFromNotice(message);
					if (!TextUtils.isEmpty(text)) {
						type = message.type;
						// Stores the shown id so the same notice is not shown again.
						Preferences.setJsonNoticeId(new Integer(message.id));
						break;
					}
				}
				if(!TextUtils.isEmpty(text) && !TextUtils.isEmpty(type)) {
					// Type T is plain text. Any other type treats the text as a URL, opened in
					// WebViewActivity when the user accepts.
					if (type.equals("T")) {
						showDialog(context, text);
					} else{
						final String link = text;
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setMessage(context.getString(R.string.NotificationTitle))
							     .setPositiveButton(context.getString(R.string.ok),(new DialogInterface.OnClickListener() {
								
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							      	  Intent intent = new Intent(context, WebViewActivity.class);
							      	  intent.putExtra("com.drabedex.WebViewActivity.INTENT_EXTRA_URL", link);
							          context.startActivity(intent);
							        }
						
						    	}))
							  .setNegativeButton(context.getString(R.string.cancel), (new DialogInterface.OnClickListener() {
							
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						      	  dialog.dismiss();
						        }
							}));          
						dialog.show();
					}
				
					// After a notice is shown, the update prompt is skipped until a later call.
					return false;
				}
			}
			Calendar cal = Calendar.getInstance();
			// Builds a comparable day key: the year, then Calendar's zero-based month padded to
			// two digits, then the padded day. For example, month index 2 and day 5 give the year
			// followed by 0205. Both keys here use the same scheme, so numeric order matches day
			// order.
			String date = new StringBuilder().append(new Integer(cal.get(Calendar.YEAR)).toString())
					.append(cal.get(Calendar.MONTH) < 10 ? "0" : "")
					.append(new Integer(cal.get(Calendar.MONTH)).toString())
					.append(cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "")
					.append(new Integer(cal.get(Calendar.DAY_OF_MONTH)).toString()).toString();
			Long nowlong = new Long(date);
			// The stored key is two days ahead of the last prompt day, and the strict less-than
			// means the next check happens on the third day after it.
			if (Preferences.getUpdateNoticeTime() < nowlong) {
				String update_notice = "";
				// Versions are compared part by part, numerically where both parts are numbers.
				if (!TextUtils.isEmpty(mironid.notice.minimumVer) && (compareVersions(mironid.notice.minimumVer, AppUtil.getVersionName(context)) > 0)) {
					update_notice = context.getString(R.string.update);
				}
			   if (!TextUtils.isEmpty(update_notice)) {
			   	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			   	dialog.setMessage(update_notice)
			   	     .setPositiveButton(context.getString(R.string.update_title),(new DialogInterface.OnClickListener() {
			   		        @Override
			   		        public void onClick(DialogInterface dialog, int which) {
				                    // Opens the store listing for this package through the market:
				                    // URI scheme.
				                    final String appName =  "com.drabedex";//application package name on the play market
				      			  Intent i = new Intent(Intent.ACTION_VIEW);
				                    i.setData(Uri.parse("market://details?id=" + appName));
				                    context.startActivity(i);
			   		        }
			   			}))
			   	  .setNegativeButton(context.getString(R.string.cancel), (new DialogInterface.OnClickListener() {
			   		        @Override
			   		        public void onClick(DialogInterface dialog, int which) {
			   		      	  dialog.dismiss();
			   		        }
			   			}));
			   	dialog.show();
			   }
			   
			   Calendar c = Calendar.getInstance();
			   c.add(Calendar.DAY_OF_MONTH, 2); // in two days
			   String save = new StringBuilder().append(new Integer(c.get(Calendar.YEAR)).toString())
					   .append(c.get(Calendar.MONTH) < 10 ? "0" : "")
					   .append(new Integer(c.get(Calendar.MONTH)).toString())
					   .append(c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "")
					   .append(new Integer(c.get(Calendar.DAY_OF_MONTH)).toString()).toString();
				
			   // Saved even when no update was needed, so the version check itself is spaced out
			   // too.
			   Preferences.setUpdateNoticeTime(new Long(save));				
			}
			
			return false;
		}
	}

	public static String getLatestVersion(Context context) {
		// Throws NullPointerException if no notice has been loaded.
		return ((Mironid) ((Activity)context).getApplication()).notice.latestVer;
	}
	
	public static boolean isUpdateAvailable(Context context) {
		try{
			String latestVer = ((Mironid) ((Activity)context).getApplication()).notice.latestVer;
			return latestVer != null ? (compareVersions(latestVer, AppUtil.getVersionName(context)) > 0) : false;
		}catch (Exception e){}
		return false;
	}

	public static String getVersionName(Context context){
        // The fallback used when the package lookup fails.
        String version = "1.0";
        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = i.versionName;
        } catch(PackageManager.NameNotFoundException e) { }
        return version;
    }

	/**
	 * Splits on dots and pads the shorter version with 0 parts. So 1.10 beats 1.9 numerically, 1.2
	 * equals 1.2.0, and 1.0b against 1.0a falls back to string order. BigInteger handles digit
	 * runs of any length. Returns the first nonzero part result, which is positive when a is
	 * newer.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int r;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				r = new BigInteger(x).compareTo(new BigInteger(y));
			} else {
				r = x.compareTo(y);
			}
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}
	
	public static void getKeyHash(Activity activity) {
		// KEYHASH하기 위한 코드
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo("com.drabedex", PackageManager.GET_SIGNATURES);
			
			for (Signature signature : info.signatures) {
				// SHA is the Java name for SHA-1. Each signing certificate's digest is logged as
				// Base64, and lookup or algorithm failures are silently ignored.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}	
}
