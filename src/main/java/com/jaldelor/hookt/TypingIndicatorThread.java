package com.jaldelor.hookt;

import android.os.Bundle;
import android.os.Handler;

import com.jaldelor.hookt.exception.TypingIndicatorThreadFinishedException;
import com.jaldelor.hookt.service.GlobalMessage;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Posts one typing indicator update (message 902) per queued contact id in queue order, at most
 * one every 5 s, then posts one without a contactId and ends. A thread runs only once, so a
 * finished one cannot take more items.
 */
public class TypingIndicatorThread extends Thread {
    private static final long PROCESSING_DELAY_PERIOD_MS = 5000;
    
    /**
     * READY is waiting to be sent, ABORTED is skipped, DONE was sent and is never queued again.
     */
    public static enum QueueState {
        READY,
        ABORTED,
        DONE
    }

	private ArrayList<String> mQueue                        = null;
	private Hashtable<String, QueueState> mQueueState     = null;
    private Handler mHandler                                 = null;
    private boolean mFinished                             = false;
    private String mCurrentQueueItem                     = null;

	public TypingIndicatorThread(final Handler handler) {
        mQueue      = new ArrayList<String>();
        mQueueState = new Hashtable<String, QueueState>();
        mHandler    = handler;
	}

	// Returns true if the item is queued for processing, false if it is null or already done.
    public boolean enqueue(final String queueItem) throws TypingIndicatorThreadFinishedException {
        if(null == queueItem)
            return false;
        
        synchronized(mQueueState) {
            if(mFinished)
                throw new TypingIndicatorThreadFinishedException();
            
            // An id enters mQueue only once; re-enqueueing an ABORTED id makes it READY at its old
            // place, so it is sent only if the loop has not yet passed it.
            if(mQueueState.containsKey(queueItem)) {
                switch(mQueueState.get(queueItem)) {
                case READY:
                    return true;
                case ABORTED:
                    mQueueState.put(queueItem, QueueState.READY);
                    return true;
                case DONE:
                    return false;
                }
            }
            
            mQueue.add(queueItem);
            mQueueState.put(queueItem, QueueState.READY);
    
            // Notify the queue state that the queue item has been added.
            mQueueState.notifyAll();
        }
        
        return true;
    }
    
    /**
     * Marks a READY id ABORTED so the loop skips it, and cuts the wait short if it is the item
     * being processed. Returns false for null, unknown or DONE ids.
     */
    public boolean dequeue(final String queueItem) {
        if(null == queueItem)
            return false;
        
        synchronized(mQueueState) {
            if(mQueueState.containsKey(queueItem)) {
                switch(mQueueState.get(queueItem)) {
                case READY:
                    // If the current queue is currently asleep "processing" the item then
                    // interrupt it so that we can start processing the next item.
                    if(queueItem.equals(mCurrentQueueItem))
                        try {
                            this.interrupt();
                        }
                        catch (SecurityException e)
                        {
                            // The user doesn't have permission to interrupt this thread.
                        }
                    mQueueState.put(queueItem, QueueState.ABORTED);
                    return true;
                case ABORTED:
                    return true;
                case DONE:
                    return false;
                }
            }
        }
        
        return false;
    }

    public QueueState getState(final String queueItem) {
        if(null == queueItem)
            return null;
        
        return mQueueState.get(queueItem);
    }
    
    public boolean isFinished() {
      return mFinished;
    }
    
	@Override
	public void run() {
    	int i = 0;
    	while(true) {
    		synchronized(mQueueState) {
	    		// mFinished is set under the lock, so a concurrent enqueue either lands before
	    		// this check or throws.
	    		if(i >= mQueue.size()) {
	    		    postTypingIndicatorUpdate(null);
	    			mFinished = true;
	    			return;
	    		}
	    		
	    		mCurrentQueueItem = mQueue.get(i);
	    		
    			if(QueueState.READY == mQueueState.get(mCurrentQueueItem)) {
    			    // Send out the most recent display state update -
	    		    // this needs to be sent out as soon as possible so that
                    // we minimize lag, and thus inaccuracy, in our typing
                    // indicator requests.
	    		    
	    		    // Post the data and handle the response on the main UI
	    		    // thread.
    			    postTypingIndicatorUpdate(mCurrentQueueItem);
    
	    			// Wait for X seconds before processing the next item.
	    			// We put this wait here since the UI is already up to date,
	    			// thanks to the postTypingIndicatorUpdate().  Now we want to
	    			// wait a bit before sending out an update to the next queue
	    			// item.
	                long startTime = System.currentTimeMillis();
	                // wait releases the lock so enqueue and dequeue can run meanwhile; the time is
	                // recomputed because the notifyAll in enqueue wakes it early. Woken after 2000
	                // ms, it waits 3000 more.
	                for (
	                    long remainingTime = PROCESSING_DELAY_PERIOD_MS;
	                    (remainingTime > 0);
	                    remainingTime = PROCESSING_DELAY_PERIOD_MS - (System.currentTimeMillis() - startTime)
	                ){
	                    try {
	                        mQueueState.wait(remainingTime);
	                    } catch(InterruptedException ex) {
	                        // the user interrupted this wait
	                        // break out of it and process the next queue item
	                        break;
	                    }
	                }

	                // Clear an interrupt that arrived after the wait ended so it
	                // does not cut the next item's wait short.
	                Thread.interrupted();

                    // Set the queue item's state to DONE, signifying that the
	    			// typing indicator update was completed.
	    			mQueueState.put(mCurrentQueueItem, QueueState.DONE);
	    		}
	    		
	    		// Items that are not READY are passed over without delay.
	    		i++;
    		}
    	}
	}
	
	private boolean postTypingIndicatorUpdate(final String queueItem) {
        final Bundle data = new Bundle();
        if(null != queueItem)
            data.putString("contactId", queueItem);

        return AppHelper.forwardMessage(mHandler, GlobalMessage.MSG_TYPING_INDICATOR_UPDATE, data);
	}
}
