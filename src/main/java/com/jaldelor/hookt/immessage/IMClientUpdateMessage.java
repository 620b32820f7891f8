/*
 * Carries a client update prompt as a read-only system message: the constructor stores the target
 * device, new version, link, dialog text, title and the two button labels, and the getters return
 * them unchanged.
 */
package com.jaldelor.hookt.immessage;

public class IMClientUpdateMessage extends IMSystemMessage {

	private final static String ANDROID_DEVICE = "Android";

	private String mDevice = null;
	private String mNewVersion = null;
	private String mUrl = null;
	private String mMessage = null;
	private String mTitle = null;
	private String mPositiveLabel = null;
	private String mNegativeLabel = null;

	public IMClientUpdateMessage(String device, String newVersion, String url, String message, String title, String positive, String negative) {
		mDevice = device;
		mNewVersion = newVersion;
		mUrl = url;
		mMessage = message;
		mTitle = title;
		mPositiveLabel = positive;
		mNegativeLabel = negative;
	}

	/**
	 * Case-sensitive match against "Android", so a null device or a differently cased one such as
	 * "android" gives false.
	 */
	public boolean isAndroid() {
		return ANDROID_DEVICE.equals(mDevice);
	}

	public String getDevice() {
		return mDevice;
	}

	public String getNewVersion() {
		return mNewVersion;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPositiveLabel() {
		return mPositiveLabel;
	}

	public String getNegativeLabel() {
		return mNegativeLabel;
	}

}
