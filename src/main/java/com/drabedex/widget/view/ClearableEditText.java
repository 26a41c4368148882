/*
 * Adds a clear icon to an EditText: a text watcher re-evaluates the icon on each change, showing
 * it in the right compound-drawable slot only while there is text, and onTouchEvent empties the
 * field when a touch ends over that icon. Until setClearDrawable supplies the icon, mClear is null
 * and the right slot is left empty.
 */
package com.drabedex.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right while it holds text; a tap on the icon clears it.
 */
public class ClearableEditText extends EditText {

	private Drawable mClear;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showClear();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setClearDrawable(int resId) {
		mClear = getResources().getDrawable(resId);
		// setCompoundDrawables uses the bounds already set on a drawable, so they are set here to
		// its intrinsic size.
		mClear.setBounds(0, 0, mClear.getIntrinsicWidth(), mClear.getIntrinsicHeight());
		showClear();
	}

	private void showClear() {
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables are kept, and only the right one is swapped.
		setCompoundDrawables(d[0], d[1], getText().length() > 0 ? mClear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch counts as a tap on the icon when it lifts within the icon's width to the left of
		// the right padding while the icon is shown. Example: with a width of 400, a right padding
		// of 16 and an icon 48 wide, any x above 336 clears the field.
		if (mClear != null && getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() > getWidth() - getPaddingRight() - mClear.getIntrinsicWidth()) {
			// Emptying the text fires the watcher, which then hides the icon.
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
