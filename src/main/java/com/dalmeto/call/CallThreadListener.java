/*
 * Callback used by CallThread to report that the watched call became active.
 */
package com.dalmeto.call;

public interface CallThreadListener {

	public void onAnswer();
	
}
