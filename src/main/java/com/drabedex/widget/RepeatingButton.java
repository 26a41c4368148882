/*
 * A long press starts the repeats. mRepeater calls the listener, then reposts itself after the
 * interval while the button stays pressed. Lifting the finger, a cancel, or releasing the centre
 * or Enter key removes the pending repeat and sends the final -1 call. mStartTime is 0 when no
 * long press is running, so a short press sends nothing.
 */
package com.drabedex.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * A button that, while held down, tells its listener again and again how long it has been held
 * (repcnt 0, 1, 2, ...), and once more with repcnt -1 when it is let go.
 */
public class RepeatingButton extends ImageButton {

	public interface RepeatListener {
		void onRepeat(android.view.View v, long howlong, int repcnt);
	}

	private long mStartTime;
	private int mRepeatCount;
	private RepeatListener mListener;
	private long mInterval = 500;
	private final Handler mHandler = new Handler();

	private final Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			doRepeat(false);
			if (isPressed()) {
				// Repeats stop on their own once the button is no longer pressed.
				mHandler.postDelayed(this, mInterval);
			}
		}
	};

	public RepeatingButton(Context context) {
		this(context, null);
	}

	public RepeatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setLongClickable(true);
	}

	/** The listener is told every interval milliseconds while the button is held. */
	public void setRepeatListener(RepeatListener listener, long interval) {
		mListener = listener;
		mInterval = interval;
	}

	@Override
	public boolean performLongClick() {
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		mHandler.post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mHandler.removeCallbacks(mRepeater);
			// The final call is sent only if a long press started the repeats.
			if (mStartTime != 0) {
				doRepeat(true);
				mStartTime = 0;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// The key press is passed to the base class but always reported as handled.
			super.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			mHandler.removeCallbacks(mRepeater);
			if (mStartTime != 0) {
				doRepeat(true);
				mStartTime = 0;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private void doRepeat(boolean last) {
		long now = SystemClock.elapsedRealtime();
		if (mListener != null) {
			// howlong counts from the long press, not from the touch. With interval 500, repcnt 0,
			// 1 and 2 arrive at about 0, 500 and 1000 ms, then -1 arrives at release.
			mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
		}
	}
}
