/*
 * Posts the user's status text to wall/meaction/share and keeps the URL the server returns in
 * preferences. createRequest first clears the stored URL, so no stale URL remains while the job
 * runs or after it fails. processSuccessObject reads url from the response, saves it and returns
 * it.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.preferences.PreferenceStore;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetMeactionShareUrl extends BaseServerApiJob {
	private String mStatusText;

	protected JobGetMeactionShareUrl(IServerAPICallback cb, ServerAPI api, String statusText) {
		super(cb, api);
		mStatusText = statusText;
	}

	@Override
	protected HttpUriRequest createRequest() {
		// clear the previously stored share url
		PreferenceStore.storeMeactionShareUrl(getContext(), null);

		final java.net.URI url = ServerAPIConfig.getServerUrl("wall/meaction/share", null);

		JSONObject j = new JSONObject();
		try {
			j.put("txt", mStatusText);
			// The target field is always sent as the literal string unknown.
			j.put("tar", "unknown");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return HttpRequestFactory.withPayload(APIConstants.Method.POST, url, j);
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		try {
			// A missing url key throws JSONException, which is logged and turned into
			// LOCAL_PARSE_FAILED; the stored URL then stays cleared.
			final String url = ((JSONObject)o).getString("url");
			
			PreferenceStore.storeMeactionShareUrl(getContext(), url);
			return url;
		} catch (JSONException e) {
			LOG.e(e);
			throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, o);
		}
	}
}
