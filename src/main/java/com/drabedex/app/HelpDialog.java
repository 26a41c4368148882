/*
 * Shows a help image as a dialog. A tap on its background records in Preferences that the chosen
 * help page is switched off, then dismisses the dialog. Callers choose the page with
 * setFeedHelpImage or setLongclickHelpImage, which set the page number and pick a Korean, Japanese
 * or English image.
 */
package com.drabedex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabedex.R;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.AppUtil;

public class HelpDialog extends Dialog {
	
	/**
	 * Page number passed to Preferences.setHelpListToggle on a tap; it stays -1 unless an image
	 * setter runs.
	 */
	private int whichHelpPageToToggle = -1;
	
	RelativeLayout background;
	
	public HelpDialog(Context context) {
		super(context);
		setContentView(R.layout.help_dialog);
	}
	
	public HelpDialog(Context context, int layout) {
		super(context);
		setContentView(layout);
	}
	
	public HelpDialog(Context context, int layout, int theme) {
		super(context, theme);
		setContentView(layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // The layout must contain a RelativeLayout with id dialog_bg. The listener reads
	    // whichHelpPageToToggle when tapped, so a setter called after show() still decides the
	    // page.
	    background = (RelativeLayout) findViewById(R.id.dialog_bg);
	    background.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere hides this help page for good
				Preferences.setHelpListToggle(whichHelpPageToToggle, false);
				HelpDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Needs an ImageView with id dialog_remove. The content view is set in the constructor, so
	 * this can run before show(). Korean is checked before Japanese; any other locale gets
	 * English.
	 */
	public void setFeedHelpImage(Context context) {
		whichHelpPageToToggle = 2;
		if (AppUtil.isKor(context)) {
			
			final Drawable image = context.getResources().getDrawable(R.drawable.help_remove_kor);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
			
		}
		else if (AppUtil.isJap(context)) {
			final Drawable image = context.getResources().getDrawable(R.drawable.help_remove_jpn);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
		}
		else {
			final Drawable image = context.getResources().getDrawable(R.drawable.help_remove_eng);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
		}
	}
	
	public void setLongclickHelpImage(Context context) {
		// Same locale choice as setFeedHelpImage, but marks page 4 and shows the long-press image.
		whichHelpPageToToggle = 4;
		if (AppUtil.isKor(context)) {
			
			final Drawable image = context.getResources().getDrawable(R.drawable.help_longpress_kor);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
			
		}
		else if (AppUtil.isJap(context)) {
			final Drawable image = context.getResources().getDrawable(R.drawable.help_longpress_jpn);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
		}
		else {
			final Drawable image = context.getResources().getDrawable(R.drawable.help_longpress_eng);
			((ImageView) findViewById(R.id.dialog_remove)).setImageDrawable(image);
		}
	}


}
