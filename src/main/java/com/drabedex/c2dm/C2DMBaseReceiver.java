/*
 * Routes the messaging service's intents, which IntentService hands over on its worker thread. A
 * registration answer becomes an error, an unregistration or a new registration id; an
 * unregistration or a new id is stored in Preferences before its callback runs. A received message
 * goes straight to onMessage, and intents with any other action are ignored.
 */
package com.drabedex.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.drabedex.preferences.Preferences;

/**
 * Handles the messaging service's intents: it keeps the registration id and calls back on
 * registration, unregistration, errors and messages.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	public abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// The error extra is checked first, so an answer carrying both an error and an id
			// counts as an error and the stored id stays as it was.
			if (error != null) {
				onError(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				Preferences.setC2DMRegistrationId("");
				onUnregistered(this);
			} else if (registrationId != null) {
				Preferences.setC2DMRegistrationId(registrationId);
				onRegistered(this, registrationId);
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
