/*
 * Keeps a Spinner showing its prompt, and reporting position -1, until an item is chosen.
 * setSelection records in mChosen whether a real position was given, and getSelectedItemPosition
 * hides the position until then. setAdapter wraps the adapter so that the closed spinner's text is
 * replaced by the prompt.
 */
package com.drabedex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that starts with nothing chosen: until the user picks an item it shows its prompt and
 * getSelectedItemPosition() is -1.
 */
public class NoDefaultSpinner extends Spinner {

	private boolean mChosen;

	public NoDefaultSpinner(Context context) {
		super(context);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		// A negative position such as -1 clears the choice, while the underlying Spinner is set to
		// item 0.
		mChosen = position >= 0;
		super.setSelection(Math.max(position, 0));
	}

	@Override
	public int getSelectedItemPosition() {
		return mChosen ? super.getSelectedItemPosition() : -1;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
	}

	/** Shows the prompt in the closed spinner until an item is chosen. */
	private class PromptAdapter extends android.widget.BaseAdapter {
		private final SpinnerAdapter mAdapter;

		PromptAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mAdapter.getView(position, null, parent);
			// Only a TextView row can show the prompt. Any other row view is left as the wrapped
			// adapter made it.
			if (!mChosen && view instanceof TextView) {
				((TextView) view).setText(getPrompt());
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getDropDownView(position, convertView, parent);
		}
	}
}
