package com.drabedex.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference row that does nothing but take clicks; subclasses draw its view.
 */
public class ClickPreference extends Preference {

	public ClickPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
