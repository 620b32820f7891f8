/*
 * Sends a PUT that switches one profile visibility option. The path is /users/{id}/showPhonenumber
 * or /showEmail, and the body is "1" or "0".
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.activity.MyProfile;

public class UpdateUserProfileOptionAdapter extends BasePutAdapter {
	private String mUserId;
	private boolean mValue;
	private String mFilter = null;
	private boolean mIsForbidden = false;

	/**
	 * A null type, or any type other than these two options, throws IllegalArgumentException, so
	 * the path always gets a suffix.
	 */
	public UpdateUserProfileOptionAdapter(String userId, MyProfile.UserProfileOptionType type, boolean value) {
		super();
		mUserId = userId;
		if (type == null) {
			throw new IllegalArgumentException("UserProfileOptionType cannot be null");
		} 
		
		switch (type) {
		case SHOW_PHONE_NUMBER:
				mFilter = "/showPhonenumber";
				break;
		case SHOW_EMAIL: 
				mFilter = "/showEmail";
				break;
		default:
				throw new IllegalArgumentException("UserProfileOptionType is invalid");
		};
					
		mValue = value;
	}

	@Override
	public String getPayload() {
		return mValue ? "1" : "0";
	}
	
	@Override
	public String getPath() {
		return "/users/" + mUserId + mFilter;
	}

	@Override
	public void handleSuccess(String jsonData) {
		// Nothing to process the response
	}

	public boolean isForbidden() {
		return mIsForbidden;
	}

	@Override
	public boolean handleForbiddenError(String jsonData) {
		mIsForbidden = true;
		return true;
	}
}
