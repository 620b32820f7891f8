package com.jaldelor.hookt.serverapi;

import android.content.Context;
import android.text.TextUtils;

import com.jaldelor.hookt.model.pullback.PullbackUtils;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one friend request for all values, listed under a key each subclass chooses, with an
 * optional message.
 */
abstract class JobFriendRequestBase extends BaseServerApiJob {

	/**
	 * Upper bound on the operations in one ContentProvider batch in subclasses.
	 */
	protected static final int MAX_BATCH_SIZE = 300;

	private String mMsg;
	
	protected String[] mValues;

	/**
	 * Send a request to friend a list of users
	 * 
	 * @param cb Callback to use with server api completion
	 * @param msg Optional message sent along with the request
	 * @param serverApi Server api factory
	 * @param values Values identifying the users to friend
	 */
	JobFriendRequestBase(
			final IServerAPICallback cb,
			final String msg,
			final ServerAPI serverApi,
			final String... values) {
		
		super(cb, serverApi);
		this.mMsg = msg;
		this.mValues = values;
	}

	@Override
	protected HttpUriRequest createRequest() {
		// The payload is {"msg": m, key: [v1, v2]}, and msg is left out when it is empty.
		final JSONArray requests = new JSONArray();
		for (final String value : this.mValues) requests.put(value);
		
		final JSONObject json = new JSONObject();
		try {
			if (!TextUtils.isEmpty(this.mMsg)) {
				json.put("msg", this.mMsg);
			}
			json.put(getPayloadKey(), requests);
		} catch(final JSONException e) {
			LOG.e("Couldn't build friend request payload", e);
		}
		
		return HttpRequestFactory.withPayload(APIConstants.Method.POST,
				ServerAPIConfig.getServerUrl("contact/request", null),
				json);
	}
	
	protected abstract String getPayloadKey();
	
	@Override
    protected Object processSuccessObject(final Object result) throws APIResultProcessException {
		return result;
	}
	
	@Override
	protected void onFinish() {
		// Subclass work runs first, then pending friends are refreshed whatever the status.
		onChildFinish();
		
		final Context context = getContext();
		PullbackUtils.pendingFriendsUpdated(context);
	}
	
	protected abstract void onChildFinish();
}
