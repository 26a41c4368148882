/*
 * Contract for data sources that report emptiness and can reload themselves.
 */
package com.drabedex.app;

public interface Refreshable {
	boolean isEmpty();	

	public void refresh();
	
}
