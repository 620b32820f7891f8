/*
 * Holds one chat participant keyed by a contact id fixed at construction, with flags for contact,
 * active, blocked and whether the block was notified, plus display name, photo uri and a bitmap.
 * Every other field starts at a default and is filled in later through setters.
 */
package com.jaldelor.hookt.model;

import android.graphics.Bitmap;

public class Participant
{
	/**
	 * Starts true, so a participant counts as a contact until setIsContact(false) is called.
	 */
	private boolean mIsContact = true;
	private boolean mIsActive = false;
	private boolean mIsBlocked = false;
	private boolean mIsBlockedNotified = false;
	
	private String mContactId = null;
	private String mPhotoUri = null;
	private String mDisplayName = null;
	/**
	 * Kept next to the photo uri, but nothing here keeps the two in step.
	 */
	private Bitmap mBitmap = null;
	
	public Participant(String contactId)
	{
		mContactId = contactId;
	}
	
	public boolean isContact()
	{
		return mIsContact;
	}

	public void setIsContact(boolean isContact)
	{
		this.mIsContact = isContact;
	}

	public boolean isActive()
	{
		return mIsActive;
	}

	public void setIsActive(boolean isActive)
	{
		this.mIsActive = isActive;
	}

	public boolean isBlocked()
	{
		return mIsBlocked;
	}

	public void setIsBlocked(boolean isBlocked)
	{
		this.mIsBlocked = isBlocked;
	}
	
	public void setIsBlockedNotified(boolean isBlockedNotified)
	{
		mIsBlockedNotified = isBlockedNotified;
	}
	
	public boolean isBlockedNotified()
	{
		return mIsBlockedNotified;
	}

	public String getContactId()
	{
		return mContactId;
	}
	
	public void setPhotoUri(String photoUri)
	{
		mPhotoUri = photoUri;
	}
	
	public String getPhotoUri()
	{
		return mPhotoUri;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}
	
	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap  = bitmap;
	}
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
