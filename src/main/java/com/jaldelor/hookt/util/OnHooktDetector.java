/*
 * Looks up whether a phone number belongs to a Hookt user, returning that user's id or null. On
 * the background thread it hashes the number with PhoneNumberHasher and, if a hash results, sends
 * it to ServerAPI.userLookup. It then blocks on an OperationLock until a callback records the
 * outcome. onPostExecute hands the id to the client on the main thread.
 */
package com.jaldelor.hookt.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

public final class OnHooktDetector extends AsyncTask<String, Void, String> {
	/**
	 * Implement this interface to receive callback/results. Your 
	 * {@link OnHooktDetectorClient#onQueryComplete(String)} will be called with 
	 * either a valid (non-empty) userId if the phone number represents a valid user on Hookt
	 * or with null (or an empty string) otherwise. 
	 */
	public interface OnHooktDetectorClient {
		void onQueryComplete(String hooktUserId);
	}
	
	//
	// NON-STATIC MEMBERS
	//
	
	private final Log.Tagged LOG = Log.tag("OnHookt");

	private final Context mContext;
	private final OnHooktDetectorClient mClient;
	
	private String input;
	
	public OnHooktDetector (Context context, OnHooktDetectorClient client) {
		mContext = context;
		mClient = client;
	}
	
	@Override
	protected String doInBackground (String... params) {
		// Only the first argument is used.
		input = params[0];
		String hash = new PhoneNumberHasher(mContext).tryHash(input);
		
		String userId = null;
		
		if (!TextUtils.isEmpty(hash)) {
			final OperationLock $LOCK = new OperationLock(true);
			final BaseServerApiCallback callback = new BaseServerApiCallback() {
				@Override public void onSuccess(Object... results) {
					synchronized($LOCK) {
						final String hooktUserId = extractUserId(results);
						// An empty id is stored with a failed flag, but it is still stored, so the
						// client may get an empty string rather than null.
						$LOCK.setFinished(!TextUtils.isEmpty(hooktUserId), hooktUserId);
					}
				};
				@Override public void onFailure(int errorCode, int httpStatus, Object... results) {
					LOG.e("Failed to determine if %s is on Hookt )%d/%d)", input, errorCode, httpStatus);
					synchronized ($LOCK) {
						$LOCK.setFinished(false, null);
					}
				};
			};
			
			// Request
			synchronized($LOCK) {
				// The lock is marked RUNNING before the request goes out, so a callback that
				// finishes at once leaves it DONE rather than having it reset to RUNNING.
				$LOCK.setStarted();
			}
			ServerAPI.get().userLookup(callback, hash);
			
			// Block
			synchronized($LOCK) {
				while ($LOCK.inProgress()) {
					try {
						// Interrupts are swallowed; the loop ends only once a callback has set the
						// state to DONE.
						$LOCK.wait();
					} catch (InterruptedException e) {}
				}
			}
			
			// Result
			userId = (String)$LOCK.result();
		}
		
		return userId;
	}
	
	@Override
	protected void onPostExecute (String hooktUserId) {
		mClient.onQueryComplete(hooktUserId);
	}
	
	private String extractUserId (Object... results) {
		if (results[0] instanceof String) {
			return (String)results[0];
		}
		
		return null;
	}
}
