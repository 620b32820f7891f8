/*
 * Thread pool that logs each submitted task, then logs the pool's counters after handing the task
 * to the underlying executor. The constructors funnel into one that fixes the keep-alive unit to
 * seconds and uses an unbounded queue.
 */
package com.jaldelor.hookt.jobs;

import com.jaldelor.android.core.util.Log;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class JobManager extends ThreadPoolExecutor {
	private final Log.Tagged LOG = Log.tag("JobManager");
	
	private static final long THREAD_TTL = 10;
	private static final TimeUnit THREAD_TTL_UNIT = TimeUnit.SECONDS;
	
	public JobManager(final int minPoolSize, final int maxPoolSize, final long keepAliveTime) {
		// With an unbounded queue, offers never fail, so the executor never starts threads beyond
		// minPoolSize; extra work waits in the queue.
		super(minPoolSize, maxPoolSize, keepAliveTime, THREAD_TTL_UNIT, new LinkedBlockingQueue<Runnable>());
	}

	public JobManager(final int poolSize) {
		this(poolSize, poolSize, THREAD_TTL);
	}

	public JobManager(int poolSize, long ttl) {
		this(poolSize, poolSize, ttl);
	}
	
	public int size() {
		// Counts only tasks waiting in the queue, not those already running.
		return getQueue().size();
	}
	
	@Override
	public void execute(Runnable command) {
		LOG.d("New Job: %s", command);
		super.execute(command);
		LOG.d(toString());
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "Currently executing %d tasks.\nQueue size: %d\nCompleted: %d\nPool size: %d ( max: %d)\nTotal executed: %d", 
 				getActiveCount(), getQueue().size(), getCompletedTaskCount(), getPoolSize(), getMaximumPoolSize(), getTaskCount());
	}
}
