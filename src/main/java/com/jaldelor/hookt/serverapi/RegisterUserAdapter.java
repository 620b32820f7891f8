/*
 * Registers a user by posting to "/users/register" and keeps the tube, API token, user id, display
 * name, hooktId and status from the reply. The constructor stores the sign-up values, getPayload
 * builds the body, and handleSuccess parses the reply and marks the request failed when any of the
 * three session values is empty. The error hooks record lockout, over-capacity and
 * password-required replies in flags that callers read afterwards; the photo queries always report
 * none.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;

import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserAdapter extends BasePostAdapter implements IUserProfileAdapter {

	private static final String FILTER_REGISTER = "/register";

	private String mApiToken;
	/**
	 * mDisplayName holds the name sent in the request, while mDisplayname holds the one read from
	 * the reply and is what getDisplayName returns.
	 */
	private String mDisplayName;
	private String mDisplayname;
	private String mHooktId;
	private String mUserId;
	private String mTube;

	private boolean mRequiresPassword;
	private boolean mIsOverCapacity = false;

	private String mPhoneNumber;
	private String mEmail;
	private String mPassword;
	private String mDeviceGuid;
	private String mFacebookId;
	private String mFacebookToken;
	private boolean mIsLockedOut;
	private Status mStatus;

	public RegisterUserAdapter(String phoneNumber, String email,
			String password, String deviceGuid, String displayName,
			String facebookId, String facebookToken) {
		super();
		// Only the phone number is normalised; the other arguments are stored unchanged.
		mPhoneNumber = AdapterHelper.formatPhoneNumber(phoneNumber);

		mEmail = email;
		mPassword = password;
		mDeviceGuid = deviceGuid;
		mDisplayName = displayName;
		mFacebookId = facebookId;
		mFacebookToken = facebookToken;
		mIsLockedOut = false;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getApiToken() {
		return mApiToken;
	}

	public String getTube() {
		return mTube;
	}

	public boolean isLockedOut() {
		return mIsLockedOut;
	}

	@Override
	public String getPayload() {
		JSONObject map = new JSONObject();

		try {
			// Phone, password, deviceGuid, display and "auto" are always put; email only when
			// airGString.isDefined accepts it.
			map.put("phonenumber", mPhoneNumber);
			if (airGString.isDefined(mEmail))
				map.put("email", mEmail);
			map.put("password", mPassword);
			map.put("deviceGuid", mDeviceGuid);
			map.put("display", mDisplayName);
			map.put("auto", 1);

			// The Facebook token is sent only together with a defined Facebook id.
			if (airGString.isDefined(mFacebookId)) {
				map.put("facebookId", mFacebookId);
				map.put("accessToken", mFacebookToken);
			}
		} catch (JSONException e) {
			airGLogger.e(e);
		}

		return map.toString();
	}

	@Override
	public String getPath() {
		return "/users/register";
	}

	@Override
	public void handleSuccess(String jsonData) {
		JSONObject result = AdapterHelper.getJSONObject(jsonData);

		// With a null result the fields stay null, so the check below marks the request failed.
		if (null != result) {
			mTube = result.optString("tube");
			mApiToken = result.optString("apiToken");
			mUserId = result.optString("userId");
			mDisplayname = result.optString("display");
			mHooktId = result.optString("hooktId");
			mStatus = Status.fromJSON(result.optJSONObject("status"));
		}

		// optString yields "" for missing keys, so treat empty values as missing too
		if (TextUtils.isEmpty(mTube) || TextUtils.isEmpty(mApiToken) || TextUtils.isEmpty(mUserId)) {
			setFailed();
		}

	}

	@Override
	public boolean handleForbiddenError(String jsonData) {
		boolean handled = false;
		JSONObject data = AdapterHelper.getJSONObject(jsonData);

		// Only the lockout code is handled; other codes return false, and a missing code is
		// logged.
		if (data.has("code")) {
			int jsonErrorCode = data.optInt("code");

			switch (jsonErrorCode) {
			case ERRORCODE_ACCOUNT_LOCKOUT:
				mIsLockedOut = true;
				handled = true;
				break;
			}
		} else
			airGLogger.e("No error code", null);

		return handled;
	}

	@Override
	public void handleOverCapacity(String payload) {
		mIsOverCapacity = true;
	}

	@Override
	public boolean handleConflict(String jsonData) {
		JSONObject data = AdapterHelper.getJSONObject(jsonData);

		// Every conflict is reported handled, but only ERRORCODE_REQUIRES_PASSWORD sets the flag
		// that requiresPassword returns.
		if (data.has("code")) {
			int jsonErrorCode = data.optInt("code");

			switch (jsonErrorCode) {

			case ERRORCODE_REQUIRES_PASSWORD:
				mRequiresPassword = true;
				break;
			}
		}

		return true;
	}

	public boolean requiresPassword() {
		return mRequiresPassword;
	}

	@Override
	public boolean hasDisplayName() {
		// Tests only for null, so an empty name read from the reply still counts as present.
		return null != mDisplayname;
	}

	@Override
	public String getDisplayName() {
		return mDisplayname;
	}

	@Override
	public String getHooktId() {
		return mHooktId;
	}

	@Override
	public String getPhotoId() {
		// No profile photo
		return null;
	}

	@Override
	public boolean hasPhoto() {
		// No profile photo
		return false;
	}

	public boolean isOverCapacity() {
		return mIsOverCapacity;
	}

	@Override
	public Status getStatus() {
		return this.mStatus;
	}
}
