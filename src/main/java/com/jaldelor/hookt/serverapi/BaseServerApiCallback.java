package com.jaldelor.hookt.serverapi;

import com.jaldelor.android.core.util.Log;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Default implementation of {@link IServerAPICallback}
 * 
 */
public class BaseServerApiCallback implements IServerAPICallback {
	/**
	 * Null until onHttpRequestCreated; onSuccess reads its URI, so it expects it to
	 * be set.
	 */
	protected HttpUriRequest mRequest;
	
	@Override
	public void onSuccess(final Object... result) {
		Log.d("ServerAPI", "%s suceeded", mRequest.getURI().toString());
	}

	@Override
	public void onFailure(final int status, final int errorCode, final Object... data) {
		Log.d("ServerAPI", "%s Failed with (%d/%d)", mRequest == null ? null : mRequest.getURI().toString(), status, errorCode);
	}

	@Override
	public void onHttpRequestCreated(final HttpUriRequest request) {
		mRequest = request;
	}

	@Override
	public void cancel() {
		// Cancelling before any request is created does nothing.
		if(mRequest == null) {
			return;
		}
		
		mRequest.abort();
	}

}
