/*
 * Finds a linked external account in a group of MashUp entries by a one-letter site code, and
 * checks whether any installed activity can handle a given intent.
 */
package com.drabedex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drabedex.types.Group;
import com.drabedex.types.MashUp;

import java.util.List;

public class MashupUtils {
	public static boolean isEmpty(Group<MashUp> mashups) {
		if (mashups == null || mashups.isEmpty())
			return true;
		return false;
	}
	
	/**
	 * Linear scan that returns the first entry whose site equals the code. It returns null when
	 * the group is null or nothing matches; if a code repeats, later entries are never returned.
	 */
	public static MashUp getMashup(Group<MashUp> mashups, String site) {
		if (mashups != null) {
			for (MashUp m : mashups) {
				if (m.site.equals(site)) {
					return m;
				}
			}
		}
		
		return null;
	}
	
	public static MashUp getTwitter(Group<MashUp> mashups) {
		return getMashup(mashups, "T");
	}
	
	public static MashUp getFacebook(Group<MashUp> mashups) {
		return getMashup(mashups, "F");
	}
	
	/**
	 * Uses the same "F" code as getFacebook, so the two always agree; isTwitter and getTwitter
	 * likewise share "T".
	 */
	public static boolean isFacebook(Group<MashUp> mashups) {
		return getMashup(mashups, "F") != null;
	}
	
	public static boolean isTwitter(Group<MashUp> mashups) {
		return getMashup(mashups, "T") != null;		
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list != null && list.size() > 0;
	}
	
	/**
	 * Builds a custom-scheme URI with empty url and msg values only to test resolution; the intent
	 * is never started.
	 */
	public static boolean isKaKaoAvailable(Context context) {
		String url = "";
		String msg = "";
		String appid = "com.drabedex";
		String appver = "1.0";
		
		String data =  "kakaolink://sendurl?url=" + url + "&msg=" + msg + "&appid=" + appid + "&appver=" + appver;
		Intent i = new Intent(Intent.ACTION_SEND, Uri.parse(data));
		return isIntentAvailable(context, i);
	}
}
