package com.jaldelor.hookt.util;

/**
 * If an operation will happen asynchronously then {@link #setStarted()} should be called when the operation starts and
 * {@link #setFinished(boolean, Object)} should be called when the operation has finished
 * so that the started/finished/result can all be handled properly in a thread-safe fashion.
 * 
 * Sample usage:
 * <code>
 * 		final OperationLock $LOCK = new OperationLock(true);
 * 		protected String doInBackground (String... params) {
 * 			// Request
 * 			synchronized($LOCK) {
 * 				$LOCK.setStarted();
 * 			}
 * 			loadDataAsync($LOCK);
 * 
 * 			// Block
 * 			synchronized($LOCK) {
 * 				while ($LOCK.inProgress()) {
 * 					try {
 * 						$LOCK.wait();
 * 					} catch (InterruptedException e) {}
 * 				}
 * 			}
 * 			
 * 			// Result
 * 			return $LOCK.result();
 *		}
 *
 *		private void loadDataAsync(final OperationLock mLock) {
 *
 *			/// Run aync op
 *
 *			synchronized (mLock) {
 *				mLock.setFinished(true, null);
 *			} 
 *		}
 * 
 */
public final class OperationLock {
	private boolean mSucceeded;
	private Object mResult;
	private final boolean autoNotifyAll;
	
	private State mState = State.IDLE;
	private enum State {
		IDLE, RUNNING, DONE
	}
	
	/**
	 * With this constructor nothing is notified; waiters must be woken by the caller.
	 */
	public OperationLock() {
		autoNotifyAll = false;
	}
	
	/**
	 * Create a Lock
	 * @param autoNotifyAll - if true, then when the operation starts/finishes this will automatically inform other
	 * 		threads by calling {@link Object#notifyAll()}.
	 */
	public OperationLock(boolean autoNotifyAll) {
		this.autoNotifyAll = autoNotifyAll;
	}
	
	/**
	 * Must be called before the asynchronous work is launched, or a fast setFinished would be
	 * overwritten by RUNNING and inProgress() would never turn false.
	 */
	public synchronized void setStarted() {
		mState = State.RUNNING;
		if(autoNotifyAll) {
			notifyAll(); 
		}
	}
	
	/**
	 * Set the operation as done and store success and result.
	 */
	public synchronized void setFinished(boolean succeeded, Object result) {
		mResult = result;
		mSucceeded = succeeded;
		mState = State.DONE;
		if (autoNotifyAll) {
			notifyAll();
		}
	}
	
	public synchronized boolean inProgress() {
		return mState == State.RUNNING;
	}
	
	/**
	 * Query the operation and check that it has started.
	 * 
	 * @return <code>true</code> once the operation has started
	 * @throws IllegalStateException 
	 * 			if the operation has not started yet!.
	 */
	public synchronized boolean finished() {
		if (mState == State.IDLE) {
			throw new IllegalStateException("Operation is not yet started");
		}
		return true;
	}
	/**
	 * Returns the parameter if the operation is finished, else it throws an exception.
	 * @throws IllegalStateException
	 */
	private Object doneOrDie (Object result) {
		if (mState != State.DONE) {
			throw new IllegalStateException("Operation is not yet complete");
		}
		return result;
	}
	
	
	/**
	 * Check the result of the operation.
	 * @return <code>true</code> if the operation succeeded
	 * @throws IllegalStateException if there is no result - either because the operation has not started or it hasn't finished
	 */
	public synchronized boolean didSucceed() {
		// mSucceeded is boxed to pass through doneOrDie and unboxed on return.
		return (Boolean) doneOrDie(mSucceeded);
	}
	
	/**
	 * Retrieve the result of the operation.
	 * @return the result (can be <code>null</code> which <code>null</code> could also be success or failure!)
	 * @throws IllegalStateException if there is no result - either because the operation has not started or it hasn't finished
	 */
	public synchronized Object result() {
		return doneOrDie(mResult);
	}
	
}
