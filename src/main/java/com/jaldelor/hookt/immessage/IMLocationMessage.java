/*
 * Session message for a shared location; latitude and longitude stay strings, unparsed and
 * unchecked, and the private setters fix them at construction.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;

public class IMLocationMessage extends IMSessionMessage {

	private String mLatitude;
	private String mLongitude;

	/**
	 * Longitude comes before latitude here, the reverse of the field order, so swapped arguments
	 * would silently flip the coordinates.
	 */
	public IMLocationMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String longitude, String latitude) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		setLatitude(latitude);
		setLongitude(longitude);
		
	}

	private void setLongitude(String longitude) {
		mLongitude = longitude;
	}
	
	public String getLongitude() {
		return mLongitude;
	}

	private void setLatitude(String latitude) {
		mLatitude = latitude;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.LOCATION;
	}

}
