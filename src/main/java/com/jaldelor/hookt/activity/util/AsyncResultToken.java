/*
 * Completion side of an asynchronous job: report a result, an exception or cancellation.
 */
package com.jaldelor.hookt.activity.util;

public interface AsyncResultToken<Result> {
	void done(Result result);
	void fault(Exception exception);
	void cancel();
}
