package com.jaldelor.hookt.emotics;

/**
 * Callbacks for the emoticon drawer opening and closing.
 */
public interface DrawerListener {
	
	/**
	 * Called when the emoticon drawer is opened
	 */
	public void onDrawerOpened();
	
	/**
	 * Called when the emoticon drawer is closed
	 */
	public void onDrawerClosed();

}
