/*
 * Limits how often read receipts are sent to one post every ten seconds. start creates a timer
 * task that, on each tick, forwards the most recent read message id to the handler as
 * MSG_POST_MESSAGE_READ and then clears it. postMessageRead only replaces the pending id, so
 * several reads between two ticks produce one post. stop sends any pending id and cancels the
 * timer.
 */
package com.jaldelor.hookt;

import android.os.Bundle;
import android.os.Handler;

import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGString;

import java.util.Timer;
import java.util.TimerTask;

public class ReadMessagesThrottle {
	/**
	 * Ten seconds between posts, in milliseconds.
	 */
	private static final long UPDATE_PERIOD = 10000;

	private boolean mIsRunning                        = false;
	private Timer mTimer                              = null;
	private ReadMessagesTimerTask mTimerTask          = null;
	private Handler mHandler                          = null;
	
	public ReadMessagesThrottle(final Handler mainHandler) {
		mHandler = mainHandler;
	}
	
	public void start(final String messageId) {
		// Calls made while running are ignored; the first tick runs at once and posts the starting
		// id.
		if(!mIsRunning) {
			mTimerTask = new ReadMessagesTimerTask(mHandler, messageId);
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(mTimerTask, 0, UPDATE_PERIOD);
			
			mIsRunning = true;
		}
	}
	
	public void stop() {
		if(mIsRunning) {
			mIsRunning = false;
			
			// The pending id is sent before the timer is cancelled, so the last read is not lost.
			mTimerTask.post();
			mTimer.cancel();
		}
	}
	
	public void postMessageRead(final String messageId) {
		if(mIsRunning) {
			// Null or blank ids are dropped, and so are ids posted while stopped.
			if(null != messageId && 0 != airGString.trimString(messageId).length()) {
				mTimerTask.updateLastReadMessageId(messageId);
			}
		}
	}
	
	private class ReadMessagesTimerTask extends TimerTask { 
		private String mLastReadMessageId = null;
		private Handler mHandler             = null;
		
		public void updateLastReadMessageId(final String lastReadMessageId) {
			// Locked because the timer thread reads and clears this id while callers set it.
			synchronized(this) {
				mLastReadMessageId = lastReadMessageId;
			}
		}
		
		public void post() {
			synchronized(this) {
				if(null != mLastReadMessageId) {
					final Bundle data = new Bundle();
					data.putString("messageId", mLastReadMessageId);
					AppHelper.forwardMessage(mHandler, GlobalMessage.MSG_POST_MESSAGE_READ, data);
					mLastReadMessageId = null;
				}
			}
		}
		
		public ReadMessagesTimerTask(final Handler handler, final String initialMessageId) {
			mHandler = handler;
			mLastReadMessageId = initialMessageId;
		}

		@Override
		public void run() {
			post();
		}
	}
}
