/*
 * Fetches one conversation by its id with a GET on the conversation route and returns it parsed as
 * a Conversation. createRequest builds the URL from cid, and processSuccessObject casts the
 * response to a JSONObject and turns a failed parse into an error.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.serverapi.objects.Conversation;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public final class JobGetConversation extends BaseServerApiJob implements Runnable {
	private final String cid;
	
	protected JobGetConversation(final IServerAPICallback cb, final ServerAPI api, final String cid) {
		super(cb, api);
		this.cid = cid;
	}
	
	@Override
	protected HttpUriRequest createRequest() {
		final java.net.URI url = ServerAPIConfig.getServerUrl("conversation/" + this.cid ,null);
		return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, url);
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		JSONObject j = (JSONObject)o;
		
		Conversation c = Conversation.fromJSON(j);
		// A null from Conversation.fromJSON becomes an APIResultProcessException with
		// LOCAL_PARSE_FAILED that carries the raw response.
		if(c == null) {
			throw new APIResultProcessException(
					new Error("Invalid Conversation Object","Unable to parse conversation",APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED), 
					o);
		}
		
		return c;
	}
	
}
