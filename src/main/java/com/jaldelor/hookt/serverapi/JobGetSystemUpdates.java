/*
 * Polls system/updates and applies what the server sends to local preferences. The request carries
 * the last stored sync token as strt when one exists. The response may carry a viral level, update
 * info, invite and share strings and a new token, and each is handled only when present. The check
 * time is then stored and the job returns null, so each run sends the token saved by an earlier
 * run.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.PreferenceStore;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobGetSystemUpdates extends BaseServerApiJob implements Runnable {

	protected JobGetSystemUpdates(IServerAPICallback cb, ServerAPI api) {
		super(cb, api);
	}

	@Override
	protected HttpUriRequest createRequest() {
		final String strt = PreferenceStore.getSysToken(getContext());
		// An empty or missing token sends an empty query string instead of strt=.
		return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, ServerAPIConfig.getServerUrl("system/updates", TextUtils.isEmpty(strt) ? "" : "strt="+strt));
	}
	
	/**
	 * Each known key is stored only when its value is a JSON object; an absent or non-object value
	 * leaves the stored string as it was.
	 */
	private void processInviteStrings(final Context ctx, JSONObject strs) {
		if(strs == null) {
			return;
		}
		
		JSONObject o;
		
		o = strs.optJSONObject("mas");
		if(o != null) {
			PreferenceStore.storeMeactionShareString(ctx, o);
		}
		
		o = strs.optJSONObject("mai");
		if(o != null) {
			PreferenceStore.storeMeactionInviteString(ctx, o);
		}
		
		o = strs.optJSONObject("fbi");
		if(o != null) {
			PreferenceStore.storeFacebookInviteString(ctx, o);
		}
		
		o = strs.optJSONObject("tti");
		if(o != null) {
			PreferenceStore.storeTwitterInviteString(ctx, o);
		}
		
		o = strs.optJSONObject("smsi");
		if(o != null) {
			PreferenceStore.storeSMSInviteString(ctx, o);
		}
		
		o = strs.optJSONObject("emi");
		if(o != null) {
			PreferenceStore.storeEmailInviteString(ctx, o);
		}
	}

	@Override
	protected Object processSuccessObject(Object o)
			throws APIResultProcessException {
		final JSONObject j = (JSONObject) o;
		final Context ctx = getContext();
		
		processViralLevel(ctx, j);
		processUpdateObject(ctx, j.optJSONObject("ud"));
		processInviteStrings(ctx, j.optJSONObject("strs"));
		
		// set the token if non-empty
		String token = j.optString("strt", null);
		// A missing or empty strt keeps the old token, so the next request sends that one again.
		if(!TextUtils.isEmpty(token)) {
			PreferenceStore.storeSysToken(ctx, token);
		}
		
		// The check time is stored on every successful response, even one that carried nothing
		// else.
		PreferenceStore.storeSystemCheckTime(ctx);

		return null;
	}

	private static void processViralLevel(Context ctx, JSONObject j) {
		int level = j.optInt("sl", -1);
		// optInt yields -1 for a missing or non-numeric sl, and any negative level is ignored, so
		// only 0 or above is stored.
		if(level < 0) {
			return;
		}
		
		PreferenceStore.storeViralLevel(ctx, level);
	}

	private static void processUpdateObject(final Context ctx, JSONObject ud) {
		if(ud == null) {
			return;
		}
	
		try {
			UpdateInfo ui =	new UpdateInfo(ud);
			// Only an update that isNewer and not hasNotified is stored and announced, and its
			// version is recorded as last notified right after the notification.
			if(ui.isNewer(ctx)) {
				if(!ui.hasNotified(ctx)) {
					// store the update info
					PreferenceStore.storeUpdateInfo(ctx, ud);
					
					NotificationBuilder.notifyUpdateAvailable(ctx, ui);
					PreferenceStore.setLastNotifiedVersion(ctx, ui.version);
				}
			}
			
		} catch (JSONException e) {
			// A JSONException from UpdateInfo goes to DebugUtils; if that returns,
			// processSuccessObject still goes on to the invite strings, token and check time.
			DebugUtils.logThenFailOrRethrow(LOG.tag, e);
			e.printStackTrace();
		}	
	}
}
