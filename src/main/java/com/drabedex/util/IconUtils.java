package com.drabedex.util;

/**
 * Whether the app asks for high-density icons, chosen once from the screen's density.
 */
public class IconUtils {

	private static IconUtils sInstance;

	private boolean mRequestHighDensityIcons = false;

	public static synchronized IconUtils get() {
		if (sInstance == null) {
			sInstance = new IconUtils();
		}
		return sInstance;
	}

	public void setRequestHighDensityIcons(boolean requestHighDensityIcons) {
		mRequestHighDensityIcons = requestHighDensityIcons;
	}
}
