/*
 * Footer row for a list: it first shows a "click to load" text, and setloading switches it to a
 * loading text with a visible progress bar. No method here puts it back to the first state. The
 * context must be an Activity, because the inflater is taken by casting it.
 */
package com.drabedex.widget.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabedex.R;

public class LoadMoreView extends LinearLayout {

	private TextView mMoreTextView;
    private ProgressBar mMoreProgress;
    
	public LoadMoreView(Context context) {
		super(context);
		
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		inflater.inflate(R.layout.more_layout, this);
		
		mMoreTextView = (TextView)findViewById(R.id.refresh_comment);
		mMoreProgress = (ProgressBar)findViewById(R.id.emptyProgress);
		mMoreTextView.setText(R.string.clicktoload);
	}

	/**
	 * The listener covers the whole row, so a tap anywhere on it triggers loading.
	 */
	public void setLoadmoreClickListener(OnClickListener l) {
		setOnClickListener(l);
	}
	
	public void setloading() {
		mMoreTextView.setText(R.string.loading2);
		mMoreProgress.setVisibility(View.VISIBLE);
	}
};
