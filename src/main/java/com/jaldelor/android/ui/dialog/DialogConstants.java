package com.jaldelor.android.ui.dialog;

public final class DialogConstants {

	/**
	 * Pass as the title to get a dialog without one. The dialogs compare titles with this object
	 * by reference, so it is built with new String and no other string, even an empty one, is it.
	 */
	public static final String STR_NO_TITLE = new String("");

	private DialogConstants() { }
}
