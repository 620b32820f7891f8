/*
 * Uploads a profile photo file to "/photos/profiles/<userId>" and keeps the photo id from the
 * reply. The file and content type come from setFile; an unsupported-media reply sets a flag.
 */
package com.jaldelor.hookt.serverapi;

import java.io.File;

import org.json.JSONObject;

public class PostProfilePhotoAdapter extends BaseFileAdapter implements
		IFileAdapter {

	private String mUserId = null;
	private File mFile = null;
	private String mContentType = null;
	private String mPhotoId = null;
	private boolean mIsUnsupported = false;

	public PostProfilePhotoAdapter(String userId) {
		mUserId = userId;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public boolean isUnsupported() {
		return mIsUnsupported;
	}

	public String getContentType() {
		return mContentType;
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File file, String contentType) {
		mFile = file;
		mContentType = contentType;
	}

	@Override
	public void handleSuccess(String stringData) {

		JSONObject data = AdapterHelper.getJSONObject(stringData);

		// mPhotoId stays null when "photoId" is absent or JSON null.
		if (!data.isNull("photoId")) {
			mPhotoId = data.optString("photoId");
		}
	}

	@Override
	public boolean handleUnsupportedMediaTypeError(String jsonData) {
		mIsUnsupported = true;
		// Returns false even though the flag is set, so the error is not reported as handled.
		return false;
	}

	@Override
	public String getPath() {
		return "/photos/profiles/" + mUserId;
	}

}
