package com.drabedex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.R;

/**
 * A view that refreshes when it is pulled down from its top: a header above the refreshable view
 * grows with the pull, and a pull past the threshold calls the listener when it is let go.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Called when the user asks for a refresh by pulling. */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final float FRICTION = 2.0f;

	protected T mRefreshableView;
	private final TextView mHeader;
	private final int mThreshold;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mInitialY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mThreshold));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so that a pull down is a pull to refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Hides the header once the refresh has finished. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mBeingDragged && event.getY() - mInitialY > 0 && isReadyForPull()) {
					mBeingDragged = true;
				}
				break;
			default:
				break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Nothing below took the touch: keep it while a pull can start.
			mInitialY = event.getY();
			return isReadyForPull();
		}
		if (!mBeingDragged) {
			if (event.getAction() != MotionEvent.ACTION_MOVE || event.getY() <= mInitialY || !isReadyForPull()) {
				return false;
			}
			mBeingDragged = true;
		}
		int pulled = (int) ((event.getY() - mInitialY) / FRICTION);
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				showHeader(Math.max(pulled, 0), pulled >= mThreshold ? R.string.release_to_refresh : R.string.pull_to_refresh);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				if (pulled >= mThreshold && event.getAction() == MotionEvent.ACTION_UP) {
					mRefreshing = true;
					showHeader(mThreshold, R.string.refreshing);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					mHeader.setVisibility(View.GONE);
				}
				return true;
			default:
				return true;
		}
	}

	private void showHeader(int height, int textId) {
		mHeader.setText(textId);
		mHeader.getLayoutParams().height = height;
		mHeader.setVisibility(View.VISIBLE);
		mHeader.requestLayout();
	}
}
