/*
 * Represents a Facebook friend as a BaseContact with an added e-mail. It can be built directly,
 * from JSON text, from a parsed JSONObject, or by copying another instance.
 */
package com.jaldelor.hookt.model;

import com.facebook.android.FacebookException;
import com.facebook.android.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookContact extends BaseContact
{
	protected String mEmail;

	public FacebookContact()
	{
		mEmail = null;
	}

	public FacebookContact(String json)  throws JSONException, FacebookException
	{
		this(Util.parseJson(json));
	}

	/**
	 * getString throws JSONException when id, name or email is missing, so all three keys are
	 * required.
	 */
	public FacebookContact(JSONObject jsonObj) throws JSONException
	{
		mId = jsonObj.getString("id");
		mName = jsonObj.getString("name");
		mEmail = jsonObj.getString("email");
	}

	public FacebookContact(String id, String name)
	{
		this(id, name, null);
	}

	public FacebookContact(String id, String name, String email)
	{
		super(id, name);
		mEmail = email;
	}

	public String getEmail()
	{
		return mEmail;
	}

	@Override
	public void copy(BaseContact other)
	{
		// Passing a contact that is not a FacebookContact throws ClassCastException here.
		FacebookContact otherFacebookContact = (FacebookContact) other;
		//copy simple data
		mId = otherFacebookContact.mId;
		mName = otherFacebookContact.mName;
		mEmail = otherFacebookContact.mEmail;
	}

	public FacebookContact(FacebookContact other)
	{
		// Strings are immutable, so the references are shared; any field may be null.
		mId = other.mId;
		mName = other.mName;
		mEmail = other.mEmail;
	}
}
