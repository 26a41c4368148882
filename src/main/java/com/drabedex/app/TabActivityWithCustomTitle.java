/*
 * Tab host activity that forwards every custom-title call to a delegate: the parent activity when
 * embedded as a child, else its own BaseCustomTitleNew. Only the top-level instance registers
 * badge receivers in onResume and unregisters them in onPause. A child routes finish() and
 * activity launches from its children up to its parent. Intents started here gain the player-mode
 * extra when this activity's own intent carries player mode. onCreate must run before any title
 * method, because the delegate is null until then.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.drabedex.R;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.AppUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.ViewUnbindHelper;

public class TabActivityWithCustomTitle extends TabActivity implements
		CustomTitleNew {

	/**
	 * Delegate for all title calls; for a child it is shared with the parent.
	 */
	private CustomTitleNew mCustomTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent must implement CustomTitleNew or this cast throws ClassCastException.
		if (isChild())
			mCustomTitle = (CustomTitleNew) getParent();
		else
			mCustomTitle = new BaseCustomTitleNew(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs even in a child, so the stored badge count is pushed to the parent's title on each
		// resume.
		setBadgeCount(Preferences.getBadgeCount());
		// Children skip this because their delegate is the parent, which registers for itself.
		if (!isChild())
			registerReciverAndService();
	}
	@Override 
	protected void onDestroy() { 
	    // The view tree is recycled and unbound before super.onDestroy so its drawables and
	    // listeners are released with the window.
	    RecycleUtils.recursiveRecycle(getWindow().getDecorView()); 
	    ViewUnbindHelper.unbindReferences(getWindow().getDecorView());
	    System.gc(); 
	    super.onDestroy(); 
	}
	@Override
	public void startActivity(Intent intent) {
		// Carries player mode forward so the launched screen keeps the same title mode.
		if (AppUtil.isPlayerMode(getIntent()))
			intent.putExtra("com.drabedex.MODE_PLAYER", true);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (AppUtil.isPlayerMode(getIntent()))
			intent.putExtra("com.drabedex.MODE_PLAYER", true);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		// Finishing a tab closes the whole host, not just the tab.
		if (isChild())
			getParent().finish();
		else
			super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The delegate is asked to unregister only in title-bar navigation mode, as reported by
		// AppUtil.
		if (!isChild())
			unregisterBadgeReciever();
	}

	public void initPopupCustomTitle() {
		// These init methods are no-ops in a child, leaving the parent's title bar as it is.
		if (!isChild())
			mCustomTitle.initPopupCustomTitle();
	
	}

	public void initPlayerCustomTitle() {
		if (!isChild())
			mCustomTitle.initPlayerCustomTitle();
	}

	public void initNavCustomTitle() {
		if (!isChild())
			mCustomTitle.initNavCustomTitle();

	}

	public void resetCustomTitle() {
		// Unlike the init methods, these setters act even from a child, changing the parent's
		// title bar.
		mCustomTitle.resetCustomTitle();
	}

	public void setCustomTitleText(int titleId) {
		mCustomTitle.setCustomTitleText(titleId);
	}

	public void setCustomTitle(String name) {
		mCustomTitle.setCustomTitle(name);
	}

	public void setCustomTitle(String artistName, String albumName,
			String songName) {
		mCustomTitle.setCustomTitle(artistName, albumName, songName);
	}

	public void setCustomTitleImage(int resId) {
		mCustomTitle.setCustomTitleImage(resId);
	}

	public void setLeftImageButton(int imgId, View.OnClickListener clicker) {
		mCustomTitle.setLeftImageButton(imgId, clicker);
	}

	public void setRightImageButton(int drawableId, View.OnClickListener clicker) {
		mCustomTitle.setRightImageButton(drawableId, clicker);
	}

	public void setNavBackButton() {
		mCustomTitle.setNavBackButton();
	}

	public void setPlayerCover() {
	}

	public void setLogoListener(View.OnClickListener clicker) {
		mCustomTitle.setLogoListener(clicker);
	}

	public void setCustomTitleBackground(int drawableId) {
		mCustomTitle.setCustomTitleBackground(drawableId);
	}

	public void setBadgeCount(int count) {
		mCustomTitle.setBadgeCount(count);

	}

	public int getTitleMode() {
		return mCustomTitle.getTitleMode();
	}

	public void unregisterBadgeReciever() {
		if (AppUtil.isTitleBarNavigationMode(this))
			mCustomTitle.unregisterBadgeReciever();
	}

	public void registerReciverAndService() {
		mCustomTitle.registerReciverAndService();
	}

	public void playerPause() {
		mCustomTitle.playerPause();
	}

	public void playerPlay() {
		mCustomTitle.playerPlay();
	}

	public boolean isPlaying() {
		return mCustomTitle.isPlaying();
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		// When nested, this activity passes itself rather than the original child, so each parent
		// sees its direct child as the requester.
		if (getParent() != null)
			getParent().startActivityFromChild(this, intent, requestCode);
		else
			super.startActivityFromChild(child, intent, requestCode);
	}

	public void toMain() {
		// Goes to MainActivity when logged in, else WelcomeActivity. CLEAR_TOP pops activities
		// above an existing instance, and the overridden startActivity adds the player-mode extra.
		if (Preferences.isLoggedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	public void addshortcut() {
	}

	public void delshortcut() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shortcut items count as handled; any other item is passed to super.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.shortcut_del:
			delshortcut();
			break;
		case R.id.add_shortcut:
			addshortcut();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
