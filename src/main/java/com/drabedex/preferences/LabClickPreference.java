/*
 * Preference row built from the list_item_preference_lab layout, with the title in text1 and the
 * summary in text2.
 */
package com.drabedex.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.R;

public class LabClickPreference extends ClickPreference {

	public LabClickPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the parent passed in is ignored.
		View v = li.inflate(R.layout.list_item_preference_lab, null);

		TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
		tv1.setText(getTitle());
		TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
		// The summary is set as is, so a null summary leaves text2 showing no text rather than
		// hiding it.
		tv2.setText(getSummary());

		return v;
	}

}
