/*
 * Redirects each broadcast to the C2DMReceiver service by retargeting the same intent, so its
 * action and extras arrive unchanged.
 */
package com.drabedex.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the messaging service's broadcasts to C2DMReceiver.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, C2DMReceiver.class);
		context.startService(intent);
	}
}
