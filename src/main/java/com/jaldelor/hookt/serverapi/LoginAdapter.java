/*
 * Posts login credentials to "/users/login" and keeps the session values the server returns. The
 * constructor stores the credentials, getPayload turns the non-null ones into a JSON body, and
 * handleSuccess parses the reply into fields that the getters expose. The error hooks record why a
 * login failed in flags (bad password, unknown account, lockout, over capacity), so callers read
 * the outcome through the is... methods after the request has run.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAdapter extends BasePostAdapter {
	private String mTube;
	private String mApiToken;
	protected String mUserId;
	private String mDisplayName;
	private boolean mHasDisplayName;

	private String mFacebookId;
	private String mFacebookToken;
	private String mHooktId;

	/**
	 * These flags start false and are only ever set to true, never reset.
	 */
	private boolean mInvalidPassword = false;
	private boolean mInvalidAccount = false;
	private boolean mIsLockout = false;
	private boolean mIsOverCapacity = false;

	protected String mPhoneNumber;
	protected String mEmail;
	protected String mPassword;
	protected String mDeviceGuid;

	public LoginAdapter(String phoneNumber, String email, String password,
			String deviceGuid) {
		super();
		// Only the phone number goes through AdapterHelper; the other credentials are kept as
		// given.
		mPhoneNumber = AdapterHelper.formatPhoneNumber(phoneNumber);
		mEmail = email;
		mPassword = password;
		mDeviceGuid = deviceGuid;
	}

	@Override
	public void handleSuccess(String jsonData) {
		JSONObject result = AdapterHelper.getJSONObject(jsonData);
		try {
			// tube, userId and apiToken are required: getString throws JSONException for a missing
			// key, the catch calls setFailed, and fields read before it stay set.
			mTube = result.getString("tube");
			mUserId = result.getString("userId");
			mApiToken = result.getString("apiToken");

			// isNull is true for an absent key and for a JSON null, so mHasDisplayName stays false
			// in both cases.
			if (!result.isNull("display")) {
				mDisplayName = result.getString("display");
				mHasDisplayName = true;
			}

			if (!result.isNull("hooktId")) {
				mHooktId = result.getString("hooktId");
			} else {
				// In debug builds a missing hooktId throws a RuntimeException that the
				// JSONException catch does not catch; otherwise it is only logged and mHooktId
				// stays null.
				if (airGConfig.Debug()) {
					throw new RuntimeException("Missing hookt Id");
				} else
					airGLogger.e("Missing hooktId");
			}

			if (!result.isNull("facebookId")) {
				mFacebookId = result.getString("facebookId");
			}

			if (!result.isNull("accessToken")) {
				mFacebookToken = result.getString("accessToken");
			}
		} catch (JSONException ex) {
			airGLogger.e(ex.toString(), null);
			setFailed();
		}
	}

	public boolean hasDisplayName() {
		return mHasDisplayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getApiToken() {
		return mApiToken;
	}

	public String getTube() {
		return mTube;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public String getHooktId() {
		return mHooktId;
	}

	public String getFacebookToken() {
		return mFacebookToken;
	}

	public boolean isInvalidPassword() {
		return mInvalidPassword;
	}

	public boolean isInvalidAccount() {
		return mInvalidAccount;
	}

	public boolean isLockedOut() {
		return mIsLockout;
	}

	@Override
	public String getPayload() {
		JSONObject map = new JSONObject();

		try {
			// Null credentials are left out; an email login with a null phone number sends only
			// email, password and deviceGuid.
			if (mPhoneNumber != null) {
				map.put("phonenumber", mPhoneNumber);
			}

			if (mEmail != null) {
				map.put("email", mEmail);
			}

			if (mPassword != null) {
				map.put("password", mPassword);
			}

			if (mDeviceGuid != null) {
				map.put("deviceGuid", mDeviceGuid);
			}

		} catch (JSONException e) {
			airGLogger.e(e);
		}

		return map.toString();
	}

	@Override
	public String getPath() {
		return "/users/login";
	}

	@Override
	public boolean handleAuthenticationError(String jsonData) {
		boolean handled = false;
		JSONObject data = AdapterHelper.getJSONObject(jsonData);

		// Code 201 marks the account invalid and ERRORCODE_INVALID_PASSWORD the password; any
		// other or missing code is logged and returns false.
		if (data.has("code")) {
			int jsonErrorCode = data.optInt("code");

			switch (jsonErrorCode) {
			case 201:
				mInvalidAccount = true;
				handled = true;
				break;

			case ERRORCODE_INVALID_PASSWORD:
				mInvalidPassword = true;
				handled = true;
				break;

			default:
				airGLogger.e("Unknown error code: " + jsonErrorCode, null);
			}
		} else
			airGLogger.e("No error code", null);

		return handled;
	}

	@Override
	public boolean handleForbiddenError(String jsonData) {
		boolean handled = false;
		JSONObject data = AdapterHelper.getJSONObject(jsonData);

		if (data.has("code")) {
			int jsonErrorCode = data.optInt("code");

			// Only the lockout code is handled; other codes return false without being logged.
			switch (jsonErrorCode) {
			case ERRORCODE_ACCOUNT_LOCKOUT:
				mIsLockout = true;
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

	public boolean isOverCapacity() {
		return mIsOverCapacity;
	}
}
