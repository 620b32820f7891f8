package com.jaldelor.hookt.util;

import android.net.Uri;

import java.io.File;

/**
 * File helpers of the older generation. Paths may be given as plain paths or as "file:" URIs
 * (e.g. "file:///sdcard/hookt/msg/1.jpg" or "file:/sdcard/hookt/msg/1.jpg").
 */
public class airGFile {

	private static final String FILE_SCHEME = "file:";

	private airGFile() {}

	/** The file a path or "file:" URI names; null for an empty path. */
	public static File getFileFromPath(final String path) {
		if (path == null || path.length() == 0)
			return null;
		if (!path.startsWith(FILE_SCHEME))
			return new File(path);
		String filePath = path.substring(FILE_SCHEME.length());
		// "file:///a" and "file://localhost/a" name "/a"; "file:/a" has no authority part.
		if (filePath.startsWith("//")) {
			final int slash = filePath.indexOf('/', 2);
			filePath = (slash < 0) ? "" : filePath.substring(slash);
		}
		return (filePath.length() == 0) ? null : new File(Uri.decode(filePath));
	}

	public static boolean fileExists(final String path) {
		final File file = getFileFromPath(path);
		return file != null && file.exists();
	}

	/** Deletes the file a path or "file:" URI names; false when it is still there. */
	public static boolean deleteFile(final String path) {
		return deleteFile(getFileFromPath(path));
	}

	/** Deletes the file; false when it is still there. */
	public static boolean deleteFile(final File file) {
		if (file == null)
			return false;
		return file.delete() || !file.exists();
	}

	/** Deletes everything inside the directory, keeping the directory itself. */
	public static boolean deleteDirectoryContents(final String path) {
		final File dir = getFileFromPath(path);
		if (dir == null || !dir.isDirectory())
			return false;
		return deleteContents(dir);
	}

	/** The directory path ending in "/". */
	public static String normalizeDirectoryPath(final String path) {
		if (path == null)
			return null;
		return path.endsWith("/") ? path : path + "/";
	}

	/** The last part of the path, e.g. "a.jpg" for "/x/y/a.jpg". */
	public static String getFileName(final String path) {
		if (path == null)
			return null;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The extension with its dot, e.g. ".jpg" for "/x/y/a.jpg"; null when the name has none. */
	public static String getFileExtension(final String path) {
		final String name = getFileName(path);
		if (name == null)
			return null;
		final int dot = name.lastIndexOf('.');
		return (dot < 0) ? null : name.substring(dot);
	}

	private static boolean deleteContents(final File dir) {
		boolean result = true;
		final File[] files = dir.listFiles();
		if (files == null)
			return false;
		for (File file : files) {
			if (file.isDirectory() && !deleteContents(file))
				result = false;
			if (!deleteFile(file))
				result = false;
		}
		return result;
	}
}
