/*
 * Decides whether a Refreshable needs reloading, using the time stamped by refreshed() and a flag
 * set by setForcedRefreshable().
 */
package com.drabedex.app;

import java.util.Date;

public class Refresher {

	private Refreshable mRefreshable;
	private long mDateRefreshed;
	private boolean mForcedRefreshable;

	public Refresher(Refreshable refreshable) {
		mRefreshable = refreshable;
		mForcedRefreshable = false;
	}

	public void refreshed() {
		mDateRefreshed = new Date().getTime();
	}

	/**
	 * False while the flag is off; otherwise true when empty or stale, including when refreshed()
	 * was never called, since the timestamp starts at 0.
	 */
	public boolean refreshRequired() {
		// or refreshed period ago or longer (5 min)
		return mForcedRefreshable
				&& (mRefreshable.isEmpty() || (new Date().getTime() - mDateRefreshed) > (5 * 60 * 1000));
	}

	public void setForcedRefreshable(boolean refreshable) {
		mForcedRefreshable = refreshable;
	}

}
