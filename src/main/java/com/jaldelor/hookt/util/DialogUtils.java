/*
 * Wraps CommonDialogs.checkNetworkDialog with the app's network-error title, so callers supply
 * only a message resource and, optionally, callbacks; the shorter form uses do-nothing callbacks.
 */
package com.jaldelor.hookt.util;

import android.content.Context;

import com.jaldelor.android.ui.dialog.CommonDialogs;
import com.jaldelor.hookt.R;

public final class DialogUtils {

	public static boolean isNetworkConnected(final Context context, final int message) {
		return isNetworkConnected(context, message, CommonDialogs.DO_NOTHING_CALLBACKS);
	}

	public static boolean isNetworkConnected(final Context context, final int message, final CommonDialogs.Callbacks c) {
		return CommonDialogs.checkNetworkDialog(context, R.string.error_network_title, message, c);
	}
	
	private DialogUtils() {}
}
