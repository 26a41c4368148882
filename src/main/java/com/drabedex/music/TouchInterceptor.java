/*
 * A ListView that lets the user reorder and remove rows. onInterceptTouchEvent claims a gesture
 * that starts on a row's handle and stores that row in mDragPos. onTouchEvent then swallows the
 * rest of the gesture and, on release, reports the start and end rows to the drop listener.
 * Sideways flings go through a GestureDetector and become remove calls, but not while a drag is
 * under way.
 */
package com.drabedex.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.drabedex.R;

/**
 * The queue's list: a row dragged by its handle (the view R.id.icon) is dropped where it is let
 * go, and a row flung sideways is removed. The remove listener is given the row's position plus
 * one.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	/**
	 * The row being dragged, or INVALID_POSITION when no drag is in progress; set on the handle's
	 * touch down and reset when the gesture ends.
	 */
	private int mDragPos = INVALID_POSITION;
	private final GestureDetector mFlingDetector;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFlingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only with a remove listener set, outside a drag, across at least
				// a third of the width, and faster sideways than up or down; on a 900-pixel-wide
				// list the finger must travel 300 pixels.
				if (e1 == null || mRemoveListener == null || mDragPos != INVALID_POSITION
						|| Math.abs(e2.getX() - e1.getX()) < getWidth() / 3
						|| Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				// The row is taken from where the fling started, not from where it ended.
				int position = pointToPosition((int) e1.getX(), (int) e1.getY());
				if (position == INVALID_POSITION) {
					return false;
				}
				mRemoveListener.remove(position + 1);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Dragging needs a drop listener; without one the list handles touches as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// Child views are indexed from the first visible row, so position 12 with row 10
				// at the top is child 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row == null ? null : row.findViewById(R.id.icon);
				// Only the handle's horizontal span is checked, since the row already fixes the
				// vertical one.
				if (handle != null && ev.getX() >= handle.getLeft() && ev.getX() <= handle.getRight()) {
					mDragPos = position;
					// Returning true takes the gesture from the list, so later events come to
					// onTouchEvent and the list does not scroll.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mFlingDetector.onTouchEvent(ev)) {
			return true;
		}
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				// A release outside any row maps to the first row when above the list's top, and
				// to the last row anywhere else.
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			// A cancel ends the drag without moving anything, and a release on the starting row is
			// not reported.
			if (action == MotionEvent.ACTION_UP && to != mDragPos) {
				mDropListener.drop(mDragPos, to);
			}
			mDragPos = INVALID_POSITION;
		}
		// Every event of a drag is consumed, including the one that ends it.
		return true;
	}
}
