/*
 * Posts a phone number and/or email to "/users/password" and reports two failure cases through
 * flags: an unknown user on a not-found reply and a failed SMS on a bad-request reply. A
 * successful reply is ignored.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordAdapter extends BasePostAdapter {
	private String mPhoneNumber;
	private String mEmail;
	private boolean mUserNotFound = false;
	private boolean mSMSFailed = false;

	public PasswordAdapter(String phonenumber, String email) {
		super();
		// Unlike the login adapter, the phone number is stored without formatting.
		mPhoneNumber = phonenumber;
		mEmail = email;
	}

	@Override
	public void handleSuccess(String jsonData) {

	}

	public boolean userNotFound() {
		return mUserNotFound;
	}

	public boolean sendSMSFailed() {
		return mSMSFailed;
	}

	@Override
	public boolean handleBadRequestError(String jsonData) {
		boolean handled = true;

		// optInt yields 0 when "code" is missing, so a reply without a code falls to default and
		// returns false.
		int errorCode = AdapterHelper.getJSONObject(jsonData).optInt("code");

		switch (errorCode) {
		case ERRORCODE_SEND_SMS_FAILED:
			mSMSFailed = true;
			break;

		default:
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean handleNotFoundError(String jsonData) {
		boolean handled = true;

		int errorCode = AdapterHelper.getJSONObject(jsonData).optInt("code");

		switch (errorCode) {
		case ERRORCODE_LOOK_UP_FAILED:
			mUserNotFound = true;
			break;

		default:
			handled = false;
		}

		return handled;
	}

	@Override
	public String getPayload() {

		JSONObject resetPasswordJson = new JSONObject();

		try {
			// Only non-null values are sent; with both null the body is "{}".
			if (mPhoneNumber != null) {
				resetPasswordJson.put("phonenumber", mPhoneNumber);
			}

			if (mEmail != null) {
				resetPasswordJson.put("email", mEmail);
			}
		} catch (JSONException e) {

		}
		return resetPasswordJson.toString();
	}

	@Override
	public String getPath() {
		return "/users/password";
	}

}
