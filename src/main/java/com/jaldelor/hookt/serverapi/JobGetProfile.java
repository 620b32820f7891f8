/*
 * Fetches one user's profile with a GET on profile/<id>, writes it into the local user table and
 * returns the user id on success. createRequest yields null when no id was given.
 * processSuccessObject reads the pro object, converts it with Profile.fromJSON and inserts its
 * values through the content resolver.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.net.Uri;

import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.objects.Profile;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

final class JobGetProfile extends BaseServerApiJob {

	private String mUserId;

	protected JobGetProfile(IServerAPICallback cb, ServerAPI api, String uniqueId) {
		super(cb, api);
		mUserId = uniqueId;
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest req = null;
		if(mUserId != null) {
			final String route = "profile/" + mUserId;
			final java.net.URI url = ServerAPIConfig.getServerUrl(route, null);
			req = HttpRequestFactory.simpleRequest(APIConstants.Method.GET, url);
		} else {
			LOG.d("No user item specified");
		}

		return req;
	}

	@Override
	protected Object processSuccessObject(Object o) throws APIResultProcessException {
		try {
			final ContentResolver resolver = getContext().getContentResolver();
			final JSONObject temp = ((JSONObject)o).getJSONObject("pro");
			final Profile prof = Profile.fromJSON(temp);

			// A missing pro key sends control to the JSONException handler, reported as
			// LOCAL_PARSE_FAILED; a null Uri from insert is reported as LOCAL_INSERT_FAILED.
			Uri result = resolver.insert(UserColumns.CONTENT_URI, prof.toValues());

			if(result == null) {
				throw new APIResultProcessException(
						new Error("Insert Failed",
								"Could not insert profile data",APIConstants.ERROR_CODE.LOCAL_INSERT_FAILED),
								o);
			}
           
		} catch(JSONException e) {
			LOG.d("problem grabbing profile data from json");
			e.printStackTrace();
           throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, e, o);
		}

		// Returns the requested id rather than the Profile; the profile data itself ends up only
		// in the user table.
		return mUserId;
	}

}
