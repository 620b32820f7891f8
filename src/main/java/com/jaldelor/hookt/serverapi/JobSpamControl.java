/*
 * Posts spam-control settings to user/spam. If the response contains the PROMPT_REACT_OR_COMMENT
 * control, that prompt is disabled in preferences.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.pullback.PullbackJSONBuilder;
import com.jaldelor.hookt.model.pullback.PullbackType;
import com.jaldelor.hookt.preferences.PreferenceStore;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

final class JobSpamControl extends BaseServerApiJob {

	/**
	 * Built once, in the constructor, from the given PullbackJSONBuilder.
	 */
	private final JSONObject payload;
	
	@SuppressWarnings("null")
	protected JobSpamControl(final IServerAPICallback callback, final ServerAPI parent, final PullbackJSONBuilder controls) {
		super(callback, parent);
		
		payload = controls.toJSON();
	}
	
	@Override
	protected HttpUriRequest createRequest() {

		// A null payload is logged, and no request is built.
		if (payload == null) {
			LOG.d("No control settings");
			return null;
		}
		
		LOG.d(payload.toString());
		
		return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl("user/spam", null), payload);	
		
	}

	@Override
	protected Object processSuccessObject(final Object obj)
			throws APIResultProcessException {
		
		
		// Only PROMPT_REACT_OR_COMMENT is checked; any other controls in the response are ignored,
		// and null is returned either way.
		if (PullbackJSONBuilder.has((JSONObject) obj, PullbackType.PROMPT_REACT_OR_COMMENT)) {
			PreferenceStore.setCORDisabled(this.getContext());
		}
		
		return null;
	}

	
}
