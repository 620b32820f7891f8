/*
 * Uploads an image file to "/photos/messages/<conversationId>" and reads back the new message's id
 * and creation time. setFile supplies the file and content type that getFile and getContentType
 * expose; both are null until it is called.
 */
package com.jaldelor.hookt.serverapi;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostImageAdapter extends BaseFileAdapter implements IFileAdapter {
	private String mConversationId = null;
	private File mFile = null;
	private String mContentType = null;

	private String mMessageId;

	private boolean mIsUnsupported = false;

	private long mPostDate;

	public PostImageAdapter(String conversationId) {
		mConversationId = conversationId;
	}

	public boolean isUnsupported() {
		return mIsUnsupported;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public long getPostDate() {
		return mPostDate;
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
	public void handleSuccess(String jsonData) {
		JSONObject data = AdapterHelper.getJSONObject(jsonData);

		try {
			// If "id" is missing, getString throws before "created" is read, so mPostDate stays 0
			// and the error is swallowed.
			mMessageId = data.getString("id");
			mPostDate = data.getLong("created");
		} catch (JSONException ex) {

		}
	}

	@Override
	public boolean handleUnsupportedMediaTypeError(String jsonData) {
		// Records the rejection but returns false, unlike handlers that return true once they have
		// dealt with a code.
		mIsUnsupported = true;
		return false;
	}

	@Override
	public String getPath() {
		return "/photos/messages/" + mConversationId;
	}
}
