/*
 * Fetches one contact from /users/{id} and keeps the phone number, email and IM id from the JSON
 * reply. A forbidden reply marks the contact as not a friend and the request as failed.
 */
package com.jaldelor.hookt.serverapi;

import org.json.JSONObject;

public class GetContactDetailsAdapter extends BaseGetAdapter {

	private String mContactId;
	private String mPhoneNumber;
	private String mEmail;
	private String mIMId;
	private boolean mNotAFriend;
	public GetContactDetailsAdapter(String contactId) {
		mContactId = contactId;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getIMId() {
		return mIMId;
	}

	@Override
	public String getPath() {
		return "/users/" + mContactId;
	}

	@Override
	public void handleSuccess(String jsonData) {
		JSONObject jsonObject = AdapterHelper.getJSONObject(jsonData);		
		if (!jsonObject.isNull("phonenumber"))
			mPhoneNumber = jsonObject.optString("phonenumber");
		if (!jsonObject.isNull("email"))
			mEmail = jsonObject.optString("email");
		if (!jsonObject.isNull("hooktId"))
			mIMId = jsonObject.optString("hooktId");
	}

	public boolean isNotAFriend() {
		return mNotAFriend;
	}
	
	@Override
	public boolean handleForbiddenError(String jsonData) {
		mNotAFriend = true;
		setFailed();
		return true;
	}
}
