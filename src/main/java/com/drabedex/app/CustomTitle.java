/*
 * Contract for a custom title bar with two layout setups and controls for text, buttons, progress
 * and a badge. BaseCustomTitle implements it against one activity's window, where a buttonIcon of
 * -1 hides the matching button.
 */
package com.drabedex.app;

import android.content.Intent;
import android.view.View;

public interface CustomTitle {

	public void initCustomTitle();

	public void initNavCustomTitle();
	
	public void resetCustomTitle();

	public void setCustomTitle(int title);

	public void setCustomTitle(String title);

	public void setCustomTitle(String title1, String title2, String title3);

	public void setButton1(int buttonIcon, View.OnClickListener listener);

	public void setImageButton1(int buttonIcon, View.OnClickListener listener);

	public void showProgress();

	public void hideProgress();
	
	public void onActivityResult2(int requestCode, int resultCode, Intent data);

	public void disableLogoListener();
	
	public void setBadgeCount(int count);

}
