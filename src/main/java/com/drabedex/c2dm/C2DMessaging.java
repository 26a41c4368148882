package com.drabedex.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the device's cloud-to-device messaging service to register or unregister this app. The
 * answer arrives as a broadcast that C2DMBroadcastReceiver hands to C2DMReceiver.
 */
public class C2DMessaging {

	static final String REQUEST_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String REQUEST_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
	static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent intent = new Intent(REQUEST_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(REQUEST_UNREGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}
}
