package com.jaldelor.hookt.emotics;

/**
 * EmoticonDrawer requires its activity to implement this; attaching otherwise throws.
 */
public interface EmoticonListener {

	/**
	 * Called when an emoticon is selected from the emoticon drawer.
	 * @param emoticon the emoticon that was selected
	 */
	public void onEmoticonSelected(Emoticon emoticon);
}
