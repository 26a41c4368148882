package com.drabedex.youtube;

/**
 * Static container class for holding a reference to your YouTube Developer Key.
 */
public class DeveloperKey {
	/**
	 * Compile-time constant, so callers inline it and must be recompiled after a change.
	 */
	public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
}
