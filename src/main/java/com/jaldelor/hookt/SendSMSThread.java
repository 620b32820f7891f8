/*
 * Sends one text to each number through SmsManager on a background thread, counting one pending
 * result per send. The receiver registered in the constructor lowers that count and wakes the
 * thread on each "SMS_SENT" broadcast. After the loop, run waits until the count reaches zero or a
 * deadline passes, then posts the last error string id to the helper's handler. The finally block
 * unregisters the receiver.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;

/**
 * Sends one text to each number on its own thread, then, once the sent results are in, forwards
 * the outcome to the helper's handler under the key "smsStatus".
 */
public class SendSMSThread extends Thread {
	
	private static final String SENT_BROADCAST_INTENT_STR = "SMS_SENT";
	private static final int SMS_WAIT_TIME = 200;
	/**
	 * Longest wait in milliseconds for the sent result of each send.
	 */
	private static final int SMS_RESULT_WAIT_TIME = 5000;
	private static final String[] SMS = {"sms"}; // log message tag
	
	private BaseActivityHelper mActivityHelper = null;
	private ArrayList<String> mPhoneNumbers = null;
	/**
	 * Starts as sms_sent and is overwritten by each failing result. The reported id comes from the
	 * last failure to arrive, or stays sms_sent if no send failed.
	 */
	private int mLastErrorMessageId = R.string.sms_sent;
	private BroadcastReceiver mSendStatusReceiver = null;
	private String mSmsText = "";
	/** Sends whose sent result has not arrived yet; guarded by mLock. */
	private int mResultsPending = 0;
	private final Object mLock = new Object();

	public SendSMSThread(BaseActivityHelper activityHelper, ArrayList<String> phoneNumbers, String smsText) {
		mPhoneNumbers = phoneNumbers;
		mActivityHelper = activityHelper;
		if(airGString.isDefined(smsText))
			mSmsText = smsText;
		
		// Registering in the constructor means the receiver is already listening before run sends
		// anything.
		prepareStatusReceiver();
	}
	
	@Override
	public void run() {
		if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) {
			toast(R.string.no_recipients);
			return;
		}
				
		if (!airGString.isDefined(mSmsText)) {
			toast(R.string.empty_message);
			return;
		}
		
		try {		
			for (String phoneNum : mPhoneNumbers) {
				// Counted before the send, so a result that arrives at once finds its send already
				// included.
				synchronized (mLock) { mResultsPending++; }
				sendSMS(phoneNum, mSmsText);
				//give some time to send the message
				try { sleep(SMS_WAIT_TIME); } catch (Exception e) {}
			}

			// The sent results come later than the sends: wait for them before reporting.
			synchronized (mLock) {
				// The deadline grows with the recipient count. For example, 3 numbers give 3 ×
				// 5000 = 15000 ms, measured from the end of the send loop.
				final long deadline = SystemClock.elapsedRealtime() + (long) SMS_RESULT_WAIT_TIME * mPhoneNumbers.size();
				long remaining;
				// After each wake the loop checks the count and the remaining time again, because
				// notifyAll fires once per result and wait can return early. An interrupt ends the
				// wait, and only the results received so far are reported.
				while (mResultsPending > 0 && (remaining = deadline - SystemClock.elapsedRealtime()) > 0) {
					try { mLock.wait(remaining); } catch (InterruptedException e) { break; }
				}
			}
	
			Bundle data = new Bundle();
			data.putInt("smsStatus", mLastErrorMessageId);
			
			// Message type 908 is sent whether or not every result arrived in time.
			AppHelper.forwardMessage(mActivityHelper.getHandler(), 908, data);
		} finally {
			if(mSendStatusReceiver != null) {
				mActivityHelper.getActivity().unregisterReceiver(mSendStatusReceiver);
			}
		}
	}
	
	private void prepareStatusReceiver() {
		mSendStatusReceiver = new BroadcastReceiver() {
		@Override
            public void onReceive(Context arg, Intent intent) {
				// Carries the number put in by sendSMS, and here it is only used for logging.
				String pn = intent.getStringExtra("p");
				if (pn == null)
					pn = "";
				
				// Result codes not listed here leave the status id unchanged.
				switch (getResultCode()) {
	            case Activity.RESULT_OK:
	            	airGLogger.v("========= send sms RESULT_OK " + pn, SMS);
	            	break;
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	            	airGLogger.v("========= send sms RESULT_ERROR_GENERIC_FAILURE " + pn, SMS);
	            	mLastErrorMessageId = R.string.unknown_error;
	            	break;
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
	            	airGLogger.v("========= send sms RESULT_ERROR_RADIO_OFF " + pn, SMS);
	            	mLastErrorMessageId = R.string.sms_radio_is_off;
	            	break;
	            case SmsManager.RESULT_ERROR_NULL_PDU:
	            	airGLogger.v("========= send sms RESULT_ERROR_NULL_PDU " + pn, SMS);
	            	mLastErrorMessageId = R.string.sms_null_pdu;
	            	break;
	            case SmsManager.RESULT_ERROR_NO_SERVICE:
	            	airGLogger.v("========= send sms RESULT_ERROR_NO_SERVICE " + pn, SMS);
	            	mLastErrorMessageId = R.string.sms_no_service;
	            	break;
	            }
				// Every broadcast counts down once and wakes the thread waiting in run.
				synchronized (mLock) {
					mResultsPending--;
					mLock.notifyAll();
				}
            }
        };
		
        mActivityHelper.getActivity().registerReceiver(mSendStatusReceiver, new IntentFilter(SENT_BROADCAST_INTENT_STR));
		
	}
	
	/**
	 * This thread has no Looper to show a toast on, so it is shown on the main thread.
	 */
	private void toast(final int messageId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivityHelper.getActivity(), mActivityHelper.getActivity().getString(messageId), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void sendSMS(String phoneNumber, String message) {
		Intent sentIntent = new Intent(SENT_BROADCAST_INTENT_STR);
		sentIntent.putExtra("p", phoneNumber);
        // Every send uses request code 0 and the same action, so all sends share one
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its "p" extra with this number.
        PendingIntent sentPI = PendingIntent.getBroadcast(mActivityHelper.getActivity(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        airGLogger.v("========= send sms to " + phoneNumber, SMS);
        
		SmsManager sms = SmsManager.getDefault();
		// The delivery intent is null, so only the sent result is tracked, not delivery to the
		// handset.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
	}
}
