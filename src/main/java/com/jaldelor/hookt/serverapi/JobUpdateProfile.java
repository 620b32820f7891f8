/*
 * Uploads a profile and saves the server's version into the local user table. createRequest posts
 * profile.toJSON() to profile. processSuccessObject parses the reply, updates the user row whose
 * id matches, and returns the parsed profile.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentValues;
import android.content.Context;

import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.objects.Profile;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job implementation for updating a user profile.<br /> 
 */
public final class JobUpdateProfile extends BaseServerApiJob {

	/**
	 * Profile to upload; it is serialized each time createRequest runs.
	 */
	private final Profile profile;
	
    protected JobUpdateProfile(final IServerAPICallback callback, final ServerAPI parent,
    		final Profile profile) {
        super(callback, parent);
        this.profile = profile;
    }

	@SuppressWarnings("null")
	@Override
	protected HttpUriRequest createRequest() {
        JSONObject json;
        
        try {
        	// A serialization failure is logged and null is returned, so no request is built.
        	json = profile.toJSON();
        } catch (final JSONException e) {
        	LOG.e(e);
        	return null;
        }
        
        return HttpRequestFactory.withPayload(APIConstants.Method.POST, ServerAPIConfig.getServerUrl("profile", null),
        		json);
	}

	@SuppressWarnings("null")
	@Override
    protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
        // This local profile hides the field, so the stored values come from the server's reply,
        // not from the uploaded object.
        final Profile profile = Profile.fromJSON((JSONObject) obj);
        if (profile == null)
        	throw new APIResultProcessException(new Error("Bad Profile JSON", "Unable to parse profile",
        			APIConstants.ERROR_CODE.LOCAL_BAD_DATA), obj);
        
        final Context ctx = this.getContext();
        LOG.d("Saving profile details");
        
        final ContentValues values = profile.toValues();

        // Only updates existing rows; if no user row has this id, count is 0.
        final int count = ctx.getContentResolver().update(
        		UserColumns.CONTENT_URI,
        		values,
        		"id=?",
                new String[] { profile.userId });
        		
        // Zero updated rows are reported as LOCAL_INSERT_FAILED, carrying the raw response.
        if (count <= 0)
            throw new APIResultProcessException(new Error("Insert Failed",
	                                                      "Failed to save profile detailse",
	                                                      APIConstants.ERROR_CODE.LOCAL_INSERT_FAILED),
                                                      obj);
        
        LOG.d("Profile details saved.");
        return profile;
    }    

}
