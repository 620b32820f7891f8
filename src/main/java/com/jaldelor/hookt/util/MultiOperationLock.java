package com.jaldelor.hookt.util;

import com.jaldelor.android.core.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts completed and failed operations.
 */
public final class MultiOperationLock {
	/**
	 * Both counters only change inside synchronized methods, so reset() clears them together and a
	 * reader never sees one reset without the other.
	 */
	private final Log.Tagged LOG = Log.tag("MultiOpLock");
	
	private final AtomicInteger operationsCompleted = new AtomicInteger(0);
	private final AtomicInteger operationsFailed = new AtomicInteger(0);
	
	public synchronized void reset() {
		LOG.d("reset");
		
		this.operationsCompleted.set(0);
		this.operationsFailed.set(0);
	}
	
	public synchronized int getCompleted() {
		return this.operationsCompleted.get();
	}
	
	public synchronized int getFailed() {
		return this.operationsFailed.get();
	}
	
	/**
	 * Call to say that one operation has completed
	 * @param success if the operation was a success. 'success' is entirely up to the caller.
	 */
	public synchronized void increment(final boolean success) {
		LOG.d("Increment. success: %s", success);
		
		// Completed counts every operation, failures included, so successes equal getCompleted()
		// minus getFailed().
		this.operationsCompleted.incrementAndGet();
		
		if(success) return;
		
		this.operationsFailed.incrementAndGet();
	}
}
