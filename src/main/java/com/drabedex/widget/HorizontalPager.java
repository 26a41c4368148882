/*
 * Lays its children out in a row, each as wide as the pager, and scrolls its own content to show
 * one at a time. A touch is intercepted once a horizontal move passes the touch slop, and the drag
 * then scrolls between the first and last screen. On release, snapTo picks a screen by fling
 * velocity or by the nearest half, and the Scroller animates there, driven by computeScroll.
 * mCurrentScreen records the screen that is shown.
 */
package com.drabedex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Screens side by side, each as wide as the pager, that the user swipes between. The listener is
 * told of each screen switched to.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnScreenSwitchListener mListener;
	private int mCurrentScreen;
	private float mLastX;
	private float mDownX;
	private boolean mDragging;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setCurrentScreen(int screen, boolean animate) {
		snapTo(Math.max(0, Math.min(screen, getChildCount() - 1)), animate);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, heightMeasureSpec);
		}
		// Scrolls back to the current screen, so a change of width keeps the same screen in view.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
				left += child.getMeasuredWidth();
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// mLastX is set here because the DOWN goes to the child, so onTouchEvent may first
				// see the gesture at a MOVE.
				mDownX = mLastX = event.getX();
				// A touch during a running animation is taken at once.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				break;
			default:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastX = event.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (mLastX - event.getX());
				mLastX = event.getX();
				// Clamps the scroll to the first and last screen. With 3 screens 480 wide, scrollX
				// stays between 0 and 960.
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int target;
				// Velocity is in pixels per second. A positive value means the finger moved right,
				// which goes back one screen.
				if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
					target = mCurrentScreen - 1;
				} else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					target = mCurrentScreen + 1;
				} else {
					// Without a fling, rounds to the nearest screen. On a pager 480 wide, scrollX
					// 700 gives (700 + 240) / 480 = 1.
					target = getWidth() == 0 ? mCurrentScreen : (getScrollX() + getWidth() / 2) / getWidth();
				}
				snapTo(Math.max(0, Math.min(target, getChildCount() - 1)), true);
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDragging = false;
				return true;
			default:
				return true;
		}
	}

	private void snapTo(int screen, boolean animate) {
		boolean switched = screen != mCurrentScreen;
		mCurrentScreen = screen;
		int dx = screen * getWidth() - getScrollX();
		if (animate) {
			// Duration is the distance plus 100 ms, capped at 500 ms. A 200 px move takes 300 ms,
			// and a full 480 px screen takes 500 ms.
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 500));
			invalidate();
		} else {
			mScroller.forceFinished(true);
			scrollTo(screen * getWidth(), 0);
		}
		// The listener hears of a change when the snap starts, before the animation ends. It is
		// not told at all when the pager snaps back to the same screen.
		if (switched && mListener != null) {
			mListener.onScreenSwitched(screen);
		}
	}
}
