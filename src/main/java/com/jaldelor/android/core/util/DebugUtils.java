package com.jaldelor.android.core.util;

import java.util.Locale;

public final class DebugUtils {
	private static final String TAG = "DebugUtils";

	/**
	 * The class and method of one frame of the current stack.
	 */
	public static final class Caller {
		public final String className;
		public final String methodName;

		Caller(final StackTraceElement frame) {
			className = frame.getClassName();
			methodName = frame.getMethodName();
		}
	}

	/**
	 * Depth 0 is the method that calls getCaller, 1 its caller, and so on. A depth past the
	 * bottom of the stack gives the outermost frame.
	 */
	public static Caller getCaller(final int depth) {
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is this method
		return new Caller(stack[Math.min(depth + 1, stack.length - 1)]);
	}

	/**
	 * Logs the exception under tag. While a debugger is attached the exception is thrown at once
	 * (a checked one wrapped in a RuntimeException); otherwise it is returned, and the caller
	 * either throws it or carries on.
	 */
	public static RuntimeException logThenFailOrRethrow(final String tag, final Throwable e) {
		Log.e(tag, e);
		final RuntimeException failure = (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		if (android.os.Debug.isDebuggerConnected())
			throw failure;
		return failure;
	}

	public static RuntimeException logThenFailOrRethrow(final Throwable e) {
		return logThenFailOrRethrow(TAG, e);
	}

	/**
	 * As logThenFailOrRethrow(String, Throwable), for a failure described by a String.format
	 * message (English locale).
	 */
	public static RuntimeException logThenFailOrRethrow(final String fmt, final Object... args) {
		return logThenFailOrRethrow(TAG, new RuntimeException(String.format(Locale.ENGLISH, fmt, args)));
	}

	private DebugUtils() { }
}
