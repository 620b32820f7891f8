package com.jaldelor.hookt.serverapi;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Get the remote URL of an image from the server.
 */
public abstract class GetDownloadImageUrlAdapter extends BaseGetAdapter {
	private String mRemoteUrl = null; // where to fetch image from

	protected String mImageKey = null; // handle to image on the server
	
	private int mWidth = 0;
	private int mHeight = 0;

	public GetDownloadImageUrlAdapter() {
	}

	public GetDownloadImageUrlAdapter(String imageKey) {
		setImageKey(imageKey);
	}

	public GetDownloadImageUrlAdapter(String imageKey, int width, int height) {
		this(imageKey);
		setWidth(width);
		setHeight(height);
	}

	public void setImageKey(String imageKey) {
		// A null key is stored as "", so subclass paths never contain the text "null".
		mImageKey = (imageKey == null) ? "" : imageKey;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public String getRemoteUrl() {
		return mRemoteUrl;
	}

	@Override
	public void handleSuccess(String stringData) {
		JSONObject urlData = AdapterHelper.getJSONObject(stringData);

		// A missing or JSON-null url leaves mRemoteUrl null.
		if(!urlData.isNull("url")) {
			mRemoteUrl = urlData.optString("url");
		}
	}

	@Override
	public HashMap<String, String> getCGIParams() {
		HashMap<String, String> copy = new HashMap<String, String>();

		// Dimensions are sent only when positive, e.g. width 120 and height 0 give imageWidth=120
		// plus url=1.
		if(mWidth > 0) {
			copy.put("imageWidth", Integer.toString(mWidth));
		}
		
		if(mHeight > 0) {
			copy.put("imageHeight", Integer.toString(mHeight));
		}
		
		copy.put("url", "1"); // we want a url to the image data, which we will fetch
		
		return copy;
	}

	@Override
	public String getPath() {
		return "/photos";
	}

}
