/*
 * PUTs a photo file to "photo/profile/<current user id>", then stores the returned "pid" in the
 * photo column of the current user's row in the user provider and returns that pid. A reply
 * without "pid", a missing user id, or an update that touches no rows each raise
 * APIResultProcessException.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.provider.UserColumns;

import java.io.File;
import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobUploadProfilePhoto extends BaseServerApiJob {

	private File mPhoto;
	
	protected JobUploadProfilePhoto(IServerAPICallback callback,
			ServerAPI serverApi, File photoFile) {
		super(callback, serverApi);
		mPhoto = photoFile;
	}

	@Override
	protected HttpUriRequest createRequest() {
		// The user id is read when the request is built and read again in processSuccessObject.
		final String path = "photo/profile/" + AccountProvider.userId();
		final URI url = ServerAPIConfig.getServerUrl(path, null);
		return HttpRequestFactory.withPayload(APIConstants.Method.PUT, url, mPhoto);
	}

	@Override
	/**
	 * This operation is special where we also update the database. 
	 */
	protected Object processSuccessObject(Object result) throws APIResultProcessException {
		LOG.w("Default reponse handler running");
		
		final String pid;
		try {
			pid = ((JSONObject) result).getString("pid");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_BAD_DATA, e, result);
		}
		
		final Context context = getContext();
		final String selfId = AccountProvider.userId();
		// This check runs after the pid is parsed, so a reply without "pid" is reported as
		// LOCAL_BAD_DATA even when there is also no user id.
		if (TextUtils.isEmpty(selfId)) {
			throw new APIResultProcessException(
					new Error("No Self UID", "Unable to get the self user ID",
							-402), result);
		}
		
		LOG.d("Saving profile photo id.");
		final ContentValues cv = new ContentValues();
		cv.put("photo", pid);

		final int updated = context.getContentResolver().update(UserColumns.CONTENT_URI,
				cv, "id" + "=?", new String[] { selfId });
		
		// Zero updated rows, as when no row has the user's id, becomes LOCAL_INSERT_FAILED, and
		// the error carries the pid rather than the raw reply.
		if (updated<=0) {
			throw new APIResultProcessException(
					new Error("Not Updated", "No DB rows were updated",
							APIConstants.ERROR_CODE.LOCAL_INSERT_FAILED), pid);
		}
		LOG.d("Profile photo id saved.");

		return pid;
	}

}
