/*
 * Base for jobs that POST a JSON body to one wall item, addressed by owner and item id, where the
 * subclass supplies the path suffix and the body. If processing did not fail, onFinish calls
 * PullbackUtils.disableCORMaybe before the base finish logic.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;

import com.jaldelor.hookt.model.pullback.PullbackUtils;

import java.util.Locale;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Send a comment (or reaction) relative to an existing wall item.
 */
abstract class JobBaseSendCommentOrReaction extends BaseServerApiJob {

	protected final String mWallId;
	protected final String mWallOwner;

	protected JobBaseSendCommentOrReaction (final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String wallId,
			final String wallOwner) {
		super(cb, serverApi);
		
		this.mWallId = wallId;
		this.mWallOwner = wallOwner;
	}

	protected abstract String getAPIFilter();
	protected abstract JSONObject getPayloadJSON();
	
	@Override
	protected HttpUriRequest createRequest() {
		// Without a wall id no path can be built, so null is returned instead of a request; a null
		// payload does the same below.
		if (this.mWallId == null) {
			LOG.d("No wall item specified");
			return null;
		}
		
		// Example: owner "u1", id "w9" and filter "/comment" give "wall/u1/w9/comment"; the filter
		// is appended as is, so it must carry its own leading slash.
		final String uri = String.format(Locale.ENGLISH, "%s/%s/%s%s", "wall", this.mWallOwner, this.mWallId, getAPIFilter());
		
		final JSONObject payload = getPayloadJSON();
		if (payload == null) {
			LOG.d("Unable to create payload");
			return null;
		}
		
		return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl(uri, null), payload);
	}

	@Override
	protected void onFinish() {
		if (!this.processingFailed) {
			final Context context = getContext();
			PullbackUtils.disableCORMaybe(context);
		}
		
		super.onFinish();
	}
}
