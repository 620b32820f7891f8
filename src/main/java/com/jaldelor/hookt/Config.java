package com.jaldelor.hookt;

import android.app.Activity;

import com.jaldelor.hookt.config.SVNInfo;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;
import com.jaldelor.hookt.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Build-time configuration.
 */
public final class Config {

	/**
	 * The server this build talks to. Mock is the stand-in server; its host names are mapped to
	 * the test machine.
	 */
	public static final ServerAPIConfig.Server API_SERVER = ServerAPIConfig.Server.Mock;

	/** Folder under the public Pictures directory that saved photos go to. */
	private static final String APP_FOLDER = "Hookt";

	private Config() {}

	/**
	 * For example "50000 (2013-01-22)".
	 */
	public static String formattedBuildNumber() {
		return String.format(Locale.ENGLISH, "%s (%s)", SVNInfo.SVNRevision, SVNInfo.SVNDate.substring(0, 10));
	}

	/**
	 * Creates a new, empty file in dir. The extension must bring its own dot, e.g. ".jpg".
	 */
	public static File getNewFile(final File dir, final String prefix, final String extension) throws IOException {
		return FileUtils.getNewFile(dir, prefix, extension, true);
	}

	/**
	 * Creates a new, empty file in the app's public Pictures folder, creating the folder if needed.
	 */
	public static File getNewPublicPictureFile(final String prefix, final String extension) throws IOException {
		return FileUtils.getNewPublicPictureFile(APP_FOLDER, prefix, extension, true);
	}

	/**
	 * Follows the "auto_read_enabled" preference.
	 */
	public static boolean shouldAutoMarkRead(final Activity activity) {
		return PreferenceStore.isAutoReadEnabled(activity);
	}
}
