/*
 * Base list activity that hands most title-bar calls to a CustomTitleNew. When the activity runs
 * as a child, that object is its parent activity; otherwise it is a new BaseCustomTitleNew. It
 * also carries player mode into every activity it starts, and it manages the badge receiver only
 * at top level. On resume it refreshes when its Refresher asks for it. Options menu items are sent
 * to hook methods that are empty here, and subclasses override them to add behaviour.
 */
package com.drabedex.app;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.drabedex.R;
import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.preferences.Preferences;
import com.drabedex.util.AppUtil;
import com.drabedex.util.RecycleUtils;
import com.drabedex.util.ViewUnbindHelper;
import com.drabedex.widget.adapter.ObservableAdapter;

public class ListActivityWithCustomTitle extends ListActivity implements CustomTitleNew, Refreshable {
	
	/**
	 * Assigned in onCreate; every delegating method below depends on it, so none may run before
	 * super.onCreate.
	 */
	private CustomTitleNew mCustomTitle;
	/**
	 * Built by the first showProgress and reused after that; later calls only show it again and
	 * ignore their title and message.
	 */
	private ProgressDialog mProgressDialog;
	
	byte gender;
	
	protected Refresher mRefresher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The parent must implement CustomTitleNew, or this cast throws ClassCastException.
		if (isChild())
			mCustomTitle = (CustomTitleNew) getParent();
		else
			mCustomTitle = new BaseCustomTitleNew(this);
		
		// Built with this Refreshable; onResume asks it whether refresh() must run.
		mRefresher = new Refresher(this);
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
    	RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    	ViewUnbindHelper.unbindReferences(getWindow().getDecorView());
    	
    	System.gc();
    	
    	super.onDestroy();
    }
	
	@Override
    protected void onResume() {
		super.onResume();
		
		setBadgeCount(Preferences.getBadgeCount());
		
		// As a child the title object is the parent itself, so receiver registration is left to
		// the parent.
		if (!isChild())
			registerReciverAndService();
		
		if (mRefresher.refreshRequired())
			refresh();
		
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Whenever this screen was started in player mode, the launched screen gets the same
		// extra, so the flag carries down a chain of screens; startActivityForResult does the
		// same.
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
	protected void onPause() {
		super.onPause();
		
		if (!isChild())
			unregisterBadgeReciever();
		
		// The adapter's observer is removed only when the activity is finishing, so a pause
		// followed by a resume keeps it registered.
		if (isFinishing()) {
			ListAdapter adapter = getListAdapter();
			
			if (adapter != null && adapter instanceof ObservableAdapter)
				((ObservableAdapter) adapter).removeObserver();
		}
		
	}
	
	@Override
	public void finish() {
		// As a child, finishing is passed to the hosting parent instead of this activity.
		if (isChild())
			getParent().finish();
		else
			super.finish();
	}
	
	@Override
	public void initPopupCustomTitle() {
		// Title modes are set up only at top level; as a child these calls do nothing.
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
	public void setCustomTitleText(int resId) {
		mCustomTitle.setCustomTitleText(resId);
	}
	
	@Override
	public void setCustomTitle(String titleString) {
		mCustomTitle.setCustomTitle(titleString);
	}
	
	@Override
	public void setCustomTitle(String titleString, final String songTitle, String artist) {
		mCustomTitle.setCustomTitle(titleString, songTitle, artist);
	}
	
	@Override
	public void setCustomTitleImage(int resId) {
		mCustomTitle.setCustomTitleImage(resId);
	}
	
	@Override
	public void setLeftImageButton(int resId, View.OnClickListener onClickListener) {
		mCustomTitle.setLeftImageButton(resId, onClickListener);
	}
	
	@Override
	public void setRightImageButton(int resId, View.OnClickListener onClickListener) {
		mCustomTitle.setRightImageButton(resId, onClickListener);
	}
	
	@Override
	public void setNavBackButton() {
		mCustomTitle.setNavBackButton();
	}
	
	@Override
	public void setLogoListener(View.OnClickListener onClickListener) {
		mCustomTitle.setLogoListener(onClickListener);
	}
	
	@Override
	public void setCustomTitleBackground(int resId) {
		mCustomTitle.setCustomTitleBackground(resId);
	}
	
	@Override
	public void setBadgeCount(int count) {
		mCustomTitle.setBadgeCount(count);
	}
	
	@Override
	public void setPlayerCover() {
	}
	
	@Override
	public int getTitleMode() {
		return mCustomTitle.getTitleMode();
	}
	
	public void addshortcut () {
		
	}
	
	public void delshortcut () { 
		
	};

	public void delete() {
		
	}

	public void like() {
		
	};

	public void unlike() {
		
	};
	
	/**
	 * title and message are string resource ids resolved with getString.
	 */
	public void showProgress(int title, int message) {
		if (mProgressDialog == null)
			mProgressDialog = ProgressDialog.show(this, getString(title), getString(message));
		else 
			mProgressDialog.show();
	}
	
	/**
	 * If dismiss throws IllegalArgumentException, the reference is dropped, so the next
	 * showProgress builds a new dialog.
	 */
	public void hideProgress() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException e) {
			mProgressDialog = null;
		}
	}
	
	public void toMain() {
		// Logged-in users go to MainActivity and others to WelcomeActivity; both use CLEAR_TOP and
		// the same slide animation.
		if (Preferences.isLoggedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
		}
		else {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);			
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched items report handled even when their hook is empty; only unmatched ids reach the
		// platform handler.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh_menu:
				refresh();
				handled = true;
				break;
			case R.id.post_menu:
				post();
				handled = true;
				break;
			case R.id.nowplaying_menu:
				toPlayer();
				handled = true;
				break;
			case R.id.main_menu:
				toMain();
				handled = true;
				break;
			case R.id.delete_menu:
				delete();
				handled = true;
				break;
			case R.id.like_menu:
				like();
				handled = true;
				break;			
			case R.id.unlike_menu:
				unlike();
				handled = true;
				break;
			case R.id.shortcut_del:
				delshortcut();
				handled = true;
				break;
			case R.id.add_shortcut:
				addshortcut();
				handled = true;
				break;
			
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	};
	
	@Override
	public void refresh() {
		
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	public void post() {
		
	}
	
	public void toPlayer() {
		// The title bar switches to player mode before the player opens.
		AppUtil.setTitleBarModePlayer(this);
		AppUtil.toPlayer(this);
    }
	
	@Override
	public boolean onSearchRequested() {
		// When hosted by another activity, the search request is handed to the parent and its
		// result returned.
		if (getParent() != null) {
			return getParent().onSearchRequested();
		}
		
		return super.onSearchRequested();
	}
	
	@Override
	public void unregisterBadgeReciever() {
		// Unregistration happens only while the title bar is in navigation mode.
		if (AppUtil.isTitleBarNavigationMode(this))
			mCustomTitle.unregisterBadgeReciever();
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
