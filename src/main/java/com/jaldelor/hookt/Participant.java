package com.jaldelor.hookt;

import android.graphics.Bitmap;

/**
 * Mutable state for one chat participant, with no synchronization.
 */
public class Participant {

	private boolean mIsContact = true;
	private boolean mIsActive = false;
	private boolean mIsBlocked = false;
	private boolean mIsBlockedNotified = false;
	
	/**
	 * There is no setter, so the id is fixed at construction and may be null.
	 */
	private String mContactId = null;
	private String mPhotoUri = null;
	/**
	 * No constructor sets the display name. It stays null until setDisplayName is called.
	 */
	private String mDisplayName = null;
	/**
	 * The bitmap is held as given, and this class never recycles it.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Constructor
	 */
	public Participant(String contactId)
	{
		// Defaults: no photo, counted as a contact, inactive, not blocked, not yet notified.
		this(contactId, null, true, false, false, false);
	}
	/**
	 * Constructor with initial values
	 */
	public Participant (String contactId, String photoUri, boolean isContact, boolean isActive, boolean isBlocked, boolean isBlockedNotified)
	{
		mContactId = contactId;
		// The photo and notified flag go through public setters, so a subclass override of either
		// runs during construction.
		setPhotoUri(photoUri);
		mIsContact = isContact;
		mIsActive = isActive;
		mIsBlocked = isBlocked;
		setIsBlockedNotified(isBlockedNotified);
	}	
	/**
	 * Gets whether this participant should be considered a contact or not
	 * @return whether this is a contact
	 */
	public boolean isContact ()
	{
		return mIsContact;
	}

	/**
	 * Sets whether this is a contact or not
	 * @param isContact whether this is a contact or not
	 */
	public void setIsContact (boolean isContact)
	{
		mIsContact = isContact;
	}
	/**
	 * Determines if this participant is currently active in the chat
	 * @return whether this participant is currently active in the chat
	 */
	public boolean isActive()
	{
		return mIsActive;
	}
	
	/**
	 * Sets the active status of this participant
	 * @param isActive
	 */
	public void setIsActive (boolean isActive)
	{
		mIsActive = isActive;
	}
	
	/**
	 * Determines if this participant is blocked
	 * @return whether this participant is blocked
	 */
	public boolean isBlocked()
	{
		return mIsBlocked;
	}
	
	/**
	 * Sets whether this participant is blocked
	 * @param isBlocked whether this participant is blocked
	 */
	public void setIsBlocked (boolean isBlocked)
	{
		mIsBlocked = isBlocked;
	}

	/**
	 * Sets whether this participant is blocked and already notified that it's blocked or not
	 * @param isBlockedNotified
	 */	
	public void setIsBlockedNotified (boolean isBlockedNotified)
	{
		mIsBlockedNotified = isBlockedNotified;
	}
	
	/**
	 * Determines if this participant's blocked status has already been shown to the user
	 * @return whether this participant's blocked status has already been shown to the user
	 */
	public boolean isBlockedNotified()
	{
		return mIsBlockedNotified;
	}

	/**
	 * @return the contactId
	 */
	public String getContactId() {
		return mContactId;
	}

	/**
	 * @param photoUri the photoUri to set
	 */
	public void setPhotoUri(String photoUri) {
		mPhotoUri = photoUri;
	}

	/**
	 * @return mPhotoUri the photoUri
	 */
	public String getPhotoUri() {
		return mPhotoUri;
	}
	
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	
	/**
	 * Sets the photo bitmap
	 * @param bitmap	    	Bitmap to set
	 */
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}
	
	/**
	 * Gets the photo bitmap
	 * @return Bitmap based on the photo
	 */
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
