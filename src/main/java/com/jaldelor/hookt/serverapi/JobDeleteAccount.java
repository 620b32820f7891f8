/*
 * Asks the server to delete the current account by POSTing the device id and the account phone
 * number to user/del; success yields a null result.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.util.Device;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

final class JobDeleteAccount extends BaseServerApiJob {

	protected JobDeleteAccount(IServerAPICallback cb, ServerAPI serverApi) {
		super(cb, serverApi);
	}

    @Override
    protected HttpUriRequest createRequest() {
    	final String did = Device.getId(getContext());
		final User.AccountInfo info = AccountProvider.info();
		final String phnNumber = info == null ? null : info.phoneNumber();
		// No request is built when there is no account info or its phone number is null or empty.
		if (TextUtils.isEmpty(phnNumber)) {
			return null;
		}
		
		try {
			final JSONObject del = new JSONObject();
			del.put("did", did);
			del.put("phn", phnNumber);

			return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl("user/del", null), del);
		} catch(final JSONException e) {
			// A failure while building the JSON body is logged and also yields no request.
			LOG.e(e);
			return null;
		}
    }

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		return null;
	}
}
