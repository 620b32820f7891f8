/*
 * Runs a thread that drains a queue of Android Messages whose what values lie in a fixed range and
 * passes each, parsed, to the subclass's handleMessage. Any thread may add messages through
 * putMessage; terminate clears the queue, sets the stop flag and interrupts a blocking take.
 * Exceptions from handling become error replies to the sender unless the thread is stopping, and
 * onThreadStop runs once when the loop ends.
 */
package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;

public abstract class BaseMessageProcessThread extends Thread {
	public abstract void handleMessage(Messenger msger, Bundle msgData, airGMessage parsedMessage) throws SSLException;
	
	/**
	 * Created with no capacity bound (Integer.MAX_VALUE), so offer in putMessage returns without
	 * waiting.
	 */
	private final LinkedBlockingQueue<Message> mMessageQueue = new LinkedBlockingQueue<Message>();
	private volatile boolean mTerminate=false;
	
	protected CommunicationService mCommService=null;
	private MessageRange mMessageRange = null;
	
	public BaseMessageProcessThread(final CommunicationService commService, final int msgRangeStart, final int msgRangeEnd) {
		mCommService = commService;
		mMessageRange = new MessageRange(msgRangeStart, msgRangeEnd);
	}
	
	@Override
	public void run() {
		airGLogger.v("Message process queue is started "+getName(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		
		try { 
			// The flag and account deletion are checked on both sides of the blocking take, so a
			// message taken after a stop is not handled.
			while(mTerminate==false) try {
				if (mTerminate || mCommService.isDeletingAccount()) return;
				Message msg = mMessageQueue.take();
				if (mTerminate || mCommService.isDeletingAccount()) return;
				processMessage(msg);
			} catch (InterruptedException e) {
				airGLogger.e("Queue is interrupted: "+getName(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
				if(mTerminate) return;
			}
		} finally {
			onThreadStop();
			airGLogger.e("Queue is stopped "+getName(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	}
	
	public final boolean isMessageInRange(Message msg) {
		return mMessageRange.isInRange(msg.what);
	}
	
	/**
	 * A message outside this thread's range throws instead of being queued.
	 */
	public boolean putMessage(Message msg) {
		if (!isMessageInRange(msg))
			throw new MessageOutOfProcessQueueRangeException(msg.what + " is out of range for " + this.getName());
	    return mMessageQueue.offer(msg); //add without block
	}

	public void terminate() {
		// Clearing first keeps pending messages from running; the interrupt frees a thread blocked
		// in take.
		mMessageQueue.clear();
		mTerminate=true;
		
		interrupt();
	}
	
	/**
	 * Called by the looping thread. Children should perform any thread cleanup here. 
	 */
	public void onThreadStop() {
		
	}

	/**
	 * Parse and then handle message. Running on the message queue thread. 
	 */
	private final void processMessage(Message msg){
		Messenger msger = null;
		airGMessage parsedMessage = null;
		
		Bundle bundle;
		
		
		try	{
			msger = msg.replyTo;

			bundle = msg.getData();
			parsedMessage = airGMessage.parse(bundle);
			
			handleMessage(msger, bundle, parsedMessage);
		} 
		catch (Exception e) {
			// After terminate, failures are swallowed with no log or reply.
			if(!mTerminate) {
				airGLogger.e(e);
            
				airGLogger.logToFileWithTimeStamp("--AppThread: " + e.toString());
            
				if(parsedMessage != null) {
					airGLogger.e(parsedMessage.toString(), null);
				}
            
				// An invalid user goes to the auth error path; other failures reply to the sender
				// with "originalMsgType" set and network or SSL errors mapped to their own types.
				if(e instanceof InvalidUserException) {
					ServiceHelper.forwardAuthErrorMessage(mCommService);
				}
				else {
					Bundle errorInfo = new Bundle();
					errorInfo.putInt("originalMsgType", msg.what);                

					int errorType = GlobalMessage.MSG_SERVICE_ERROR;
					if(e instanceof NetworkServiceException) {
						errorType = GlobalMessage.MSG_NO_NETWORK_CONNECTION;
					}
					else if (e instanceof SSLException) {
						errorType = GlobalMessage.MSG_SSL_CONNECTION_ERROR;
					}
					else {
						airGLogger.e(e);
					}

					ServiceHelper.replySuccessMessage( mCommService, msger, errorType, errorInfo);
				}
			}
		}
	}
}
