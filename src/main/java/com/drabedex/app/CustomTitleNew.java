/*
 * Contract for the title bar used by the activity classes, covering layout modes, text, images,
 * side buttons, a badge count, a title mode value and player controls. ActivityWithCustomTitle and
 * ActivityGroupWithCustomTitle implement it by forwarding to another implementation, which is
 * their parent when they are embedded.
 */
package com.drabedex.app;

import android.view.View;

public interface CustomTitleNew {

	public void resetCustomTitle();

	public void initNavCustomTitle();
	
	public void initPopupCustomTitle();
	
	public void initPlayerCustomTitle();
	
	public void setCustomTitleText(int resId);

	public void setCustomTitle(String title);

	public void setCustomTitle(String title1, String title2, String title3);

	public void setLeftImageButton(int resId, View.OnClickListener listener);

	public void setRightImageButton(int resId, View.OnClickListener listener);
	
	public void setCustomTitleImage(int resId);
	
	public void setNavBackButton();
	
	public void setLogoListener(View.OnClickListener l);
	
	public void setCustomTitleBackground(int resId);
	
	public void setBadgeCount(int count);
	
	public int getTitleMode();
	
	public void setPlayerCover();
	
	/**
	 * The activities call this on resume and unregisterBadgeReciever on pause, and only when they
	 * are not embedded.
	 */
	public void registerReciverAndService();
	
	public void playerPause();
	
	public void playerPlay();
	
	public boolean isPlaying();
	
	public void unregisterBadgeReciever();
}
