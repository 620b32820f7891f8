/*
 * Builds the path for a profile image as /photos/profiles/{imageKey}; a null key is stored as
 * empty, giving /photos/profiles/.
 */
package com.jaldelor.hookt.serverapi;

/**
 * get information to download a profile image
 */
public class GetDownloadProfileImageUrlAdapter extends GetDownloadImageUrlAdapter {
	public GetDownloadProfileImageUrlAdapter(String imageKey) {
		super(imageKey);
	}
	
	public GetDownloadProfileImageUrlAdapter(String imageKey, int width, int height) {
		super(imageKey, width, height);
	}

	@Override
	public String getPath() {
		return super.getPath() + "/profiles" + "/" + mImageKey;
	}
}
