/*
 * Tells the server whether push notifications are enabled, optionally with a push token, and
 * mirrors the result in preferences. The body {"ep": enable, "pt": token} is posted to
 * user/notification.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;

import com.jaldelor.hookt.preferences.PreferenceStore;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job responsible for updating a user's Push Notification status.
 */
final class JobSetPushState extends BaseServerApiJob {

	private final String mToken;
	private final boolean mEnable;
	
	protected JobSetPushState(final IServerAPICallback callback, final ServerAPI parent, final String token, final boolean enable) {
		super(callback, parent);
		
		mToken = token;
		mEnable = enable;
	}
	
	@SuppressWarnings("null")
	@Override
	protected HttpUriRequest createRequest() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("ep", mEnable);
			// A null or empty token leaves pt out, so only the flag is sent.
			if (!TextUtils.isEmpty(mToken))
				json.put("pt", mToken);
			
			return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl("user/notification", null), json.toString());
		} catch (final JSONException e) {
			// A JSON error yields no request.
			return null;
		}
	}

	@Override
	protected Object processSuccessObject(final Object obj)
			throws APIResultProcessException {

		// Success stores the requested state here; any failure stores false.
		PreferenceStore.setPushEnabled(this.getContext(), mEnable);
		// Returns the server's response object unchanged.
		return obj;	
	}

	@Override
	protected Object processFailureObject(final Object obj, final Error error) {
		// Applies even when mEnable was true, and returns null.
		PreferenceStore.setPushEnabled(this.getContext(), false);
		return null;
	}
	
}//EOC
