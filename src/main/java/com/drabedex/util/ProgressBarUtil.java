/*
 * Keeps the activity's indeterminate progress spinner visible while any task id passed to start
 * has not yet been passed to stop.
 */
package com.drabedex.util;

import android.app.Activity;
import android.view.Window;

import java.util.HashSet;

public class ProgressBarUtil {
	private Activity mActivity;
	private HashSet<Object> mProgressBarTasks = new HashSet<Object>();
	
	public ProgressBarUtil(Activity activity) {
		mActivity = activity;
		// Window features must be requested before the activity's content is set, so build this
		// before setContentView.
		mActivity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	public void start(String taskId) {
		// Ids are kept in a set, so starting the same id twice needs only one stop.
		mProgressBarTasks.add(taskId);
		mActivity.setProgressBarIndeterminateVisibility(true);
	}
	
	public void stop(String taskId) {
		mProgressBarTasks.remove(taskId);
		if(mProgressBarTasks.isEmpty()) {
			mActivity.setProgressBarIndeterminateVisibility(false);
		}
	}
}
