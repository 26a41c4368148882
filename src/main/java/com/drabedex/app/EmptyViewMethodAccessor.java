/*
 * Contract for views that offer both a public and an internal empty-view setter.
 */
package com.drabedex.app;

import android.view.View;

public interface EmptyViewMethodAccessor {
	
    public void setEmptyView(View emptyView);
    
    public void setEmptyViewInternal(View emptyView);
	
}
