/*
 * Builds a bodiless GET to the user/offline endpoint and reports success as Boolean.TRUE whatever
 * the response holds, with JSON parsing of the response switched off.
 */
package com.jaldelor.hookt.serverapi;

import org.apache.http.client.methods.HttpUriRequest;

final class JobAnnounceOffline extends BaseServerApiJob {

	protected JobAnnounceOffline(
			final IServerAPICallback cb,
			final ServerAPI serverApi) {
		
		super(cb, serverApi);
	}

	@Override
	protected HttpUriRequest createRequest() {
		return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, ServerAPIConfig.getServerUrl("user/offline", null));
	}

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		
		return Boolean.TRUE;
	}
	
	@Override
	protected boolean requiresJson() {
		return false;
	}
}
