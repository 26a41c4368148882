/*
 * Contract for adapters that can detach their registered observer on demand.
 */
package com.drabedex.widget.adapter;

public interface ObservableAdapter {
	public void removeObserver ();
}
