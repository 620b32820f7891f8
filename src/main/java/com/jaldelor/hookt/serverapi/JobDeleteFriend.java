/*
 * Removes a friend on the server with a DELETE to contact/friend/ followed by the user id, the URI
 * being built once in the constructor; success yields null and changes no local data.
 */
package com.jaldelor.hookt.serverapi;

import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;

final class JobDeleteFriend extends BaseServerApiJob {

	private final URI serverUri;
	
    protected JobDeleteFriend(final IServerAPICallback cb,
            final ServerAPI serverApi,
            final String userId) {
        super(cb, serverApi);

        this.serverUri = ServerAPIConfig.getServerUrl("contact/friend/" + userId, null);
    }

	@Override
	protected HttpUriRequest createRequest() {
		return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE, this.serverUri);
	}

	@Override
	protected Object processSuccessObject(Object result) throws APIResultProcessException {
		return null;
	}
}
