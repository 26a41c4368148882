package com.drabedex.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Drops the listeners and callbacks of a view tree, so the views no longer hold the screen.
 */
public class ViewUnbindHelper {

	public static void unbindReferences(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view.hasOnClickListeners()) {
			view.setOnClickListener(null);
		}
		view.setOnTouchListener(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindReferences(group.getChildAt(i));
			}
			if (view instanceof AdapterView) {
				((AdapterView<?>) view).setOnItemClickListener(null);
			}
		}
	}
}
