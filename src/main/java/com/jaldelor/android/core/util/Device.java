package com.jaldelor.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the device and the installed app.
 */
public final class Device {

	public enum InstallationSource {
		GOOGLE_PLAY,
		UNKNOWN;

		/**
		 * @param installer the installer package name, may be null
		 */
		public static InstallationSource which(final String installer) {
			// the second name is the one older Play Store versions installed with
			if ("com.android.vending".equals(installer) || "com.google.android.feedback".equals(installer))
				return GOOGLE_PLAY;
			return UNKNOWN;
		}
	}

	public static boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Logs through DebugUtils when called on the main thread; fails only while a debugger is
	 * attached.
	 */
	public static void assertNotMainThread() {
		if (isOnMainThread())
			DebugUtils.logThenFailOrRethrow("Called on the main thread");
	}

	public static boolean isNetworkConnected(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Creates the file and any missing parent folders. A name without an extension (like
	 * "cache") is created as a folder, any other name as an empty file.
	 * @throws IOException if it does not exist afterwards
	 */
	public static void ensureFileExists(final File file) throws IOException {
		if (file.exists())
			return;

		final File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to create folder " + parent.getAbsolutePath());

		final boolean created = (file.getName().indexOf('.') < 0) ? file.mkdir() : file.createNewFile();
		if (!created && !file.exists())
			throw new IOException("Unable to create " + file.getAbsolutePath());
	}

	/**
	 * The ISO 3166 code of the SIM's country, else the network's, else the default locale's.
	 * Its case varies; "" if none is known.
	 */
	public static String getCountry(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		if (TextUtils.isEmpty(country))
			country = tm.getNetworkCountryIso();
		if (TextUtils.isEmpty(country))
			country = Locale.getDefault().getCountry();
		return country;
	}

	/**
	 * @return the package that installed this app, or null
	 */
	public static String getInstallerPackageName(final Context context) {
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	public static InstallationSource getInstallSource(final Context context) {
		return InstallationSource.which(getInstallerPackageName(context));
	}

	/**
	 * @return this app's versionCode, or 0 if it cannot be read
	 */
	public static int getInstalledVersionCode(final Context context) {
		return getInstalledVersionCode(context, 0);
	}

	public static int getInstalledVersionCode(final Context context, final int defaultValue) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * @return this app's versionName, or "" if it cannot be read
	 */
	public static String getInstalledVersionName(final Context context) {
		try {
			final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (name == null) ? "" : name;
		} catch (final PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * An intent that opens the Play Store page of this app.
	 */
	public static Intent getPlayStoreIntent(final Context context) {
		return getPlayStoreIntent(context, context.getPackageName());
	}

	/**
	 * An intent that opens the Play Store page of the package.
	 */
	public static Intent getPlayStoreIntent(final Context context, final String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	public static void showInPlayStore(final Context context, final String packageName) {
		final Intent intent = getPlayStoreIntent(context, packageName);
		// outside an activity, startActivity needs a new task
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean hasCamera(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || hasFrontCamera(context);
	}

	public static boolean hasFrontCamera(final Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Hides the soft keyboard shown for view's window.
	 */
	public static void hideSoftKeyboard(final Context context, final View view) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private Device() { }
}
