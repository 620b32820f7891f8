/*
 * Completes an asynchronous job exactly once and sends the outcome to an AsyncResult, holding the
 * context only weakly so a pending job does not keep it alive. done, cancel and fault all go
 * through complete, which swaps an AtomicInteger from INCOMPLETE to the chosen state's ordinal. If
 * the context has been collected, the state becomes DIED and onDead gets the result or exception
 * without a context.
 */
package com.jaldelor.hookt.activity.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncResultTokenBase<MortalContext, Result> implements AsyncResultToken<Result> {
	private final WeakReference<MortalContext> weakMortalContext;
	private final AsyncResult<MortalContext, Result> asyncResult;

	protected AsyncResultTokenBase(MortalContext context, AsyncResult<MortalContext, Result> asyncResult) {
		this.weakMortalContext = new WeakReference<MortalContext>(context);
		this.asyncResult = asyncResult;
	}

	@Override
	public void done(Result result) {
		complete(result, null, State.DONE);
	}

	@Override
	public void cancel() {
		complete(null, null, State.CANCELED);
	}

	@Override
	public void fault(Exception exception) {
		complete(null, exception, State.FAULTED);
	}

	private enum State {
		INCOMPLETE,
		DIED,
		FAULTED,
		CANCELED,
		DONE;

		/**
		 * Maps a stored ordinal back to its constant for the error message.
		 */
		private final static State[] VALUES = values();

		/**
		 * Compares the atomic value against INCOMPLETE, then sets it to this.ordinal()
		 */
		public final void tryCompareAndSet(AtomicInteger atomic) {
			// Only one caller can win the swap from INCOMPLETE; any later completion, even one
			// that would end as DIED, throws.
			if (! atomic.compareAndSet(INCOMPLETE.ordinal(), this.ordinal())) {
				throw new UnsupportedOperationException(
						String.format(
								   "Asynchronous result already completed as '%s', unable to complete as '%s'.",
								   VALUES[atomic.get()].name(), name()
								   ));
			}
		}
	};

	private final AtomicInteger state = new AtomicInteger(State.INCOMPLETE.ordinal());

	private void complete(Result result, Exception exception, State completeState) {
		// cancel passes two nulls and done may pass a null result, so only the case where both are
		// non-null is rejected.
		if (result != null && exception != null) {
			throw new IllegalArgumentException("Async result can't have a non-null result and a non-null exception at the same time.");
		}

		// The context is read once and that same strong reference goes to the callback, so it
		// cannot be collected between the check and the call.
		MortalContext context = weakMortalContext.get();
		if (context != null) {
			completeState.tryCompareAndSet(state);
		}
		else {
			State.DIED.tryCompareAndSet(state);
			completeState = State.DIED;
		}

		switch(completeState) {
		case DIED:
			asyncResult.onDead(result, exception);
			break;
		case FAULTED:
			asyncResult.onFaulted(context, exception);
			break;
		case CANCELED:
			asyncResult.onCanceled(context);
			break;
		case DONE:
			asyncResult.onDone(context, result);
			break;
		case INCOMPLETE:
			throw new UnsupportedOperationException("Async result is trying to complete without actually being complete.");
		default:
			throw new UnsupportedOperationException(String.format("Async result is trying to complete to an unknown state (ordinal: s).", completeState.ordinal()));
		}
	}
}
