/*
 * Fetches one user's account details (email, phone number and Facebook id) from /user/<userId>.
 * handleSuccess fills them from the response object and marks the request failed when the response
 * does not parse.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONObject;

public class GetUserDetailsAdapter extends BaseGetAdapter implements IUserDetailsAdapter {
    private String mUserId;
    private String mEmail;
    private String mPhoneNumber;
    private String mFacebookId;
    
    public GetUserDetailsAdapter(String userId) {
        mUserId = userId;
    }
    
    @Override
    public void handleSuccess(String stringData) {
        JSONObject data = AdapterHelper.getJSONObject(stringData);
        
        // A response that is not a JSON object is logged and flagged as failed; the fields stay
        // unchanged.
        if (null == data) {
            airGLogger.w("Null data");
            setFailed();
            return;
        }
        
        // A field is set only when its key is present and not JSON null, so absent keys leave the
        // earlier value, null at first.
        if (!data.isNull("email"))
            mEmail = data.optString("email");
        
        if (!data.isNull("phonenumber"))
            mPhoneNumber = data.optString("phonenumber");
        
        if (!data.isNull("facebookId"))
            mFacebookId = data.optString("facebookId");
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getFacebookId() {
        return mFacebookId;
    }
    
    /*
     * BaseGetAdapter methods
     */
    @Override
    public String getPath() {
        return "/user/" + mUserId;
    }
    
}
