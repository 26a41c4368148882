package com.drabedex.util;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A sideways swipe over a row of the list asks the handler (what 2, arg1 the row's position) to
 * offer that row's delete button.
 */
public class ListItemGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private final ListView mList;
	private final Handler mHandler;

	public ListItemGestureListener(ListView list, Handler handler) {
		mList = list;
		mHandler = handler;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = Math.abs(e2.getX() - e1.getX());
		if (dx < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY
				|| dx < Math.abs(e2.getY() - e1.getY())) {
			return false;
		}
		int position = mList.pointToPosition((int) e1.getX(), (int) e1.getY());
		if (position == ListView.INVALID_POSITION) {
			return false;
		}
		mHandler.sendMessage(Message.obtain(mHandler, 2, position, 0));
		return true;
	}
}
