package com.jaldelor.hookt.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executors for the UI thread, the completing thread and background workers.
 * 
 */
public final class Executors {

	// Priority given to worker threads.
	private static int BACKGROUND_THREAD_PRIORITY = Thread.NORM_PRIORITY;

	// Number of worker threads available.
	private static final int numWorkerThreads;

	/**
	 * All UI operations are dispatched on the UI thread.
	 */
	public static final Executor UI_THREAD;

	/**
	 * All completion callbacks are dispatched on the thread that marks the completion transition.
	 */
	public static final Executor COMPLETING_THREAD;

	/**
	 * A fixed pool of daemon computation threads.
	 */
	public static final Executor WORKER_THREAD;

	// Eagerly create executors.
	static {
		// Leaves one core free, with at least one worker: 4 cores give 3 workers, and 1 core gives
		// 1.
		numWorkerThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

		UI_THREAD = new LooperExecutor(Looper.getMainLooper());
		COMPLETING_THREAD = new CompletingThreadExecutor();
		WORKER_THREAD = newFixedThreadPool(numWorkerThreads, "WorkerThread", BACKGROUND_THREAD_PRIORITY);
	}

	
    // ///////////////////////////////////////////////////////////////////////////////////

	/**
	 *  Dispatches all completions on the thread that marks the completion transition.
	 */
	private final static class CompletingThreadExecutor implements Executor {
		@Override
		public void execute(final Runnable command) {
			// Runs inline, so callbacks execute inside the done or failed call that completed the
			// promise, on that caller's stack.
			command.run();
		}
	}

	/**
	 * Runs commands on the looper's thread, directly when already on it.
	 */
	private final static class LooperExecutor implements Executor {

		private final Handler handler;

		public LooperExecutor(final Looper looper) {
			handler = new Handler(looper);
		}

		@Override
		public void execute(final Runnable command) {
			// Already on the looper thread, the command runs at once instead of queueing behind
			// pending messages.
			if (handler.getLooper() == Looper.myLooper()) {
				command.run();
			} else {
				handler.post(command);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	private Executors() {}

	private static Executor newFixedThreadPool(final int numThreads, final String name, final int priority) {
		return java.util.concurrent.Executors.newFixedThreadPool(numThreads, getCpuWorkerThreadFactory(name, priority));
	}

	private static ThreadFactory getCpuWorkerThreadFactory(final String name, final int priority) {
		// Each factory has its own counter, so names are numbered from zero per pool, e.g.
		// WorkerThread[0], WorkerThread[1].
		final AtomicInteger threadNameCounter = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final String threadName = String.format("%s[%s]", name, threadNameCounter.getAndIncrement());
				final Thread t = new Thread(r);
				// Daemon threads do not keep the process alive.
				t.setDaemon(true);
				t.setName(threadName);
				t.setPriority(priority);
				return t;
			}
		};
	}

}
