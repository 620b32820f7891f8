/*
 * Routes tagged, printf-style log calls either to Android's logcat or, once contextualize has set
 * up a log file, to log4j, which then writes to both logcat and a rolling file. The static file
 * field is the shared switch: the private level methods check it on every call, so the same public
 * call changes destination after contextualization. Public static methods take the tag per call,
 * while Tagged instances from tag() hold one tag and forward to the same private methods. Messages
 * are built by expand from a format and up to five arguments, and each level is gated by its own
 * constant flag.
 */
package com.jaldelor.android.core.util;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility extension of Log where we can globally enable/disable Log in general or
 * segregate log levels.
 * 
 */
@SuppressWarnings("unused")
public final class Log {
	private static final String TAG = "LOG";

	/**
	 * Compile-time switches per level: each public method checks its flag first, so setting one to
	 * false makes every call of that level, static or Tagged, do nothing, argument formatting
	 * included.
	 */
	private static final boolean LOG_V = true;
	private static final boolean LOG_D = true;
	private static final boolean LOG_I = true;
	private static final boolean LOG_W = true;
	private static final boolean LOG_E = true;
	
	/**
	 * Gates only Tagged.trace; there is no static trace method.
	 */
	private static final boolean LOG_TRACE = true;
	
	/**
	 * Null until contextualize succeeds. Whether it is null decides if the private level methods
	 * write to logcat directly or through log4j. Once assigned it stays set, so a successful
	 * contextualization happens at most once.
	 */
	private static File file;
	
	/**
	 * After calling <code>contextualize</code>, synchronous logging
	 * gets file logging as well as Android's logcat
	 * @param c a Context
	 * @param level Log level to use for file logging
	 * @param maxsize max file size before roll-over occurs
	 */
	public synchronized static void contextualize(Context c, Level level, long maxsize) {

		// Logged before the already-contextualized check, so on a repeat call this line already
		// goes through log4j.
		Log.d(TAG, "Contextualization request from %s", c.getClass().getCanonicalName());
		
		// A second call is ignored even if it passes a different level or size, and the first
		// configuration stays.
		if(file!=null) {
			Log.w(TAG, "Log is already contextualized");
			return;
		}		
		
		try {
			file = ensureLogFileExists(c);
		} catch (IOException e) {
			// Uses the Android logger directly because file is null here and log4j has not been
			// configured.
			android.util.Log.e(TAG, "Unable to create log file");
			file = null;
			e.printStackTrace();
			// without a log file, keep logging to logcat only
			return;
		}

		// Builds the log4j setup around the file's absolute path; none of these settings take
		// effect until configure() below.
		final LogConfigurator logConfigurator = new LogConfigurator(file.getAbsolutePath());

		// Keeping the logcat appender means messages still appear in logcat after the switch, but
		// they are now filtered by log4j levels.
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setMaxFileSize(maxsize);
		// The root level filters every tag's logger. With Level.INFO, d() and v() calls are
		// dropped from both the file and logcat once contextualized, though they reached logcat
		// before.
		logConfigurator.setRootLevel(level);
		// Timestamp, last dot-separated part of the logger name (the tag), thread name, message,
		// newline.
		logConfigurator.setFilePattern("%d - [%c{1}:%t] - %m%n");
		// Caps loggers under org.apache at ERROR whatever the root level is.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		
		logConfigurator.configure();
		
		// Written through the new configuration, so it is the first line in the file from this
		// setup.
		Logger.getLogger(Log.class).info("Logger initialized");
	}
	
	/**
	 * Retrieve the <code>File</code> that the global log appender appends to.
	 * @return null if Log has not been contextualize()'d
	 */
	public static File file() {
		return file;
	}
	
	// private: map to android logging, or to log4j once contextualized
	private static void debug(final String tag, final String s) {
		// Each private level method reads file on every call, so a message is routed by whether
		// contextualization has completed at that moment; in log4j mode the tag becomes the logger
		// name.
		if(file==null)
			android.util.Log.d(tag, s);
		else
			Logger.getLogger(tag).debug(s);
	}
	
	private static void verbose(final String tag, final String s) {
		// Android's verbose level maps to log4j TRACE, since log4j has no verbose level.
		if(file==null)
			android.util.Log.v(tag, s);
		else
			Logger.getLogger(tag).trace(s);
	}
	
	private static void info(final String tag, final String s) {
		if(file==null)
			android.util.Log.i(tag, s);
		else
			Logger.getLogger(tag).info(s);
	}
	
	private static void error(final String tag, final String s) {
		if(file==null)
			android.util.Log.e(tag, s);
		else
			Logger.getLogger(tag).error(s);
	}
	
	private static void warn(final String tag, final String s) {
		if(file==null)
			android.util.Log.w(tag, s);
		else
			Logger.getLogger(tag).warn(s);
	}
	
	private static void trace(final String tag, final String s) {
		// Unlike the other levels, trace has no logcat fallback: before contextualization the
		// message is dropped.
		if(file==null) return;
		
		Logger.getLogger(tag).trace(s);
	}
	
	/**
	 * Use a single <code>Log.Tagged</code> instance to avoid continually providing
	 * the tag of the logging class.
	 * @param thisClass TAG of class where log will be used
	 */
	public static Log.Tagged tag(final String thisClass) {
		// Returns a new instance on each call, so a caller keeps one and reuses it.
		return new Tagged(thisClass);
	}
	
	/**
	 * Holds one tag and forwards to the same private routing and expand as the static methods, so
	 * each method matches the static overload with that tag filled in.
	 */
	public final static class Tagged {
		public final String tag;
		
		Tagged(final String tG) { tag = tG; }
		
		public void e(final Throwable t) 
		{
			if(LOG_E) {
				// The full stack trace goes to standard error, while the log line holds only the
				// class name and message as built by exceptionStr.
				t.printStackTrace();
				Log.error(tag, Log.exceptionStr(t));
			}
		}

		public void e(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
		{
			if(LOG_E)
				Log.error(tag, Log.expand(fmt, obj0, obj1, obj2, obj3, obj4));
		}
		
		public void e(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
		{
			if(LOG_E)
				Log.error(tag, Log.expand(fmt, obj0, obj1, obj2, obj3));
		}
		
		public void e(final String fmt, final Object obj0, final Object obj1, final Object obj2) 
		{
			if(LOG_E)
				Log.error(tag, Log.expand(fmt, obj0, obj1, obj2));
		}
		
		public void e(final String fmt, final Object obj0, final Object obj1) 
		{
			if(LOG_E)
				Log.error(tag, Log.expand(fmt, obj0, obj1));
		}
		
		public void e(final String fmt, final Object obj0) 
		{
			if(LOG_E)
				Log.error(tag, Log.expand(fmt, obj0));
		}

		/**
		 * With no arguments the string is logged as is and never passes through String.format, so
		 * a literal % needs no escaping here. The overloads that take arguments would read it as a
		 * format specifier.
		 */
		public void e(final String fmt) 
		{
			if(LOG_E)
				Log.error(tag, fmt);
		}
		
		public void w(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
		{
			if(LOG_W)
				Log.warn(tag, Log.expand(fmt, obj0, obj1, obj2, obj3, obj4));
		}
		
		public void w(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
		{
			if(LOG_W)
				Log.warn(tag, Log.expand(fmt, obj0, obj1, obj2, obj3));
		}
		
		public void w(final String fmt, final Object obj0, final Object obj1, final Object obj2) 
		{
			if(LOG_W)
				Log.warn(tag, Log.expand(fmt, obj0, obj1, obj2));
		}
		
		public void w(final String fmt, final Object obj0, final Object obj1) 
		{
			if(LOG_W)
				Log.warn(tag, Log.expand(fmt, obj0, obj1));
		}
		
		public void w(final String fmt, final Object obj0) 
		{
			if(LOG_W)
				Log.warn(tag, Log.expand(fmt, obj0));
		}

		public void w(final String fmt) 
		{
			if(LOG_W)
				Log.warn(tag, fmt);
		}
		
		public void i(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
		{
			if(LOG_I)
				Log.info(tag, Log.expand(fmt, obj0, obj1, obj2, obj3, obj4));
		}
		
		public void i(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
		{
			if(LOG_I)
				Log.info(tag, Log.expand(fmt, obj0, obj1, obj2, obj3));
		}
		
		public void i(final String fmt, final Object obj0, final Object obj1, final Object obj2) 
		{
			if(LOG_I)
				Log.info(tag, Log.expand(fmt, obj0, obj1, obj2));
		}
		
		public void i(final String fmt, final Object obj0, final Object obj1) 
		{
			if(LOG_I)
				Log.info(tag, Log.expand(fmt, obj0, obj1));
		}
		
		public void i(final String fmt, final Object obj0) 
		{
			if(LOG_I)
				Log.info(tag, Log.expand(fmt, obj0));
		}

		public void i(final String fmt) 
		{
			if(LOG_I)
				Log.info(tag, fmt);
		}
		
		public void d(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
		{
			if(LOG_D)
				Log.debug(tag, Log.expand(fmt, obj0, obj1, obj2, obj3, obj4));
		}
		
		public void d(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3)
		{
			if(LOG_D)
				Log.debug(tag, Log.expand(fmt, obj0, obj1, obj2, obj3));
		}
		
		public void d(final String fmt, final Object obj0, final Object obj1, final Object obj2) 
		{
			if(LOG_D)
				Log.debug(tag, Log.expand(fmt, obj0, obj1, obj2));		
		}
		
		public void d(final String fmt, final Object obj0, final Object obj1) 
		{
			if(LOG_D)
				Log.debug(tag, Log.expand(fmt, obj0, obj1));
		}
		
		public void d(final String fmt, final Object obj0) 
		{
			if(LOG_D)
				Log.debug(tag, Log.expand(fmt, obj0));
		}

		public void d(final String fmt) 
		{
			if(LOG_D)
				Log.debug(tag, fmt);
		}
		
		public void d(final Throwable t) 
		{
			if(LOG_D) {
				t.printStackTrace();
				Log.debug(tag, Log.exceptionStr(t));
			}
		}
		
		public void v(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
		{
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj0, obj1, obj2, obj3, obj4));
		}
		
		public void v(final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3)
		{			
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj0, obj1, obj2, obj3));
		}
		
		public void v(final String fmt, final Object obj0, final Object obj1, final Object obj2) 
		{
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj0, obj1, obj2));		
		}
		
		public void v(final String fmt, final Object obj0, final Object obj1) 
		{
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj0, obj1));
		}
		
		/**
		 * The array is passed as the varargs array itself, so its elements become separate format
		 * arguments: v("%s-%s", new Object[]{"a","b"}) logs a-b.
		 */
		public void v(final String fmt, final Object[] obj) 
		{
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj));		
		}
		
		public void v(final String fmt, final Object obj0) 
		{
			if(LOG_V)
				Log.verbose(tag, Log.expand(fmt, obj0));
		}

		public void v(final String fmt) 
		{
			if(LOG_V)
				Log.verbose(tag, fmt);
		}

		/**
		 * Reaches the log only after contextualization; see the private trace.
		 */
		public void trace(final String string) 
		{
			if(LOG_TRACE)
				Log.trace(tag, string);
		}

	}
	
	private static String exceptionStr(final Throwable t) {
		// Produces for example "IOException: disk full"; a null message prints as "null".
		return expand("%s: %s", t.getClass().getSimpleName(), t.getMessage());
	}
		
	/**
	 * Static counterparts of the Tagged methods that take the tag per call, with the same flag
	 * checks and routing.
	 */
	public static void e(final String tag, final Throwable t) 
	{
		if(LOG_E) {
			t.printStackTrace();
			error(tag, exceptionStr(t));
		}
	}
	
	public static void e(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
	{
		if(LOG_E)
			error(tag, expand(fmt, obj0, obj1, obj2, obj3, obj4));
	}
	
	public static void e(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
	{
		if(LOG_E)
			error(tag, expand(fmt, obj0, obj1, obj2, obj3));
	}
	
	public static void e(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2) 
	{
		if(LOG_E)
			error(tag, expand(fmt, obj0, obj1, obj2));
	}
	
	public static void e(final String tag, final String fmt, final Object obj0, final Object obj1) 
	{
		if(LOG_E)
			error(tag, expand(fmt, obj0, obj1));
	}
	
	public static void e(final String tag, final String fmt, final Object obj0) 
	{
		if(LOG_E)
			error(tag, expand(fmt, obj0));
	}

	public static void e(final String tag, final String fmt) 
	{
		if(LOG_E)
			error(tag, fmt);
	}
	
	public static void w(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
	{
		if(LOG_W)
			warn(tag, expand(fmt, obj0, obj1, obj2, obj3, obj4));
	}
	
	public static void w(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
	{
		if(LOG_W)
			warn(tag, expand(fmt, obj0, obj1, obj2, obj3));
	}
	
	public static void w(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2) 
	{
		if(LOG_W)
			warn(tag, expand(fmt, obj0, obj1, obj2));
	}
	
	public static void w(final String tag, final String fmt, final Object obj0, final Object obj1) 
	{
		if(LOG_W)
			warn(tag, expand(fmt, obj0, obj1));
	}
	
	public static void w(final String tag, final String fmt, final Object obj0) 
	{
		if(LOG_W)
			warn(tag, expand(fmt, obj0));
	}

	public static void w(final String tag, final String fmt) 
	{
		if(LOG_W)
			warn(tag, fmt);
	}
	
	public static void i(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
	{
		if(LOG_I)
			info(tag, expand(fmt, obj0, obj1, obj2, obj3, obj4));
	}
	
	public static void i(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3) 
	{
		if(LOG_I)
			info(tag, expand(fmt, obj0, obj1, obj2, obj3));
	}
	
	public static void i(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2) 
	{
		if(LOG_I)
			info(tag, expand(fmt, obj0, obj1, obj2));
	}
	
	public static void i(final String tag, final String fmt, final Object obj0, final Object obj1) 
	{
		if(LOG_I)
			info(tag, expand(fmt, obj0, obj1));
	}
	
	public static void i(final String tag, final String fmt, final Object obj0) 
	{
		if(LOG_I)
			info(tag, expand(fmt, obj0));
	}

	public static void i(final String tag, final String fmt) 
	{
		if(LOG_I)
			info(tag, fmt);
	}
	
	public static void d(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
	{
		if(LOG_D)
			debug(tag, expand(fmt, obj0, obj1, obj2, obj3, obj4));
	}
	
	public static void d(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3)
	{
		if(LOG_D)
			debug(tag, expand(fmt, obj0, obj1, obj2, obj3));
	}
	
	public static void d(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2) 
	{
		if(LOG_D)
			debug(tag, expand(fmt, obj0, obj1, obj2));		
	}
	
	public static void d(final String tag, final String fmt, final Object obj0, final Object obj1) 
	{
		if(LOG_D)
			debug(tag, expand(fmt, obj0, obj1));
	}
	
	public static void d(final String tag, final String fmt, final Object obj0) 
	{
		if(LOG_D)
			debug(tag, expand(fmt, obj0));
	}

	public static void d(final String tag, final String fmt) 
	{
		if(LOG_D)
			debug(tag, fmt);
	}
	
	public static void d(final String tag, final Throwable t) 
	{
		if(LOG_D) {
			t.printStackTrace();
			debug(tag, exceptionStr(t));
		}
	}
	
	public static void v(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3, final Object obj4) 
	{
		if(LOG_V)
			verbose(tag, expand(fmt, obj0, obj1, obj2, obj3, obj4));
	}
	
	public static void v(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2, final Object obj3)
	{			
		if(LOG_V)
			verbose(tag, expand(fmt, obj0, obj1, obj2, obj3));
	}
	
	public static void v(final String tag, final String fmt, final Object obj0, final Object obj1, final Object obj2) 
	{
		if(LOG_V)
			verbose(tag, expand(fmt, obj0, obj1, obj2));		
	}
	
	public static void v(final String tag, final String fmt, final Object obj0, final Object obj1) 
	{
		if(LOG_V)
			verbose(tag, expand(fmt, obj0, obj1));
	}
	
	public static void v(final String tag, final String fmt, final Object[] obj) 
	{
		if(LOG_V)
			verbose(tag, expand(fmt, obj));		
	}
	
	public static void v(final String tag, final String fmt, final Object obj0) 
	{
		if(LOG_V)
			verbose(tag, expand(fmt, obj0));
	}

	public static void v(final String tag, final String fmt) 
	{
		if(LOG_V)
			verbose(tag, fmt);
	}
	
	private static String expand(final String fmt, final Object ... objs) {
		// Locale.ENGLISH makes number formatting the same on every device: %.1f of 2.5 gives 2.5,
		// not 2,5 as a German locale would. A format with more specifiers than arguments makes
		// String.format throw an unchecked exception, while extra arguments are ignored.
		return String.format(Locale.ENGLISH, fmt, objs);
	}

	private static File ensureLogFileExists(Context c) throws IOException {
	    // The file sits in the app's internal files directory and is named after the package, for
	    // example com.example.app.log.
	    String filename = c.getPackageName()+".log";
	    File logFile = new File(c.getFilesDir(), filename);
	    
	    android.util.Log.v(TAG, "Checking for log file "+logFile.getAbsolutePath());
	    
	    // Any IOException raised here propagates to contextualize, which then stays in logcat-only
	    // mode.
	    Device.ensureFileExists(logFile);
	    
	    return logFile;
	}

}
