/*
 * Handles push registration callbacks and incoming push messages. A new registration id, or an
 * empty string on unregister while the user is logged in, is handed to a background task that
 * passes it to the app's Drabedex settingsC2DM call. Errors only broadcast a UI-update intent. An
 * incoming message is shown as a notification and updates the stored badge count, but only when
 * its key matches a slice of the stored registration id.
 */
package com.drabedex.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.drabedex.Mironid;
import com.drabedex.preferences.Preferences;

/**
 * Receiver C2DM messages, take action as needed.
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super("c2dm.sender@mail.example");
	}

	@Override
	public void onRegistered(Context context, String registrationID) {
		new C2DMRegistrationTask().execute(registrationID);
	}

	@Override
	public void onUnregistered(Context context) {
		if (Preferences.isLoggedIn()) {
			new C2DMRegistrationTask().execute("");
		}

	}

	@Override
	public void onError(Context context, String errorId) {
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		String id = Preferences.getC2DMRegistrationId();
		// Ids shorter than 12 characters have nothing at index 11 to compare, so their messages
		// are ignored.
		if (TextUtils.isEmpty(id) || id.length() < 12) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The message key must match a slice of our own registration id
			int subEnd = Math.min(21, id.length());
			// For a 30-character id the slice covers indices 11 to 20, which is 10 characters. For
			// a 15-character id the min() cuts it to indices 11 to 14.
			String subID = id.substring(11, subEnd);
			String key = extras.getString("key");

			if (subID.equals(key)) {

				Mironid mApplication = (Mironid) getApplication();
				String message = extras.getString("msg");
				mApplication.showNotification(message);
				Preferences.setBadgeCount(Integer.parseInt(extras
											  .getString("badge")));
				context.sendBroadcast(new Intent("com.drabedex.UPDATE_BADGE_COUNT"));
			}
		}
	}

	private class C2DMRegistrationTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				Mironid app = (Mironid) getApplication();
				app.getDrabedex().settingsC2DM(params[0]);
			} catch (Exception e) {
			}
			return null;
		}
	}

}
