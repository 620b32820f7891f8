/*
 * Builds the path for a message image as /photos/messages/{imageKey}, reusing the parent's size
 * and url parameters and its success handling.
 */
package com.jaldelor.hookt.serverapi;

/**
 * get information to download a message image
 */
public class GetDownloadMessageImageUrlAdapter extends
		GetDownloadImageUrlAdapter {
	public GetDownloadMessageImageUrlAdapter(String imageKey) {
		super(imageKey);
	}

	public GetDownloadMessageImageUrlAdapter(String imageKey, int width,
			int height) {
		super(imageKey, width, height);
	}

	@Override
	public String getPath() {
		return super.getPath() + "/messages" + "/" + mImageKey;
	}
}
