/*
 * Asks the server, with a GET on wall/meaction/share, for a share photo id and returns the pid
 * string read from the JSON response.
 */
package com.jaldelor.hookt.serverapi;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetMeactionSharePhoto extends BaseServerApiJob {

	protected JobGetMeactionSharePhoto(IServerAPICallback cb, ServerAPI api) {
		super(cb, api);
	}

	@Override
	protected HttpUriRequest createRequest() {
		final java.net.URI url = ServerAPIConfig.getServerUrl("wall/meaction/share", null);
		return HttpRequestFactory.withPayload(APIConstants.Method.GET, url, null);
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		String pid = null;
		
		try {
			// A missing pid key throws JSONException, which becomes LOCAL_PARSE_FAILED; null is
			// passed as the response object here rather than o.
			pid = ((JSONObject)o).getString("pid");
		} catch (JSONException e) {
			throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, null);
		}

		return pid;
	}

}
