/*
 * Hosts a stack of embedded child activities inside one window and forwards title-bar calls to a
 * shared CustomTitleNew. startChildActivity pushes a record and shows that child's decor view.
 * finish, startBottomActivity and the tab observer pop records, destroying each child through the
 * LocalActivityManager before showing a remaining or restarted child. When this group is nested in
 * another activity, the title object is the parent itself, so title setup is skipped here and left
 * to the top-level window. mHistory and the manager's children must stay in step, because each
 * child is reached by the id it was started with.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drabedex.music.BrowserActivity;
import com.drabedex.util.AppUtil;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Stack;

public class ActivityGroupWithCustomTitle extends ActivityGroup implements CustomTitleNew {

	/**
	 * Intent extra holding an action string; onCreate starts a child for that action as the first
	 * stack entry.
	 */
	public static final String EXTRA_ACTIVITY = "drabedex.ACTIVITY";
	public static final int ARTIST_BROWSER_ACTIVITY = 1;
	
	/**
	 * Records in start order; the top record is the child whose view is shown.
	 */
	private Stack<LocalActivityRecord> mHistory;
	private CustomTitleNew mCustomTitle;
	private Observer mTabObserver = new TabObserver();
	/**
	 * Source of child ids: each start draws a new random int and uses it as a string id.
	 */
	Random random = new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHistory = new Stack<LocalActivityRecord>();
		// A nested group shares its parent's title, so the parent must implement CustomTitleNew or
		// the cast fails.
		if (isChild()) {
			mCustomTitle = (CustomTitleNew) getParent();
		} else {
			mCustomTitle = new BaseCustomTitleNew(this);
		}

		if (AppUtil.isTitleBarPopupMode(this)) {
			this.initPopupCustomTitle();
		}
		
		// Subscribes to the browser's observable so that a notification collapses this stack to
		// its first child; onDestroy removes the subscription.
		if (getParent() instanceof BrowserActivity) {
			BrowserActivity parent = (BrowserActivity) getParent();
			parent.getObservable().addObserver(mTabObserver);
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				String activity = b.getString(EXTRA_ACTIVITY);
				if (activity != null) {
					Intent new_intent = new Intent(activity);
					startChildActivity(new_intent);
				}
			}
		}	
	}

	private static class LocalActivityRecord {
		final String id;
		Intent intent;

		LocalActivityRecord(String _id, Intent _intent) {
			id = _id;
			intent = _intent;
		}
	}
	
	/**
	 * Reacts to any notification, ignoring the data, by popping back to the bottom child.
	 */
	private final class TabObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			popEveryActivityButFirst();
		}
		
	}
	
	/** Starts the given intent as a new child activity on top of the history stack **/
	public void startChildActivity(Intent intent) {
		LocalActivityRecord r = new LocalActivityRecord(Integer.toString(random.nextInt()), intent);
		mHistory.push(r);
		// The child's decor view replaces this group's content, so only the top child is visible.
		setContentView(getLocalActivityManager().startActivity(r.id, intent).getDecorView());
	}
	
	/** Clears the history and restarts the activity that was at the bottom of the stack **/
	public void startBottomActivity() {
		// On an empty stack nothing happens. Otherwise every record is destroyed, and the bottom
		// record's intent is started again under a fresh id. With a single record, that record
		// itself is restarted. For example, with stack A,B,C, the children C, B and A are
		// destroyed, then A's intent is pushed anew.
		if (!mHistory.isEmpty()) {
			LocalActivityRecord r = mHistory.pop();
			getLocalActivityManager().destroyActivity(r.id, true);
			LocalActivityRecord tempRecord = null;
			while (mHistory.size() > 0) {
				tempRecord = mHistory.pop();
				getLocalActivityManager().destroyActivity(tempRecord.id, true);
			}
			if (tempRecord != null) {
				r = tempRecord;
			}
			startChildActivity(r.intent);
		} 
	}
	
	@Override
	public void finish() {

		// With one or no child left, closing means closing the whole group, or the outer parent
		// when nested.
		if (mHistory.size() <= 1) {

			if (isChild()) {
				getParent().finish();
			} else {
				super.finish();
			}

		} else {

			// Destroy current activity
			LocalActivityRecord r = mHistory.peek();
			getLocalActivityManager().destroyActivity(r.id, true);
			mHistory.pop();

			// Start previous one
			r = mHistory.peek();
			// The previous child is restarted under its existing id and intent, and its view
			// becomes the content again.
			setContentView(getLocalActivityManager().startActivity(r.id, r.intent).getDecorView());
		}
	}
	
	/**
	 * Closes this group directly, bypassing the child-stack handling in finish.
	 */
	public void finishPopUp() {
		super.finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only the top-level window owns the title, so only it registers and unregisters the badge
		// receiver.
		if (!isChild()) {
			unregisterBadgeReciever();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!isChild()) {
			registerReciverAndService();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (getParent() instanceof BrowserActivity) {
			((BrowserActivity) getParent()).getObservable().deleteObserver(mTabObserver);
		}
		super.onDestroy();
	}
	
	/**
	 * Destroys children from the top until one remains, then shows that one. For example, stack
	 * A,B,C leaves A, which is started again under its original id.
	 */
	private void popEveryActivityButFirst() {
		int size = mHistory.size();
		while (size > 1) {
			LocalActivityRecord r = mHistory.peek();
			getLocalActivityManager().destroyActivity(r.id, true);
			mHistory.pop();
			size--;
		}
		
		LocalActivityRecord r = mHistory.peek();
		setContentView(getLocalActivityManager().startActivity(r.id, r.intent).getDecorView());
	}
	
	@Override
	public void initNavCustomTitle() {
		// Nested groups skip this because the parent sets up the shared title.
		if (!isChild()) {
			mCustomTitle.initNavCustomTitle();
		}	
	}

	@Override
	public void initPopupCustomTitle() {
		if (!isChild()) {
			mCustomTitle.initPopupCustomTitle();
		}		
	}

	@Override
	public void initPlayerCustomTitle() {
		if (!isChild()) {
			mCustomTitle.initPlayerCustomTitle();
		}	
	}
	
	@Override
	public void resetCustomTitle() {
		mCustomTitle.resetCustomTitle();
	}

	@Override
	public void setCustomTitleText(int title) {
		mCustomTitle.setCustomTitleText(title);
	}

	@Override
	public void setCustomTitle(String title) {
		mCustomTitle.setCustomTitle(title);
	}

	@Override
	public void setCustomTitle(String title1, String title2, String title3) {
		mCustomTitle.setCustomTitle(title1, title2, title3);
	}

	@Override
	public void setCustomTitleImage(int image) {
		mCustomTitle.setCustomTitleImage(image);
	}

	@Override
	public void setLeftImageButton(int drawable, View.OnClickListener listener) {
		mCustomTitle.setLeftImageButton(drawable, listener);
	}

	@Override
	public void setRightImageButton(int drawable, View.OnClickListener listener) {
		mCustomTitle.setRightImageButton(drawable, listener);
	}

	@Override
	public void setNavBackButton() {
		mCustomTitle.setNavBackButton();
	}
	
	@Override
	public void setLogoListener(View.OnClickListener l) {
		mCustomTitle.setLogoListener(l);
	}
	
	@Override
	public void setCustomTitleBackground(int drawable) {
		mCustomTitle.setCustomTitleBackground(drawable);
	}
	
	@Override
	public void setBadgeCount(int count) {
		mCustomTitle.setBadgeCount(count);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive at the group, so they are handed to the current child when it is a
		// LoadableListActivity; other children receive nothing here.
		if (this.getLocalActivityManager().getCurrentActivity() instanceof LoadableListActivity) {
			LoadableListActivity nowPlayingListActivity = (LoadableListActivity) this
					.getLocalActivityManager().getCurrentActivity();
			nowPlayingListActivity.handleActivityResult(requestCode, resultCode, data);			
		}
	}
	
	@Override
	public int getTitleMode() {
		return mCustomTitle.getTitleMode();
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		// Passes this group as the child, so a request from deep inside reaches the outermost
		// activity, which then starts it.
		if (getParent() != null) {
			getParent().startActivityFromChild(this, intent, requestCode);			
		} else {
			super.startActivityFromChild(child, intent, requestCode);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Search goes to the parent when one exists.
		return getParent() != null ? getParent().onSearchRequested() : super.onSearchRequested();
	}

	/**
	 * Empty here; the player cover is not forwarded.
	 */
	@Override
	public void setPlayerCover() {
	}

	@Override
	public void unregisterBadgeReciever() {
		// Unregistering happens only in navigation title mode, while registerReciverAndService
		// always forwards.
		if (AppUtil.isTitleBarNavigationMode(this)) {
			mCustomTitle.unregisterBadgeReciever();
		}
	}

	@Override
	public void registerReciverAndService() {
		mCustomTitle.registerReciverAndService();
	}	
	
	@Override
	public void playerPause() {
		mCustomTitle.playerPause();
	}

	@Override
	public void playerPlay() {
		mCustomTitle.playerPlay();
	}
	
	@Override
	public boolean isPlaying() {
		return mCustomTitle.isPlaying();
	}
}
