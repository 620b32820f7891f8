/*
 * Reads whether push notifications are on for the user with a GET on user/notification and returns
 * the boolean ep field.
 */
package com.jaldelor.hookt.serverapi;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

final class JobGetPushStatus extends BaseServerApiJob {

	protected JobGetPushStatus(IServerAPICallback cb, ServerAPI api) {
		super(cb, api);
	}

	@Override
	protected HttpUriRequest createRequest() {
		final java.net.URI url = ServerAPIConfig.getServerUrl("user/notification", null);
		return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, url);
	}

	@Override
	protected Object processSuccessObject(Object o)
			throws APIResultProcessException {
		// optBoolean yields false when ep is missing or cannot be read as a boolean, so this step
		// raises no parse error.
		return ((JSONObject)o).optBoolean("ep", false);
	}

	@Override
	protected boolean isAuthenticated() {
		return true;
	}

}
