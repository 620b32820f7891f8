package com.jaldelor.hookt.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jaldelor.android.core.util.Device;

/**
 * Device and OS facts for the older generation: the SDK level, system services, the device's
 * Google account, camera and screen size, and the intent that leads to an update of the app.
 */
public class airGAndroidOS {

	public static final int ANDROID_SDK_VERSION = Build.VERSION.SDK_INT;

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private airGAndroidOS() {}

	public static LayoutInflater getLayoutInflater(final Context context) {
		return LayoutInflater.from(context);
	}

	public static InputMethodManager getInputMethodManager(final Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static NotificationManager getNotificationManager(final Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static TelephonyManager getTelephonyManager(final Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static WindowManager getWindowManager(final Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/** The name (an e-mail address) of the first Google account on the device, or null. */
	public static String getFirstGoogleAccount(final Context context) {
		try {
			final Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
			return (accounts != null && accounts.length > 0) ? accounts[0].name : null;
		} catch (SecurityException ex) {
			airGLogger.w("No access to the device accounts: %s", ex.getMessage());
			return null;
		}
	}

	public static boolean deviceHasCamera(final Context context) {
		return Device.hasCamera(context);
	}

	/** A large or extra large screen. */
	public static boolean isTabletDevice(final Context context) {
		final int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Opens the app's store page, where the update is. */
	public static Intent getUpdateIntent(final Context context) {
		return Device.getPlayStoreIntent(context);
	}

	/** Shows the app's store page. */
	public static void findHooktUpdate(final Context context) {
		Device.showInPlayStore(context, context.getPackageName());
	}
}
