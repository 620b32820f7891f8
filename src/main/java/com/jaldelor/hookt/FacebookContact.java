package com.jaldelor.hookt;

import com.jaldelor.hookt.util.airGString;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookContact extends BaseContact
{    
    protected String mEmail = null;
    
    public FacebookContact()
    {
        super();
    }
    
    /**
     * Construct Facebook contact using the JSON of the contact info
     * @param json
     * @throws JSONException
     */
    public FacebookContact(String json) throws JSONException, FacebookError
    {
        // Parse failures surface as JSONException or FacebookError.
        this(Util.parseJson(json));
    }
    
    /**
     * Construct Facebook contact using the JSON of the contact info
     * @param json
     * @throws JSONException
     */
    public FacebookContact(JSONObject jsonObj) throws JSONException
    {
        mId         = jsonObj.getString(FacebookContactProvider.JSON_KEY_ID);
        mName       = jsonObj.getString(FacebookContactProvider.JSON_KEY_NAME);
        // getString throws if "email" is absent, so this path needs an email. The (id, name)
        // constructors allow a null email.
        mEmail      = jsonObj.getString("email");
    }
    
    /**
     * Construct Facebook contact using the attributes of the contact info
     * 
     * @param id
     * @param displayName
     */
    public FacebookContact(String id, String displayName) {
        this(id, displayName, null);
    }
    
    /**
     * Construct Facebook contact using the attributes of the contact info, include email
     * @param id
     * @param displayName
     * @param email
     */
    public FacebookContact(String id, String displayName, String email) {
        super (id, displayName);
        mEmail = email;
    }
    
    /**
     * Returns user's email: maybe null if doesn't exists on Facebook
     */
    public String getEmail()
    {
        return mEmail;
    }
    
    /**
     * copy constructor
     * 
     * @param other
     */
    public FacebookContact(FacebookContact other)
    { 
        // Id and name must be non-null here, or the copy throws. Only email may be null.
        mId     = new String(other.mId);
        mName   = new String(other.mName);
        mEmail  = (other.mEmail == null) ? null : new String(other.mEmail);
    }

    @Override
    public ArrayList<String> getHashes() {
        ArrayList<String> hashes = new ArrayList<String>(); // hashes
        ArrayList<String> ret = null; // return
        
        MessageDigest cript ;
        
        try {
            // Without SHA-1 the result is null, not an empty list, so callers must check for null.
            cript = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return ret;
        }
       
        // The same digest and buffer serve both hash calls.
        StringBuffer buf = new StringBuffer();
        
        // add id
        hashes.add(airGString.computeUserHash(cript, buf, mId));
        
        // add email if exists
        if (mEmail != null)
            hashes.add(airGString.computeUserHash(cript, buf, mEmail));
        
        // set return value
        ret = (hashes.size() > 0) ? hashes : null;
        
        // The id hash always comes first, and the email hash follows only when an email is set.
        return ret;
    }
    
    /**
     * Copy method
     */
    @Override
    public void copy(BaseContact other)
    {
        // Throws ClassCastException for any other BaseContact subtype. Unlike the copy
        // constructor, this shares the other contact's string references.
        FacebookContact otherFacebookContact = (FacebookContact)other;
        
        mId     = otherFacebookContact.mId;
        mName   = otherFacebookContact.mName;
        mEmail  = otherFacebookContact.mEmail;
    }
}
