/*
 * Preference row that shows its title plus a badge view holding the summary, and hides the badge
 * entirely when the summary is null or empty.
 */
package com.drabedex.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.R;

public class BadgeAddedClickPreference extends ClickPreference {
	
	/**
	 * Kept after onCreateView so the badge view of the last inflated row stays reachable.
	 */
	private TextView mBadgeTextView;

	public BadgeAddedClickPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected View onCreateView(ViewGroup parent) { 
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the parent argument is unused and the layout's root params
        // are not applied against it.
        View v = li.inflate(R.layout.list_item_preference, null);
        
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText(getTitle());
        
        mBadgeTextView = (TextView) v.findViewById(R.id.badge);
        CharSequence s = getSummary();
        mBadgeTextView.setText(s);
        // The view is GONE rather than INVISIBLE, so an empty badge takes no space; a summary of
        // "" hides it, "3" shows it.
        mBadgeTextView.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
        
        return v;
    }

}
