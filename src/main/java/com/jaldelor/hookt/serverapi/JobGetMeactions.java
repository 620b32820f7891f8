/*
 * Downloads the list of meaction names with a GET on wall/meaction, copies the mea array into a
 * list of strings, restores the local MeactionsPack from that list and returns the same list. The
 * job overrides isAuthenticated to return true.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.emotics.MeactionsPack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetMeactions extends BaseServerApiJob {

	protected JobGetMeactions(IServerAPICallback cb, ServerAPI api) {
		super(cb, api);
	}

	@Override
	protected HttpUriRequest createRequest() {
		final java.net.URI url = ServerAPIConfig.getServerUrl("wall/meaction", null);
		return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, url);
	}

	@Override
	protected Object processSuccessObject(Object o)
			throws APIResultProcessException {
		final List<String> meactions = new ArrayList<String>();

		try {
			// A missing mea array throws JSONException before restore runs, so a bad response
			// becomes LOCAL_PARSE_FAILED and leaves the pack unchanged.
			final JSONArray ja = ((JSONObject)o).getJSONArray("mea");
			
			final int maxElements = ja.length();
		    for (int i=0; i<maxElements; i++) 
		    { 
		        meactions.add(ja.getString(i));
		    }
		    
		    final MeactionsPack pak = MeactionsPack.get(getContext());
		    // restore it
		    pak.restore(meactions);
		} catch (JSONException e) {
			throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, o);
		}
		
		return meactions;
	}

	@Override
	protected boolean isAuthenticated() {
		return true;
	}

}
