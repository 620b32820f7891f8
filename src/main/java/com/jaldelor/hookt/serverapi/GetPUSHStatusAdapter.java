/*
 * Reads the push registration from /notifications and exposes the token and whether push is on.
 * handleSuccess marks failure unless the response is an object that has both pushToken and
 * enablePush. It forces push off whenever the token is not defined.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGString;

import org.json.JSONObject;

public class GetPUSHStatusAdapter extends BaseGetAdapter {
	private String mPushToken;
	private boolean mEnablePush;
	
	public GetPUSHStatusAdapter() {
		super();
		
		mPushToken = null;
		mEnablePush = false;
	}
	
	/*
     * BaseGetAdapter methods
     */
    @Override
    public String getPath() {
        return "/notifications";
    }
    
    @Override
    public void handleSuccess(String stringData) {
        JSONObject data = AdapterHelper.getJSONObject(stringData);
        
        // On any of these failures the fields keep their earlier values, which start as null and
        // false.
        if (null == data) {
            mFailed = true;
            return;
        }
        
        if (!data.has("pushToken")) {
        	mFailed = true;
        	return;
        }
        
        if (!data.has("enablePush")) {
        	mFailed = true;
        	return;
        }
        
        mPushToken = data.optString("pushToken", null);
        mEnablePush = data.optBoolean("enablePush", false);
        
        // if token is not defined, then 
        // enablePush is false
        if (!airGString.isDefined(mPushToken)) {
        	// A response with enablePush true but an undefined token still reports push as
        	// disabled.
        	mEnablePush = false;
        }
        
        mFailed = false;
    }
    
    /**
     * Returns the C2DM registration id
     */
    public String getC2DMRegistrationId() {
    	return mPushToken;
    }
    
    /**
     * Returns whether or not push is enabled
     */
    public boolean isPushEnabled() {
    	return mEnablePush;
    }
}
