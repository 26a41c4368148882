/*
 * An edit text that sends Back to the hosting Activity's onBackPressed before the soft keyboard
 * can take the key for itself.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CommentEditTextView extends EditText 
{
	public CommentEditTextView(Context context)
	{
		super(context);
	}

	public CommentEditTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) 
	{
	    // Only the key-down half is redirected. The context must be an Activity, or the cast
	    // throws ClassCastException.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	       (keyCode == KeyEvent.KEYCODE_BACK))
	    {
	    	((Activity) getContext()).onBackPressed();
            return true;  //Capture the event and don't propagate it
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
