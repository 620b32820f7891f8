package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

/**
 * This the handler for the Messenger exposed by the Communication Service.  This receives incoming 
 * requests and passes/queues them up to the appropriate thread.
 */
public class ServiceMainMessengerHandler extends Handler {

	/**
	 * This limit applies to each of the four joins in waitForTheadsToFinish, so a full wait can
	 * take up to 80 seconds.
	 */
	private static final long THREAD_TERMINATE_WAITING_TIME_MS = 20*1000; // 20 Seconds
	
	// the high priority background thread (for handling timing critical requests) 
	private BackgroundHighPriorityThread mBgHighPriorityThread;
	
	// the application thread for non-timing critical, but fast requests that
	// impact the "main" app.  (getmessages, account actions etc)
	private BackgroundApplicationThread mBgAppThread;
	
	// the application thread for non-timing critical, but slow requests which should not interrupt the
	// the more responsive requests.
	private BackgroundLowPriorityThread mBgLowPriorityThread;
	
	// the thread that sends IMs
	private IMSendingThread mIMSendingThread;
	
	// communication service instance
	private CommunicationService mCommService = null;
	/**
	 * Send handler
	 *  
	 * @param commService - client service
	 */
	
	public ServiceMainMessengerHandler(CommunicationService commService){
		
		this.mCommService = commService;
		startMessageThreads();
	}
	
	/**
	 * Starts the message handling threads.
	 */
	
	void startMessageThreads(){
		
		// Every thread field must be null first. waitForTheadsToFinish clears them, so a restart
		// must come after that call.
		if (this.mBgAppThread != null || this.mBgHighPriorityThread != null || 
				this.mBgLowPriorityThread != null || this.mIMSendingThread != null){
			throw new RuntimeException("startMessageThreads: some threads are already running");
		}
		
		// create the threads
		this.mBgHighPriorityThread = new BackgroundHighPriorityThread(this.mCommService);
		this.mBgAppThread = new BackgroundApplicationThread(this.mCommService);
		this.mBgLowPriorityThread = new BackgroundLowPriorityThread(this.mCommService);
		this.mIMSendingThread = new IMSendingThread(this.mCommService);
		
		// start the threads
		this.mBgHighPriorityThread.start();
		this.mBgAppThread.start();
		this.mBgLowPriorityThread.start();
		this.mIMSendingThread.start();
	}
	
	@Override
	public void handleMessage(Message msg){
		
		// 97777: looper test message
		if (msg.what == GlobalMessage.MSG_LOOPER_TEST){
			airGLogger.v("ServiceMainMessengerHandler got MSG_LOOPER_TEST", DebugConfig.DEBUG_TAG_COMM_SERVICE_MSG_QUEUE);
		}else {
			
			Messenger replyTo = null;
			airGMessage airgMessage = null;
			
			try{
				// A message without a target is dropped with no reply.
				if (msg.getTarget()== null){
					airGLogger.e( " NULL target msg, should not be handled ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
					airGLogger.logToFileWithTimeStamp("--ServiceMainMessagerHandler: NULL target msg, should not be handled ");
					
					return;
				}

				replyTo = msg.replyTo;
				Bundle data = msg.getData();
				airgMessage = airGMessage.parse(data);
				
				// The sender is registered before the account-deletion check, so even rejected
				// requests register their messenger.
				mCommService.registerMessenger(replyTo, airgMessage, data);

				// While an account is being deleted, each request gets a failure reply with code
				// -1 and every messenger gets broadcast 910. Nothing is distributed in that state.
				if (mCommService.isDeletingAccount()) {
					ServiceHelper.replyMessage(mCommService, replyTo, airgMessage.getType(), null, false, -1);
					ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_IS_SIGNING_OUT, null);
					return;
				}
				else 
					mCommService.checkLogin(replyTo, data);
				
				// Type 3 needs nothing beyond registration and the login check. Other messages are
				// queued via airGMessage.copy, because the Looper recycles msg once handleMessage
				// returns.
				if (!(airgMessage.getType() == GlobalMessage.MAIN_MSG_REGISTER_MESSENGER ||  distributeMessage(airGMessage.copy(msg)))) { 
					// we got a message which does not belong to any thread
					if ( msg.what == GlobalMessage.MSG_SIGN_OUT){
						airGLogger.v("ServiceMainMessengerHandler MAIN_MSG_SIGN_OUT", DebugConfig.DEBUG_TAG_COMM_SERVICE);
						mCommService.handleSignOutMsg(replyTo, airgMessage, data);
					}else{
						replyServiceError(replyTo, mCommService.getString(R.string.service_could_not_handle_request));
					}
				}
			} catch(MessageOutOfProcessQueueRangeException e){
				airGLogger.e(e);
				throw e;
				
			}catch(Exception e){
				
				// The nested try keeps a failure while reporting the error from leaving
				// handleMessage.
				try{
					if (airgMessage != null){
						airGLogger.v(airgMessage.toString(), null);
					}
					
					replyServiceError(replyTo, e.toString());
					airGLogger.e(e);
					airGLogger.logToFileWithTimeStamp("-- MainThread err " + e.toString());
				}catch(Exception ee){
					
					airGLogger.e(ee);
				}
			}
		}
	}
	
	private void replyServiceError(Messenger replyTo, String estr){
		
		Bundle data = new Bundle();
		data.putString("serviceError", estr);
		// Errors go out as success replies with what -2 and the error text under "serviceError".
		ServiceHelper.replySuccessMessage(mCommService, replyTo, GlobalMessage.MSG_SERVICE_ERROR, data);
	}
	
	/**
	 * Stops the message threads
	 */
	
	void stopMessageHandlerThreads(){
		
		airGLogger.d("**** quit message handler threads ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		
		// Each thread is flagged and then interrupted, which wakes it if it is blocked. Nothing
		// here waits for the threads or clears the fields; waitForTheadsToFinish does that.
		terminateMessageProcessThread(this.mIMSendingThread);
		terminateMessageProcessThread(this.mBgHighPriorityThread);
		terminateMessageProcessThread(this.mBgAppThread);
		terminateMessageProcessThread(this.mBgLowPriorityThread);
	}
	
	private void terminateMessageProcessThread(BaseMessageProcessThread t){
		
		if (t!= null){
		
			try{
				t.terminate();
				t.interrupt();
				
			}catch(Exception e){
				airGLogger.e(e.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
		}
	}
	
	/**
	 * Waits for all threads to terminate
	 */
	
	void waitForTheadsToFinish(){
		
		// wait until threads terminate
		try {
			
			// The threads are joined in a fixed order: high priority, app, IM sending, low
			// priority. Each field is cleared even if its thread is still alive after the timeout.
			if (this.mBgHighPriorityThread != null && this.mBgHighPriorityThread.isAlive()){
				this.mBgHighPriorityThread.join(THREAD_TERMINATE_WAITING_TIME_MS);
			}
			
			airGLogger.d("----Joined bg high priority thread------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
		} catch (InterruptedException e) {
			airGLogger.e(e);
		}
		
		this.mBgHighPriorityThread = null;
		
		try {
			// now do the back ground application thread
			if (this.mBgAppThread != null && this.mBgAppThread.isAlive()){
				this.mBgAppThread.join(THREAD_TERMINATE_WAITING_TIME_MS);
			}
			airGLogger.d("----Joined bg app thread------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
		} catch (InterruptedException e) {
			airGLogger.e(e);
		}
		this.mBgAppThread = null;

		try {
			// now the the sending thread
			if (this.mIMSendingThread != null && this.mIMSendingThread.isAlive()){
				
				this.mIMSendingThread.join(THREAD_TERMINATE_WAITING_TIME_MS);
			}
			airGLogger.d("----Joined im sending thread ------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
		} catch (InterruptedException e) {
			airGLogger.e(e);
		}
		this.mIMSendingThread = null;
		
		try {
			// now the the background low priority thread
			if (this.mBgLowPriorityThread != null && this.mBgLowPriorityThread.isAlive()){
				
				this.mBgLowPriorityThread.join(THREAD_TERMINATE_WAITING_TIME_MS);
			}
			airGLogger.d("----Joined background LP thread------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
		} catch (InterruptedException e) {
			airGLogger.e(e);
		}
		this.mBgLowPriorityThread = null;
	}
	
	/**
	 * Distributes the given message to one of our threads.
	 * @param msg
	 * @return - true if we were able to process the message and false otherwise
	 */
	
	private boolean distributeMessage(Message msg){
		
		
		boolean putSucceeded = false;
		
		// A null message returns false, which the caller treats as not handled.
		if (msg == null)
			return putSucceeded;
		
		// Ranges are checked in the order IM sending, high, app, low, and the first match wins. If
		// no range matches, false is returned.
		if (this.mIMSendingThread.isMessageInRange(msg)){
			
			if (this.mIMSendingThread.isAlive()){
				putSucceeded =this.mIMSendingThread.putMessage(msg);
			}
			
			// If the thread is dead or refuses the message, it is terminated without a join and
			// replaced by a new one. The message is retried once on the new thread, and that
			// result is returned.
			if (!putSucceeded){
				airGLogger.e("forward msg to IMSendingT failed, restart thread", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				
				// then we need to restart the thread
				this.mIMSendingThread.terminate();
				this.mIMSendingThread = new IMSendingThread(this.mCommService);
				this.mIMSendingThread.start();

				putSucceeded =this.mIMSendingThread.putMessage(msg);
			}
		}else if (this.mBgHighPriorityThread.isMessageInRange(msg)){
			
			if (this.mBgHighPriorityThread.isAlive()){
				putSucceeded =this.mBgHighPriorityThread.putMessage(msg);
			}
			
			if (!putSucceeded){
				airGLogger.e("forward msg to BgHP failed, restart thread", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				// then we need to restart the thread
				this.mBgHighPriorityThread.terminate();
				this.mBgHighPriorityThread = new BackgroundHighPriorityThread(this.mCommService);
				this.mBgHighPriorityThread.start();

				putSucceeded =this.mBgHighPriorityThread.putMessage(msg);
			}
		}else if (this.mBgAppThread.isMessageInRange(msg)){
			if (this.mBgAppThread.isAlive()){
				putSucceeded =this.mBgAppThread.putMessage(msg);
			}

			if (!putSucceeded){
				airGLogger.e("forward msg to BgApp failed, restart thread", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				// then we need to restart the thread
				this.mBgAppThread.terminate();
				this.mBgAppThread = new BackgroundApplicationThread(this.mCommService);
				this.mBgAppThread.start();

				putSucceeded =this.mBgAppThread.putMessage(msg);
			}
			
		} else if (this.mBgLowPriorityThread.isMessageInRange(msg)){
			
			if (this.mBgLowPriorityThread.isAlive()){
				putSucceeded = this.mBgLowPriorityThread.putMessage(msg);
			}

			if (!putSucceeded){
				airGLogger.e("forward msg to Bg LP failed, restart thread", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				// then we need to restart the thread
				this.mBgLowPriorityThread.terminate();
				this.mBgLowPriorityThread = new BackgroundLowPriorityThread(this.mCommService);
				this.mBgLowPriorityThread.start();

				putSucceeded =this.mBgLowPriorityThread.putMessage(msg);
			}
		}
		return putSucceeded;
	}
}
