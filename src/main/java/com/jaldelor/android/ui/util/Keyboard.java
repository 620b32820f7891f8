package com.jaldelor.android.ui.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.jaldelor.android.core.util.Device;

public final class Keyboard {

	/**
	 * Hides the soft keyboard of the activity's window.
	 */
	public static void close(final Activity activity) {
		final View focus = activity.getCurrentFocus();
		close(focus != null ? focus : activity.getWindow().getDecorView());
	}

	/**
	 * Hides the soft keyboard of the view's window.
	 */
	public static void close(final View view) {
		Device.hideSoftKeyboard(view.getContext(), view);
	}

	/**
	 * @return true if config says a keyboard, hardware or soft, is available
	 */
	public static boolean configHasOpenKeyboard(final Configuration config) {
		return config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
	}

	private Keyboard() { }
}
