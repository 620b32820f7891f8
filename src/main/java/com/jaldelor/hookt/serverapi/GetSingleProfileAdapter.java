package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Contact;

import org.json.JSONObject;

public class GetSingleProfileAdapter extends GetUserProfileAdapter {
    protected String mContactId;
    
    private boolean mBlocked = false;
    private String mAliasName = null;
    private Contact mReturnedContact = null;

    public GetSingleProfileAdapter(String userId, String contactId) {
        super(userId);
        
        mContactId = contactId;
    }
    
    public String getAliasName() {
        return mAliasName;
    }

    // return user-given alias name if defined, else the default display name
    public String getDerivedName() {
        return mAliasName == null ? mDisplayName : mAliasName;
    }
    
    /**
     * returns a Contact object for the contact result
     */
    public Contact getContact() {
        return mReturnedContact;
    }
    
    /**
     * Returns whether this contact is currently blocked for this user ID
     * @return Boolean.  True if this contact is "ignored" (blocked)
     */
    public boolean isBlocked() {
        return mBlocked;
    }

    @Override
    public void handleSuccess(String jsonData) {
        // The parent parses the same payload first and fills in the display name, hooktId, status
        // and photo; this method then reads the contact-specific keys.
        super.handleSuccess(jsonData);

        JSONObject json = AdapterHelper.getJSONObject(jsonData);
        if (!json.isNull("name")) {
            mAliasName=json.optString("name");
        }
        // Any non-null "ignore" value, even false, marks the contact blocked, and nothing here
        // resets it.
        if (!json.isNull("ignore")) {
            mBlocked = true;
        }
        
        // create contact from json
        mReturnedContact = AdapterHelper.createContactFromJSONObject(json, mContactId);        
    }
    
    @Override
    public boolean handleBadRequestError(String jsonData) {
        boolean result = false;
        JSONObject json = AdapterHelper.getJSONObject(jsonData);
        // Only error code 300 is handled: it marks the request failed and returns true. Every
        // other code returns false.
        switch (json.optInt("code")) {
            case ERRORCODE_TARGET_NOT_FOUND:
                setFailed();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public String getPath() {
        // Overrides the parent's path, so the profile fetched is the contact's, not mUserId's.
        return "/profiles/" + mContactId;
    }

}
