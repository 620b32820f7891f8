package com.jaldelor.hookt.async;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers behind the chaining methods of Deferred; each returns a new Deferred fed by a
 * listener on the source promise.
 */
public final class Promises {

    private Promises() {}

    /**
     * Creates a {@link Promise} that immediately completes with {@code result} on the thread the {@link Promise} instance is first used.
     * 
     * @param result
     *            The instance that is immediately given to the completion.
     * 
     * @return A deferred that is immediately completed.
     */
    public static <Result, T extends Result> Promise<Result> immediate(final T result) {
        final Deferred<Result> d = new Deferred<Result>();
        // Completed before it is returned, so a listener on the completing thread fires during its
        // own registration.
        d.done(result);
        return d;
    }

    /**
     * Creates a {@link Promise} that immediately fails with {@code result} on the thread the {@link Promise} instance is first used.
     * 
     * @param result
     *            The signal that is immediately passed to the completion.
     * 
     * @return A deferred that is immediately completed.
     */
    public static <Result> Promise<Result> signal(final Exception result) {
        final Deferred<Result> d = new Deferred<Result>();
        d.failed(result);
        return d;
    }

    /**
     * Creates a new {@link Promise} and when a previous step = {@code this} completes, {@code result} is dispatched with the completed value or {@code error} is dispatched with an execution.
     * 
     * @param previous
     *            An instance of {@link Promise}.
     * @param executor
     *            The {@code Executor} to dispatch the work.
     * @param result
     *            An function instance that is dispatched with the value of {@code this} promise.
     * @param error
     *            An function instance that is dispatched with the value of a failure in {@code this} promise.
     * 
     * @return A new promise representing the eventual completion of both deferred, {@code this} and the next step.
     */
    public static <Input, Output> Promise<Output> then(final Promise<Input> previous, final Executor executor, final Func<Input, Output> result, final Func<Exception, Exception> error) {
        final Deferred<Output> deferred = new Deferred<Output>();

        previous.completed(executor, new Listener<Input>() {
            @Override
            public void done(final Input data) {
                try {
                    // An exception from result is routed through failed below, so error is applied
                    // to it too.
                    deferred.done(result.apply(data));
                } catch (final Exception e) {
                    // This calls the listener's own failed, not the deferred's, so the error
                    // mapping still applies.
                    failed(e);
                }
            }

            @Override
            public void failed(final Exception cause) {
                if (error != null) {
                    try {
                        // The mapped exception becomes the failure; if error returns null, the
                        // deferred fails with a null cause.
                        deferred.failed(error.apply(cause));
                    } catch (final Exception e) {
                        // An exception thrown by error becomes the failure as is; error is not
                        // applied to it again.
                        deferred.failed(e);
                    }
                } else {
                    // With no error func, the original cause passes through unchanged.
                    deferred.failed(cause);
                }
            }
        });

        return deferred;
    }

    /**
     * Creates a new {@link Promise} which is dispatched with the result of {@code step} when this instance completes. The value that the new {@link Promise}
     * instance is planned to deliver is known to this instance.
     * 
     * <p>
     * The steps are composed and a new promise is created by monitoring the completion of each step.
     * </p>
     * 
     * @param previous
     *            A previous step in an asynchronous operation sequence.
     * @param executor
     *            The {@code Executor} to dispatch the sequence work.
     * @param step
     *            A function that transforms the value of two steps into a subsequent eventual value.
     * @return A new promise representing the eventual completion of both deferred steps.
     */
    public static <Input, Output> Promise<Output> pipe(final Promise<Input> previous, final Executor executor, final Func<Input, Promise<Output>> step) {
        final Deferred<Output> deferred = new Deferred<Output>();

        // then yields a promise of a promise; when it resolves, the inner promise is chained to
        // deferred. Failures of previous or of step arrive through failed.
        previous.then(executor, step).completed(executor, new Listener<Promise<Output>>() {
            @Override
            public void done(final Promise<Output> data) {
                // Deferred is a Listener, so the inner promise's result or failure passes straight
                // through on executor.
                data.completed(executor, deferred);
            }

            @Override
            public void failed(final Exception cause) {
                deferred.failed(cause);
            }
        });

        return deferred;
    }

    /**
     * Returns a {@link Promise} that completes with the result or failure signal from the first listed promise completed.
     * 
     * @param first
     *            An instance of {@link Promise} whose completion may win the race.
     * @param second
     *            An instance of {@link Promise} whose completion may win the race.
     * 
     * @return A {@link Promise} that will be completed upon the first of the two promises completing.
     */
    public static <Result, P0, P1> Promise<Result> first(final Promise<Result> first, final Promise<Result> second) {
        // Null arguments are skipped by the four-argument form.
        return first(first, second, null, null);
    }

    /**
     * Returns a {@link Promise} that completes with the result or failure signal from the first listed promise completed.
     * 
     * @param first
     *            An instance of {@link Promise} whose completion may win the race.
     * @param second
     *            An instance of {@link Promise} whose completion may win the race.
     * @param third
     *            An instance of {@link Promise} whose completion may win the race.
     * 
     * @return A {@link Promise} that will be completed upon the first of the three promises completing.
     */
    public static <Result, P0, P1, P2> Promise<Result> first(final Promise<Result> first, final Promise<Result> second, final Promise<Result> third) {
        return first(first, second, third, null);
    }

    /**
     * Returns a {@link Promise} that completes with the result or failure signal from the first listed promise completed.
     * 
     * @param first
     *            An instance of {@link Promise} whose completion may win the race.
     * @param second
     *            An instance of {@link Promise} whose completion may win the race.
     * @param third
     *            An instance of {@link Promise} whose completion may win the race.
     * @param fourth
     *            An instance of {@link Promise} whose completion may win the race.
     * 
     * @return A {@link Promise} that will be completed upon the first of the four promises completing.
     */
    public static <Result, P0, P1, P2, P3> Promise<Result> first(final Promise<Result> first, final Promise<Result> second, final Promise<Result> third,
            final Promise<Result> fourth) {
        final Deferred<Result> deferred = new Deferred<Result>();
        // Only the first completion, success or failure, is forwarded; later ones are dropped.
        final AtomicBoolean completed = new AtomicBoolean();

        final Listener<Result> listener = new Listener<Result>() {
            @Override
            public void done(final Result data) {
                if (completed.compareAndSet(false, true)) {
                    deferred.done(data);
                }
            }

            @Override
            public void failed(final Exception cause) {
                if (completed.compareAndSet(false, true)) {
                    deferred.failed(cause);
                }
            }
        };

        // An input that is already complete fires during registration, so it wins over inputs
        // listed after it. If every input is null, the returned promise never completes.
        if (first != null) {
            first.completed(listener);
        }

        if (second != null) {
            second.completed(listener);
        }

        if (third != null) {
            third.completed(listener);
        }

        if (fourth != null) {
            fourth.completed(listener);
        }

        return deferred;
    }

    /**
     * Returns a {@link Promise} that completes with the result or failure signal from the first listed promise completed.
     * 
     * @param race
     *            A varargs array containing an arbitrary number of {@link Promise} instances.
     * 
     * @return A {@link Promise} that will be completed upon the first of the varargs array completing.
     */
    @SuppressWarnings("unchecked")
    public static <Result> Promise<Result> firstVarArgs(final Promise<Result>... race) {
        final Deferred<Result> deferred = new Deferred<Result>();
        final AtomicBoolean completed = new AtomicBoolean();

        final Listener<Result> listener = new Listener<Result>() {
            @Override
            public void done(final Result data) {
                if (completed.compareAndSet(false, true)) {
                    deferred.done(data);
                }
            }

            @Override
            public void failed(final Exception cause) {
                if (completed.compareAndSet(false, true)) {
                    deferred.failed(cause);
                }
            }
        };

        // An empty or all-null array leaves the returned promise pending forever.
        for (final Promise<Result> deferredObject : race) {
            if (deferredObject != null) {
                deferredObject.completed(listener);
            }
        }

        return deferred;
    }

    /**
     * Returns a promise that completes after {@code listener} is notified on {@code executor}.
     * 
     * @param executor Sets the thread to run {@code listener} on.
     * @param listener Signals notification.
     * 
     * @return The "tapped" {@link Promise}.
     */
    public static <Result> Promise<Result> tap(final Promise<Result> previous, final Executor executor, final Listener<Result> listener) {
        final Deferred<Result> deferred = new Deferred<Result>();

        // The listener is notified before deferred, so listeners on the returned promise see the
        // value after it has run.
        previous.completed(executor, new Listener<Result>() {
            @Override
            public void done(final Result data) {
                try {
                    listener.done(data);
                } finally {
                    deferred.done(data);
                }
            }

            @Override
            public void failed(final Exception cause) {
                try {
                    listener.failed(cause);
                } finally {
                    deferred.failed(cause);
                }
            }
        });

        return deferred;
    }
}
