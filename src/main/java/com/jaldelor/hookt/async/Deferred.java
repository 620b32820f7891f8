package com.jaldelor.hookt.async;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Async computations use this class to signal completion and failure. The object's state is
 * immutable unless one of the following mutable states transition methods are called:
 * </p>
 * <ul>
 * <li>Completed --> {@link #done(Object)}</li>
 * <li>Failed --> {@link #failed(Exception)}</li>
 * </ul>
 * 
 * <p>
 * An instance of this class may be instantiated directly for use with producer/consumer
 * relationships of asynchronous data.. Or, this class may be extended to create custom
 * {@link Promise} strategies.
 * </p>
 * 
 */
public class Deferred<Result> implements Promise<Result>, Listener<Result> {
	
	/**
	 * A node in a singly linked stack of listeners; previous points to the listener registered
	 * before this one.
	 */
	private static final class Completer<Result> implements Runnable {
		public Completer<Result> previous;

		private final Listener<Result> listener;
		private final Executor executor;

		private Object _completion;

		public Completer(final Listener<Result> listener, final Executor executor) {
			this.listener = listener;
			this.executor = executor;
		}

		public void complete(final Object completion) {
			_completion = completion;
			executor.execute(this);
		}

		@Override
		public void run() {
			// The sentinels are checked before the cast, because a stored result is the raw value.
			if (_completion instanceof NullCompletion) {
				listener.done(null);
			} else if (_completion instanceof FailedCompletion) {
				listener.failed(((FailedCompletion) _completion).exception);
			} else {
				@SuppressWarnings("unchecked")
				final Result data = (Result) _completion;
				listener.done(data);
			}
		}
	}
	
	/**
	 * Stored in place of a null result, because a null in completion means still pending.
	 */
	private static final class NullCompletion extends Completion {}

	private static final class FailedCompletion extends Completion {
		public final Exception exception;

		public FailedCompletion(final Exception exception) {
			this.exception = exception;
		}
	}

	private abstract static class Completion {}

	/**
	 * Null while pending, then exactly one of the raw result, NullCompletion or FailedCompletion.
	 * It is set once by compare-and-set and never changes after that.
	 */
	private final AtomicReference<Object> completion = new AtomicReference<Object>();
	/**
	 * Head of the listener stack, newest first; null when empty or when the chain has been handed
	 * to a notifier.
	 */
	private final AtomicReference<Completer<Result>> listeners = new AtomicReference<Completer<Result>>();

	@Override
	public boolean isDone() {
		return completion.get() != null;
	}

	@Override
	public boolean hasFailed() {
		return completion.get() instanceof FailedCompletion;
	}

    /**
     * Returns the result if successfully completed. If the operation failed, the original exception
     * is re-thrown.
     * 
     * @return The result of the successful operation.
     * 
     * @throws Exception
     *             Thrown if the operation failed or was not completed. Note: When this method
     *             throws a {@link NotCompletedException}, use {@link #completed(Listener)} instead.
     */
    @Override
    public Result getOrThrow() throws Exception {
        // completion never changes once set, so reading it several times here gives a consistent
        // answer.
        if (hasFailed()) {
            // A failure recorded with a null cause makes this throw a NullPointerException.
            throw ((FailedCompletion) completion.get()).exception;
        }
        if (!isDone()) {
            throw new NotCompletedException();
        }
        if (completion.get() instanceof NullCompletion) {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        final Result data = (Result) completion.get();
        return data;
    }

	/**
	 * Calls {@link #completed(Executor, Listener)} with a thread that executes completion callbacks.
	 * 
	 * @param listener the listener to be notified of {@link Listener#done(Object)} or {@link Listener#failed(Exception)
	 *            events}.
	 * 
	 * @see #completed(Executor, Listener)
	 */
	@Override
	public void completed(final Listener<Result> listener) {
		completed(Executors.COMPLETING_THREAD, listener);
	}

	/**
	 * Adds {@code listener} to the notification signal chain. The signal will be dispatched on {@code executor}.
	 * 
	 * <p>
	 * Notifications are dispatched in the opposite order that completions are registered. This allows safely adding
	 * completions to the object while in the context of an existing completion (the most commonly defined completion).
	 * The listener's {@link Listener#done(Object)} or {@link Listener#failed(Exception)} is called with a successful
	 * result or any operation error.
	 * 
	 * @param executor
	 *            The {@link Executor} to dispatch {@link Listener#done(Object)} and {@link Listener#failed(Exception)}.
	 * @param listener
	 *            The listener to be notified of {@link Listener#done(Object)} or {@link Listener#failed(Exception)}
	 *            events.
	 */
	@Override
	public void completed(final Executor executor, final Listener<Result> listener) {
		
	    // A listener registered after completion is pushed onto an empty chain and fired at once
	    // by the notify call below.
	    final Completer<Result> newCompleter = new Completer<Result>(listener, executor);
		
		// 1) Set previous to expected state.
		newCompleter.previous = listeners.get();

		// 2) Publish newCompleter as the head of the chain atomically.
		while (!listeners.compareAndSet(newCompleter.previous, newCompleter)) {
			// 2a) If compare and set failed, update previous.
			newCompleter.previous = listeners.get();
			// ... and compare and swap again.
		}

		// Notify right away if already completed.
		notifyListenersIfCompleted();
	}

	@Override
	public Promise<Result> tap(final Listener<Result> listener) {
		return Promises.tap(this, Executors.COMPLETING_THREAD, listener);
	}

	@Override
	public Promise<Result> tap(final Executor executor, final Listener<Result> listener) {
		return Promises.tap(this, executor, listener);
	}

	@Override
	public <Output> Promise<Output> then(final Func<Result, Output> result) {
		return Promises.then(this, Executors.COMPLETING_THREAD, result, null);
	}

	@Override
	public <Output> Promise<Output> then(final Func<Result, Output> result, final Func<Exception, Exception> error) {
		return Promises.then(this, Executors.COMPLETING_THREAD, result, error);
	}

	@Override
	public <Output> Promise<Output> then(final Executor executor, final Func<Result, Output> result) {
		return Promises.then(this, executor, result, null);
	}

	@Override
	public <Output> Promise<Output> then(final Executor executor, final Func<Result, Output> result, final Func<Exception, Exception> error) {
		return Promises.then(this, executor, result, error);
	}

	@Override
	public <Output> Promise<Output> pipe(final Func<Result, Promise<Output>> func) {
		return Promises.pipe(this, Executors.COMPLETING_THREAD, func);
	}

	@Override
	public <Output> Promise<Output> pipe(final Executor executor, final Func<Result, Promise<Output>> func) {
		return Promises.pipe(this, executor, func);
	}

    /**
     * Marks the operation as "done" and dispatches the completion to the registered listeners.
     * This method stores a {@link NullCompletion} if {@code result} is null.
     * 
     * @param result The resulting value that was computed (may be null).
     */
    @Override
    public void done(final Result result) {
        // Only the first done or failed call wins; later calls are dropped without notifying
        // anyone.
        if (completion.compareAndSet(null, result != null ? result : new NullCompletion())) {
            notifyListenersIfCompleted();
        }
    }

	/**
	 * Marks the operation as "failed" and updates the result of this object to be an {@link FailedCompletion} object.
	 * 
	 * @param cause The reason for the failure or {@code null}.
	 */
	@Override
	public void failed(final Exception cause) {
		if (completion.compareAndSet(null, new FailedCompletion(cause))) {
			notifyListenersIfCompleted();
		}
	}

    /**
     * The {@link Completer#complete(Object)} method will be called for each listener registered
     * through {@link #completed(Executor, Listener)}.
     */
    private void notifyListenersIfCompleted() {
        final Object result = completion.get();
        if (result == null) {
            return;
        }

        // getAndSet hands the whole chain to exactly one caller. So when done() and completed()
        // race, each listener runs once, never twice.
        Completer<Result> _listener = listeners.getAndSet(null);
        while (_listener != null) {
            _listener.complete(result);
            // Walking previous runs listeners newest first: registered A, B, C run as C, B, A.
            _listener = _listener.previous;
        }
    }
}
