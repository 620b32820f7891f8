/*
 * Sends the same SMS body to many numbers on a background thread and reports to an
 * ISMSThreadListener. Numbers come from the constructor or, when loading favorites, from starred
 * mobile contacts loaded inside run. Each message is split into parts: sendSMS counts them on this
 * thread, while a broadcast receiver counts sent confirmations and their success or failure under
 * a shared lock. run waits on that lock for confirmations, up to five seconds per recipient, then
 * unregisters the receiver, sends usage data and calls onSMSThreadComplete with part counts.
 * Listener calls come as start, then either one failure or one complete.
 */
package com.jaldelor.hookt.integration;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.BaseActivityHelper;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SendSMSThread extends Thread {

    /**
     * The same action is used for the sent PendingIntents and the receiver's IntentFilter, so the
     * two must match.
     */
    private final static String SENT_BROADCAST_INTENT_STR = "SMS_SENT";
    /**
     * The wait is scaled by recipients sent to, not parts: three recipients allow up to 15000 ms
     * in total.
     */
    private final static long WAIT_PER_MSG_MS = 5000L; // max wait for send confirmations, per message
    /**
     * Static, so it is one lock for every instance; a notifyAll from one thread's receiver can
     * wake another thread's wait, which is why the wait loop rechecks its own counts.
     */
    private final static Object sLOCK = new Object();
   
    public interface ISMSThreadListener {
        //notifies on the start of the sms thread
        void onSMSThreadStart();
        //notifies on failure before any sms is sent
        void onSMSThreadFailure(int errorMessageID);
        //notifies on completion of sending
        void onSMSThreadComplete(int count, int failures);
        
        void SMSSent(int segments);
        void SMSSendError(int sement, int resultCode);
        
    }

    /**
     * Pause after each recipient before sending to the next.
     */
    private static final int SMS_WAIT_TIME = 200; // in ms

	private BaseActivityHelper mActivityHelper = null;

    private ArrayList<String> mPhoneNumbers = null;
    private BroadcastReceiver mSendStatusReceiver = null;
    private boolean mLoadStarredContacts = false;

    /**
     * second is the body that is sent; first is only passed as a label to usage data and Flurry.
     */
    private Pair<String, String> mSmsText = null;
    
    /**
     * Incremented by sendSMS once per message part, before that part is handed to SmsManager.
     */
    private int mTotalChunks = 0;
    /**
     * Incremented by the receiver, which runs on the app's main thread, under sLOCK.
     */
    private int mChunksConfirmed = 0;
    private int mTotalSent = 0;
    private int mSuccessful = 0;
    private int mFailed = 0;
    
    /**
     * Set once onSMSThreadFailure is called so onSMSThreadComplete is not also sent.
     */
    private boolean mFailNotified = false;
    
    private ISMSThreadListener mListener;
    

    /**
     * Rejects a null listener up front, since run calls it without checks.
     */
    private SendSMSThread(BaseActivityHelper activityHelper, ISMSThreadListener listener) {
    	mActivityHelper = activityHelper;
    	mListener = listener;
    	if (mListener == null) {
    		throw new NullPointerException("listener cannot be null");
    	}
    }
    
    /**
     * A null smsText leaves mSmsText null, and run reads it once there are recipients, so callers
     * pass a non-null pair.
     */
    public SendSMSThread(BaseActivityHelper activityHelper, ISMSThreadListener listener, ArrayList<String> phoneNumbers, Pair<String, String> smsText) {

    	this(activityHelper, listener);

    	mPhoneNumbers = phoneNumbers;

        if (smsText != null) {
            mSmsText = smsText;
        }       
        
    }
    
    /**
     * With loadFavorites false, mPhoneNumbers stays null and run reports the no-mobile-contacts
     * failure.
     */
    public SendSMSThread(BaseActivityHelper activityHelper, ISMSThreadListener listener, Pair<String, String> smsText, boolean loadFavorites) {
    
    	this(activityHelper, listener);
       
    	if (smsText != null) {
            mSmsText = smsText;
        }  
    	
    	mLoadStarredContacts = loadFavorites;
    	
    }


    @Override
    public void run() {

        // Reset so each run counts from zero.
        mTotalChunks = 0;
        mChunksConfirmed = 0;
        mTotalSent = 0;
        mSuccessful = 0;
        mFailed = 0;
        mFailNotified = false;

        // Registered before any send so no sent broadcast arrives without a receiver.
        prepareStatusReceiver();

        mListener.onSMSThreadStart();

        try {
                      
            if (mLoadStarredContacts) {

            	//load starred contacts
                HashMap<String, AndroidContact> androidContactsHash = AndroidContactProvider.quickLoadContacts(
                        mActivityHelper.getActivity(),
                        true,
                        AndroidContactProvider.AndroidContactLoadType.MOBILE_ONLY,
                        true);
                
                // Phone lists are appended as they come, so a number on two contacts gets the
                // message twice.
                mPhoneNumbers = new ArrayList<String>();

				Collection<AndroidContact> androidContacts = androidContactsHash.values();
				for (AndroidContact c : androidContacts) {
					mPhoneNumbers.addAll(c.getPhoneList());
				}
                
            }

            if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) {
                airGLogger.w("No recipients selected");
        		if (mListener != null) {
                    mListener.onSMSThreadFailure(R.integer.result_invite_failed_no_mobile_contacts);
                    mFailNotified = true;
        		}
            } else if (TextUtils.isEmpty(mSmsText.second)) {
                airGLogger.w("Empty SMS Message body");

        		if (mListener != null) {
                    mListener.onSMSThreadFailure(R.integer.result_invite_failed_no_message);
                    mFailNotified = true;
        		}
            } else {
                // A number whose send throws is logged and skipped, or rethrown when crashOnErrors
                // is set; mTotalSent counts only numbers whose send call returned.
                for (String phoneNum : mPhoneNumbers) {
                    try {
                        sendSMS(phoneNum, mSmsText.second);
                        mTotalSent++;
                        Thread.sleep(SMS_WAIT_TIME);
                    } catch (Exception e) {
                        airGLogger.e(e);
                        if (airGConfig.crashOnErrors()) {
                        	throw new RuntimeException(e.toString());
                        }
                    }
                }
            }

        } finally {
            if (mTotalSent != 0)
            {
                synchronized(sLOCK) {
                    try {
                        // Example: two recipients give 10000 ms; woken after 3000 ms with parts
                        // outstanding, the loop recomputes 7000 ms from the deadline and waits
                        // again.
                        long remaining = mTotalSent*WAIT_PER_MSG_MS;
                        long deadline = SystemClock.elapsedRealtime() + remaining;
                        while (mChunksConfirmed < mTotalChunks && remaining > 0) {
                            sLOCK.wait(remaining); // wait for send confirmations, or until the timeout
                            remaining = deadline - SystemClock.elapsedRealtime();
                        }
                    } catch (InterruptedException e) {
                        airGLogger.e(e);
                    }
                }
            }
            
            // cleanup
            mActivityHelper.getActivity().getApplicationContext().unregisterReceiver(mSendStatusReceiver);
            // Usage data is sent only when at least one recipient was sent to, and counts
            // recipients, not parts.
            if (mTotalSent > 0)
            {
                AppHelper.sendSMSInviteUsageData(mActivityHelper, mPhoneNumbers, mSmsText.first);
                
                if (mLoadStarredContacts) {
                	Flurry.sendSMSInviteFavorites(mTotalSent, mSmsText.first);
                } else {
                	Flurry.sendSMSInvite(mTotalSent, mSmsText.first);
                }
            }
        }

		// Runs only when run completes normally; when crashOnErrors rethrows, the finally cleanup
		// runs but neither listener call does.
		if (!mFailNotified) {
    		int successful;
    		int failed;
    		// Read under the lock because the receiver updates these counts from another thread.
    		synchronized(sLOCK) {
    			successful = mSuccessful;
    			failed = mFailed;
    		}
    		mListener.onSMSThreadComplete(successful, failed);
		}

    }

    private void prepareStatusReceiver() {
        mSendStatusReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                // RESULT_OK counts a sent part as successful; any other code counts as a
	                // failure and is passed to SMSSendError.
	                switch (getResultCode()) {
	                    case Activity.RESULT_OK:
	                        airGLogger.d("OK");
	                        mListener.SMSSent(mChunksConfirmed);
	                        synchronized(sLOCK) {
	                            mSuccessful++;
	                        }
	                        break;
	                    default:
	                        airGLogger.d("FAILED");
	                        mListener.SMSSendError(mChunksConfirmed, getResultCode());
	                        synchronized(sLOCK) {
	                            mFailed++;
	                        }
	                        break;
	                }
	                // Notifies the waiter when the confirmed count reaches the total counted so
	                // far.
	                synchronized(sLOCK) {
	                    mChunksConfirmed++;
	                    airGLogger.d("%d/%d chunks confirmed", mChunksConfirmed, mTotalChunks);
	                    if (mChunksConfirmed == mTotalChunks) {
	                        // let the waiting thread know that all chunks are confirmed
	                        sLOCK.notifyAll();
	                    }
	                }
	            }
            };
    
        // Registered on the application context, and unregistered there by run, with the same
        // action as the sent intents.
        mActivityHelper.getActivity().getApplicationContext().registerReceiver(mSendStatusReceiver, new IntentFilter(SENT_BROADCAST_INTENT_STR));

    }

    private void sendSMS(String phoneNumber, String message) {      

        SmsManager sms = SmsManager.getDefault();
        // Splits the body into parts that each fit one SMS; a short body yields a single part.
        ArrayList<String> messageArray = sms.divideMessage(message);//We need to break up messages beyond 160 chars.
        
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();

        for(int ii =0; ii < messageArray.size(); ii++)
        {
            Intent sentIntent = new Intent(SENT_BROADCAST_INTENT_STR);
            // Request code 0 and an identical intent make every part share one PendingIntent, so
            // the receiver counts broadcasts rather than telling parts apart.
            PendingIntent sentPI = PendingIntent.getBroadcast(mActivityHelper.getActivity(), 0, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            sentIntents.add(sentPI);
            mTotalChunks++;
        }

        // No delivery intents are given; only sent status is tracked.
        sms.sendMultipartTextMessage(phoneNumber, null, messageArray, sentIntents, null);

    }
}
