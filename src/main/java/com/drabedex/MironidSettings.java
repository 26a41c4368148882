package com.drabedex;

import android.os.Build;

/**
 * What the device's Android version allows.
 */
public class MironidSettings {

	/** Audio effects (equalizer, bass boost) came with Android 2.3. */
	public static boolean versionSupportedforAudioEffect() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
