package com.jaldelor.hookt.async;

import java.util.concurrent.Executor;

/**
 * A {@code Promise} object represents the eventual completion of an asynchronous operation.
 * 
 */
public interface Promise<Result> {

    /**
     * {@code true} if the operation has completed
     */
	boolean isDone();

	/**
	 * {@code true} if the operation has failed
	 */
	boolean hasFailed();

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
	Result getOrThrow() throws Exception;

	/**
	 * Adds {@code listener} to the notification signal chain.
	 * 
	 * @param listener
	 *            The listener to be notified of {@link Listener#done(Object)} or
	 *            {@link Listener#failed(Exception)} events.
	 */
	void completed(Listener<Result> listener);

	/**
	 * Adds {@code listener} to the notification signal chain. The signal will be dispatched on {@code executor}.
	 * 
	 * <p>
	 * Notifications are dispatched in the opposite order that completions are registered. This allows safely adding completions
	 * to the object while in the context of an existing completion (the most commonly defined completion). The listener's
	 * {@link Listener#done(Object)} or {@link Listener#failed(Exception)} is called with a successful result or any operation error.
	 * 
	 * @param executor
	 *            The {@link Executor} instance to dispatch all callbacks.
	 * @param listener
	 *            The listener to be notified of {@link Listener#done(Object)} or {@link Listener#failed(Exception)} events.
	 */
	void completed(Executor executor, Listener<Result> listener);
	
	/**
	 * Returns a promise that completes after {@code listener} is notified on the completing thread.
	 * 
	 * @param listener Signals notification on completion.
	 * @return The "tapped" {@link Promise}.
	 */
	Promise<Result> tap(Listener<Result> listener);

    /**
     * Returns a promise that completes after {@code listener} is notified on {@code executor}.
     * 
     * @param executor Sets the thread to run {@code listener} on.
     * @param listener Signals notification on completion.
     * 
     * @return The "tapped" {@link Promise}.
     */
	Promise<Result> tap(Executor executor, Listener<Result> listener);
	

	/**
	 * Creates a new {@link Promise} and when this instance completes, {@code result} is dispatched
	 * with the completed value. This method dispatches the new promise's completion on the thread
	 * that marks this object's completion.
	 * 
	 * @param result
	 *            An function instance that is dispatched with the value of this promise.
	 * 
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> then(final Func<Result, Output> result);

	/**
	 * Creates a new {@link Promise} and when this instance completes, {@code result} is dispatched with the completed value or {@code error} is dispatched with an
	 * execution.
	 * 
	 * @param result
	 *            An function instance that is dispatched with the value of this promise.
	 * @param error
	 *            An function instance that is dispatched with the value of a failure in this promise.
	 * 
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> then(final Func<Result, Output> result, Func<Exception, Exception> error);

	/**
	 * Creates a new {@link Promise} and when this instance completes on {@code executor}, {@code result} is dispatched with the completed value.
	 * 
	 * @param executor
	 *            The {@link Executor} to dispatch {@code result} on.
	 * 
	 * @param result
	 *            An function instance that is dispatched with the value of this promise.
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> then(final Executor executor, final Func<Result, Output> result);

	/**
	 * Creates a new {@link Promise} and when this instance completes on {@code executor}, {@code result} is dispatched with the completed value or {@code error}
	 * is dispatched with an execution.
	 * 
	 * @param executor
	 *            The {@link Executor} to dispatch {@code result} and {@code error} on.
	 * 
	 * @param result
	 *            A function instance that is dispatched with the value of this promise.
	 * @param error
	 *            A function instance that is dispatched with the value of a failure in this promise.
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> then(final Executor executor, final Func<Result, Output> result, Func<Exception, Exception> error);
	
	
	/**
	 * Creates a new {@link Promise} which is dispatched with the result of {@code step} when this instance completes. The value that the new {@link Promise}
	 * instance is planned to deliver is known to this instance.
	 * 
	 * <p>
	 * The steps are composed and a new promise is created by monitoring the completion of each step.
	 * </p>
	 * 
	 * @param step
	 *            A function that transforms the value of two steps into a subsequent eventual value.
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> pipe(final Func<Result, Promise<Output>> step);

	/**
	 * Creates a new {@link Promise} which is dispatched with the result of {@code step} when this instance completes. The value that the new {@link Promise} instance is planned to deliver is known to this instance.
	 * 
	 * <p>
	 * The steps are composed and a new promise is created by monitoring the completion of each step.
	 * </p>
	 * 
	 * @param executor
	 *            The {@link Executor} to dispatch {@code step} and the pipeline result.
	 * 
	 * @param step
	 *            A function that transforms the value of two steps into a subsequent eventual value.
	 * @return A new promise representing the eventual completion of both deferred steps.
	 */
	<Output> Promise<Output> pipe(final Executor executor, final Func<Result, Promise<Output>> step);
}
