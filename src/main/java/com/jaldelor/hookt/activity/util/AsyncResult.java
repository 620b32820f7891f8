/*
 * Callbacks for the four ways an asynchronous job can end, including after its context is gone.
 */
package com.jaldelor.hookt.activity.util;

public interface AsyncResult<MortalContext, Result> {
	void onDone(MortalContext context, Result result);
	void onFaulted(MortalContext context, Exception exception);
	void onCanceled(MortalContext context);
	void onDead(Result result, Exception exception);
}
