package com.jaldelor.hookt.util;

import android.content.Context;
import android.os.Environment;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.config.airGConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Logging facade of the older generation, on top of {@link Log}. Messages are printf formats
 * whose arguments follow; a String[] after the message holds debug tags (see DebugConfig) that
 * are put in front of the message, and a leading boolean switches the line on or off. Debug
 * builds also keep two line files: the debug log on external storage and the internal log in the
 * app's files folder.
 */
public class airGLogger {

	private static final String TAG = "Hookt";

	private static final String DEBUG_LOG_FILE = "debug.log";
	private static final String INTERNAL_LOG_FILE = "internal_debug.log";

	private static final Object sFileLock = new Object();

	private airGLogger() {}

	// ---- debug

	public static void d(final String fmt, final Object... args) {
		Log.d(TAG, format(fmt, args));
	}

	public static void d(final String msg, final String[] tags) {
		Log.d(TAG, tagged(msg, tags));
	}

	public static void d(final boolean enabled, final String fmt, final Object... args) {
		if (enabled)
			d(fmt, args);
	}

	// ---- verbose

	public static void v(final String fmt, final Object... args) {
		Log.v(TAG, format(fmt, args));
	}

	public static void v(final String msg, final String[] tags) {
		Log.v(TAG, tagged(msg, tags));
	}

	// ---- info

	public static void i(final String fmt, final Object... args) {
		Log.i(TAG, format(fmt, args));
	}

	// ---- warning

	public static void w(final String fmt, final Object... args) {
		Log.w(TAG, format(fmt, args));
	}

	public static void w(final String msg, final String[] tags) {
		Log.w(TAG, tagged(msg, tags));
	}

	// ---- error

	public static void e(final String fmt, final Object... args) {
		Log.e(TAG, format(fmt, args));
	}

	public static void e(final String msg, final String[] tags) {
		Log.e(TAG, tagged(msg, tags));
	}

	/**
	 * toFile also writes the line to the debug log file.
	 */
	public static void e(final String msg, final String[] tags, final boolean toFile) {
		final String line = tagged(msg, tags);
		Log.e(TAG, line);
		if (toFile)
			logToFileWithTimeStamp(line);
	}

	/**
	 * toFile also writes the line to the debug log file.
	 */
	public static void e(final String msg, final boolean toFile) {
		e(msg, null, toFile);
	}

	/** Logs the class and message; the stack trace goes to stderr. */
	public static void e(final Throwable t) {
		Log.e(TAG, t);
	}

	// ---- files

	/** Appends a time-stamped line to the debug log file on external storage (debug builds). */
	public static void logToFileWithTimeStamp(final String msg) {
		if (airGConfig.DebugToFile())
			appendLine(getDebugLogFile(), msg);
	}

	/** Like logToFileWithTimeStamp, with the line marked as very important information. */
	public static void logVIIToFileWithTimeStamp(final String msg) {
		logToFileWithTimeStamp("VII " + msg);
	}

	/** Writes the exception and its stack trace to the debug log file. */
	public static void logErrorToFileWithTimeStamp(final Throwable t) {
		if (t == null)
			return;
		final StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		logToFileWithTimeStamp("ERROR " + trace.toString().trim());
	}

	/** Appends a time-stamped line to the internal log in the app's files folder (debug builds). */
	public static void logToInternalDebugFile(final Context context, final String msg) {
		if (airGConfig.Debug())
			appendLine(getInternalLogFile(context), msg);
	}

	/**
	 * The lines of the debug log file (external true) or of the internal log; null when the file
	 * does not exist or cannot be read.
	 */
	public static ArrayList<String> getLogFromDebugFile(final Context context, final boolean external) {
		final File file = external ? getDebugLogFile() : getInternalLogFile(context);
		synchronized (sFileLock) {
			if (!file.isFile())
				return null;
			final ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null)
					lines.add(line);
			} catch (IOException ex) {
				Log.e(TAG, ex);
				return null;
			} finally {
				close(reader);
			}
			return lines;
		}
	}

	public static void deleteDebugLogFile() {
		delete(getDebugLogFile());
	}

	public static void deleteInternalLog(final Context context) {
		delete(getInternalLogFile(context));
	}

	// ---- helpers

	/**
	 * Without arguments the message is logged as it is, so a "%" in it needs no escaping. A
	 * format that does not fit its arguments is logged unformatted with the arguments after it.
	 */
	private static String format(final String fmt, final Object[] args) {
		if (args == null || args.length == 0)
			return String.valueOf(fmt);
		try {
			return String.format(Locale.ENGLISH, String.valueOf(fmt), args);
		} catch (RuntimeException ex) {
			final StringBuilder sb = new StringBuilder(String.valueOf(fmt));
			for (Object arg : args)
				sb.append(' ').append(arg);
			return sb.toString();
		}
	}

	/** e.g. "[service] message" */
	private static String tagged(final String msg, final String[] tags) {
		if (tags == null || tags.length == 0)
			return String.valueOf(msg);
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < tags.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(tags[i]);
		}
		return sb.append("] ").append(msg).toString();
	}

	private static File getDebugLogFile() {
		final File dir = new File(Environment.getExternalStorageDirectory(), airGConfig.getSDCardStorageDir());
		return new File(dir, DEBUG_LOG_FILE);
	}

	private static File getInternalLogFile(final Context context) {
		return new File(context.getFilesDir(), INTERNAL_LOG_FILE);
	}

	private static void appendLine(final File file, final String msg) {
		final String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
		synchronized (sFileLock) {
			FileWriter writer = null;
			try {
				final File dir = file.getParentFile();
				if (dir != null && !dir.isDirectory())
					dir.mkdirs();
				writer = new FileWriter(file, true);
				writer.write(stamp + " " + msg + "\n");
			} catch (IOException ex) {
				Log.w(TAG, "Cannot write %s: %s", file.getPath(), ex.getMessage());
			} finally {
				close(writer);
			}
		}
	}

	private static void delete(final File file) {
		synchronized (sFileLock) {
			if (file.exists() && !file.delete())
				Log.w(TAG, "Cannot delete %s", file.getPath());
		}
	}

	private static void close(final java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				// nothing left to do
			}
		}
	}
}
