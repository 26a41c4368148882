/*
 * Returns true only when the secure setting that lists allowed location providers is set and
 * contains both "network" and "gps" as substrings.
 */
package com.drabedex.location;

import android.content.ContentResolver;
import android.provider.Settings;

public class LocationUtils {

	public static boolean isGPSEnabled(ContentResolver contentResolver) {
		String provider = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return (provider != null 
				&& provider.contains("network")
				&& provider.contains("gps"));       
	}
}
