/*
 * Holds one account's phone number, e-mail, password and auto-password flag. It turns them into a
 * JSON string and back under four fixed keys. The e-mail is normalised on every write, while the
 * phone number and password are stored as given. isComplete, hasCredential and getCredential work
 * out from these fields which identifiers are usable, and the phone number is preferred over the
 * e-mail.
 */
package com.jaldelor.hookt.model;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for hookt account data.
 *
 */
public class AccountData
{
	private static final String ACC_KEY_PHONE ="phone";
	private static final String ACC_KEY_EMAIL ="email";
	private static final String ACC_KEY_PASSWORD ="password";
	private static final String ACC_KEY_AUTO_PASSWORD ="autopwd";


	private String mPhoneNumber = null;
	private String mEmail = null;
	private String mPassword = null;
	private boolean mIsAutoPassword = false;

	public AccountData()
	{}

	/**
	 * The e-mail goes through setEmail so it is normalised; the phone number and password are kept
	 * as passed.
	 */
	public AccountData(String phoneNumber, String email, String password)
	{
		mPhoneNumber = phoneNumber;
		setEmail(email);
		mPassword = password;
	}
	public boolean isAutoPassword()
    {
    	// The flag is reported only while a password is set.
    	return (mIsAutoPassword && mPassword != null);
    }
    public void setIsAutoPassword(boolean isAuto)
    {
    	mIsAutoPassword = isAuto;
    }
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	public String getEmail()
	{
		return mEmail;
	}
	public String getPassword()
	{
		return mPassword;
	}
	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}
	public void setEmail(String email)
	{
		if (airGString.isDefined(email))
		{
			mEmail = email.trim().toLowerCase();
		}
		else
		{
			mEmail = null;
		}
	}
	public void setPassword(String password)
	{
		mPassword = password;
	}

	public String toJsonString()
	{
		String result;

        JSONObject accDataJson = new JSONObject();

        try
        {
        	// In org.json, putting a null value drops the key, so unset fields are left out of the
        	// output and fromJsonString reads them back as null through optString's fallback.
        	accDataJson.put(ACC_KEY_EMAIL, mEmail);
        	accDataJson.put(ACC_KEY_PHONE, mPhoneNumber);
        	accDataJson.put(ACC_KEY_PASSWORD, mPassword);
        	accDataJson.put(ACC_KEY_AUTO_PASSWORD, mIsAutoPassword);

        	//we want the JSON object serialized
            result = accDataJson.toString();
        }
        catch (JSONException e)
        {
			airGLogger.e(e);
			result = "{}";
		}

        return result;
	}

	@Override
	public String toString()
	{
		return "phone="+mPhoneNumber + ";email="+mEmail + ";password="+mPassword + ";isAuto" + mIsAutoPassword;
	}

	public boolean isComplete()
	{
		// Needs a password plus an e-mail or phone number; unlike hasCredential, it checks only
		// for null.
		return mPassword != null && (mEmail != null || mPhoneNumber != null);
	}

	//true if a phone number or an e-mail is set
	public boolean hasCredential()
	{
		return (airGString.isDefined(mPhoneNumber) || airGString.isDefined(mEmail));
	}

	public String getCredential()
	{
		// The phone number wins when both are defined; null is returned when neither is.
		return (airGString.isDefined(mPhoneNumber) ? mPhoneNumber : (airGString.isDefined(mEmail) ? mEmail : null));
	}

	public boolean isSameAs(String pwd, String phone, String email)
	{
		// The password must match, and then a match on either the phone number or the e-mail is
		// enough.
		return airGString.sameString(mPassword, pwd) &&
			(airGString.sameString(mPhoneNumber, phone) || airGString.sameString(mEmail, email));
	}

	public static AccountData fromJsonString(String jsonAccString)
	{
		//empty input gives an empty object, unparsable input gives null
		AccountData accData = new AccountData();

		if (airGString.isDefined(jsonAccString))
		{
	        try
	        {
	        	JSONObject accDataJson = new JSONObject(jsonAccString);

	        	accData.setEmail(accDataJson.optString(ACC_KEY_EMAIL, null));
	        	accData.setPhoneNumber(accDataJson.optString(ACC_KEY_PHONE, null));
	        	accData.setPassword(accDataJson.optString(ACC_KEY_PASSWORD, null));
	        	accData.setIsAutoPassword(accDataJson.optBoolean(ACC_KEY_AUTO_PASSWORD, false));
	        }
	        catch (JSONException e)
	        {
				airGLogger.e(e);
				accData = null;
			}
		}

		return accData;
	}
}
