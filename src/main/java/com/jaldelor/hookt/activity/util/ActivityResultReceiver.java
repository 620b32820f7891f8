package com.jaldelor.hookt.activity.util;

import android.content.Context;
import android.content.Intent;

/**
 * Lets a token start an activity for result from either a fragment or an activity.
 */
public interface ActivityResultReceiver {
	/**
	 * Start activity for result from nested class
	 */
	void startActivityForResult(Intent intent, int requestCode);

	/**
	 * Gets the Context from the nested class
	 */
	Context getContext();
}
