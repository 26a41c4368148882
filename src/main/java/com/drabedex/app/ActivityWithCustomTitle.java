/*
 * Base activity that forwards title-bar calls to a CustomTitleNew: its own title when top-level,
 * or its parent when embedded in a group. It carries the player-mode flag into each activity it
 * starts and keeps one reusable progress dialog. It also routes the refresh, post, now-playing and
 * main options-menu items to overridable methods, with refresh and post doing nothing here.
 */
package com.drabedex.app;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class ActivityWithCustomTitle extends Activity implements
		CustomTitleNew, Refreshable {

	private CustomTitleNew mCustomTitle;

	private ProgressDialog mProgressDialog;

	byte gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An embedded activity shares its parent's title, so the parent must implement
		// CustomTitleNew.
		if (isChild()) {
			mCustomTitle = (CustomTitleNew) getParent();
		} else {
			mCustomTitle = new BaseCustomTitleNew(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {

		// Both helpers walk the decor view before super.onDestroy runs.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		ViewUnbindHelper.unbindReferences(getWindow().getDecorView());

		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The badge count is read from Preferences on every resume, also when embedded, where it
		// goes to the parent's title.
		setBadgeCount(Preferences.getBadgeCount());
		if (!isChild()) {
			registerReciverAndService();
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// When this activity was itself started in player mode, the next one gets the flag too, so
		// player mode passes along the chain of started activities.
		if (AppUtil.isPlayerMode(this.getIntent())) {
			intent.putExtra("com.drabedex.MODE_PLAYER", true);
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (AppUtil.isPlayerMode(this.getIntent())) {
			intent.putExtra("com.drabedex.MODE_PLAYER", true);
		}
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish() {
		// An embedded activity closes its whole parent rather than only itself.
		if (isChild()) {
			getParent().finish();
		} else {
			super.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isChild()) {
			unregisterBadgeReciever();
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
	public void initNavCustomTitle() {
		if (!isChild()) {
			mCustomTitle.initNavCustomTitle();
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
	public int getTitleMode() {
		return mCustomTitle.getTitleMode();
	}

	public void showProgress(int title, int message) {
		// The dialog is built once and later calls reshow it, so title and message take effect
		// only on the first call.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, getString(title),
					getString(message));
		} else {
			mProgressDialog.show();
		}
	}

	public void hideProgress() {
		// When dismiss throws IllegalArgumentException the reference is dropped, so the next
		// showProgress builds a new dialog.
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			mProgressDialog = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; others fall to the default menu handling.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.refresh_menu:
			refresh();
			break;
		case R.id.post_menu:
			post();
			break;
		case R.id.nowplaying_menu:
			toPlayer();	
			break;
		case R.id.main_menu:
			toMain();	
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	public void toMain() {
		// Logged-in users go to MainActivity and others to WelcomeActivity; both paths use
		// CLEAR_TOP and the same slide animations.
		if (Preferences.isLoggedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	@Override
	public void refresh() {
		
	}
	
	public void post() {
		
	}
	
	public void toPlayer() {
		// The title bar mode is set to player before navigating.
		AppUtil.setTitleBarModePlayer(this);
		AppUtil.toPlayer(this);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public void setPlayerCover() {
	}

	@Override
	public void registerReciverAndService() {
		mCustomTitle.registerReciverAndService();
	}

	@Override
	public void unregisterBadgeReciever() {
		// Unregistering happens only in navigation title mode, while registration always forwards.
		if (AppUtil.isTitleBarNavigationMode(this)) {
			mCustomTitle.unregisterBadgeReciever();
		}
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
