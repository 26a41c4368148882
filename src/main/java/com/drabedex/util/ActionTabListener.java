/*
 * Puts one fixed fragment into the R.id.realtabcontent container whenever its action-bar tab is
 * selected. Reselecting or leaving the tab does nothing, so the next tab's replace call is what
 * removes this fragment.
 */
package com.drabedex.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.drabedex.R;

public class ActionTabListener implements ActionBar.TabListener {
	private Fragment fragment;
	private Class fragmentClass;
	private int fragmentContainer;

	public ActionTabListener(Fragment fragment) {
		this.fragment = fragment;
	}
	
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.replace(R.id.realtabcontent, fragment);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
