/*
 * Holds one contact row's identifiers, names, photo id, local photo URI and blocked flag. The
 * static factories copy the cursor's current row into a new instance and return null for a null or
 * closed cursor. The name-based factory resolves column indexes and hands them to the index-based
 * one, which callers can also use directly to reuse indexes across rows. A photo id of "0" is
 * stored as null, and hasPhoto and hasNewPhoto compare the stored values.
 */
package com.jaldelor.hookt;

import android.database.Cursor;

public class Contact
{
	private	String mUserHash;
	private	String mContactId;
	private	String mIMId;
	private	String mAliasName;
	private	String mDisplayName;
	private	String mLocalName;
	private String mLocalPhotoUri;
	private boolean mBlocked;
	private String mPhotoId;
	
	public Contact() {	
		// Only the contact id starts as an empty string; every other field starts null or false.
		// The factories overwrite the id, with null when the column is absent.
		mContactId = "";
		mIMId = null;
		mAliasName = null;
		mDisplayName = null;
		mLocalName = null;
		mLocalPhotoUri = null;
		mBlocked = false;
		mUserHash = null;
		mPhotoId = null;
	}
	
	public static Contact createFromCursor(Cursor contactCursor) {
		
		Contact contact = null;
		
		if (contactCursor != null && !contactCursor.isClosed()) {
			
			// getColumnIndex gives -1 for a column the cursor lacks, and the index-based factory
			// then leaves that field null, or false for blocked.
			int idx_ContactId = contactCursor.getColumnIndex("contactId");
			int idx_IMId = contactCursor.getColumnIndex("imid");
			int idx_AliasName = contactCursor.getColumnIndex("aliasName");
			int idx_DisplayName = contactCursor.getColumnIndex("displayName");
			int idx_LocalName = contactCursor.getColumnIndex("localName");
			int idx_LocalPhotoUri = contactCursor.getColumnIndex("localPhotoUri");
			int idx_Blocked = contactCursor.getColumnIndex("blocked");
			int idx_PhotoId = contactCursor.getColumnIndex("photoId");
			int idx_UserHash = contactCursor.getColumnIndex("userHash");
			
			contact = Contact.createFromCursor(contactCursor , idx_ContactId, idx_IMId,
						idx_AliasName, idx_DisplayName, idx_LocalName, idx_LocalPhotoUri, idx_Blocked, idx_PhotoId, 
						idx_UserHash);
		}
		
		return contact;
	}
	
	/**
	 * Reads whatever row the cursor currently points at, so the caller must position it first.
	 * Passing -1 for an index skips that column.
	 */
	public static Contact createFromCursor(Cursor contactCursor, int contactIdIndex,
			int imIdIndex, int aliasNameIndex, int displayNameIndex, int localNameIndex, int localPhotoUriIndex, 
			int blockedIndex, int photoIdIndex, int userHashIndex) {
		
		Contact contact = null;
		
		if (contactCursor != null && !contactCursor.isClosed()) {
			
			String contactId = null;
			String aliasName = null;
			String displayName = null;
			String localName = null;
			String localPhotoUri = null;
			String imId = null;
			boolean blocked = false;
			String photoId = null;
			String userHashStr = null;
					
			if (contactIdIndex != -1) {
				contactId = contactCursor.getString(contactIdIndex);
			}
			
			if (imIdIndex != -1) {
				imId = contactCursor.getString(imIdIndex);
			}
			
			if (aliasNameIndex != -1) {
				aliasName = contactCursor.getString(aliasNameIndex);
			}
			
			if (displayNameIndex != -1) {
				displayName = contactCursor.getString(displayNameIndex);
			}
			
			if (localNameIndex != -1) {
				localName = contactCursor.getString(localNameIndex);
			}
			
			if (localPhotoUriIndex > -1) {
				localPhotoUri = contactCursor.getString(localPhotoUriIndex);
			}
			
			if (blockedIndex > -1) {
				String blockedStr = contactCursor.getString(blockedIndex);
				// Any non-null value counts as blocked, so a stored "0" or "false" still gives
				// true; only a null column value means not blocked.
				blocked = blockedStr == null ? false : true;
			}
			
			if (photoIdIndex > -1) {
				photoId = contactCursor.getString(photoIdIndex);
			}
			
			if (userHashIndex > -1) {
				userHashStr = contactCursor.getString(userHashIndex);
			}
							
			contact = new Contact();
			contact.setContactId(contactId);
			contact.setIMId(imId);
			contact.setAliasName(aliasName);
			contact.setDisplayName(displayName);	
			contact.setLocalName(localName);
			contact.setLocalPhotoUri(localPhotoUri);
			contact.setBlocked(blocked);		
			contact.setPhotoId(photoId);		
			contact.setUserHash(userHashStr);
		}
		
		return contact;
	}		
		
	public void setUserHash(String userHash) {
		
		mUserHash = userHash;
	}
	
	public String getUserHash() {
		
		return mUserHash;
	}
	
	/**
	 * True only when the other contact has a photo and its id differs from this one's. With this
	 * id "12" and the other "15" the result is true; if the other has no photo the result is false
	 * even when this one has one.
	 */
	public boolean hasNewPhoto(Contact contact) {
		
		boolean hasNewPhoto = false;
		
		if (contact.hasPhoto()) {	
		
			String currPhotoId = getPhotoId();		
			String newPhotoId = contact.getPhotoId();
			
			// newPhotoId cannot be null here because hasPhoto checked it. currPhotoId may be null,
			// and a null current id then counts as a new photo.
			if (!newPhotoId.equals(currPhotoId)) {
				
				hasNewPhoto = true;
			}			
		}	
		
		return hasNewPhoto;
	}
		
	public void setContactId(String contactId) {
		
		this.mContactId = contactId;
	}
	
	public String getContactId() {
		
		return mContactId;		
	}
	
	public void setIMId(String imId) {
		
		this.mIMId = imId;	
	}
	
	public String getIMId() {
		
		return mIMId;
	}
	
	public void setAliasName(String aliasName) {
		
		this.mAliasName = aliasName;	
	}
	
	public String getAliasName() {
		
		return mAliasName;
	}
	
	public void setDisplayName(String displayName) {
		
		this.mDisplayName = displayName;
	}
	
	public String getDisplayName() {
		
		return mDisplayName;
	}
	
	public void setLocalName(String localName) {
		
		this.mLocalName = localName;	
	}
	
	public String getLocalName() {
		
		return mLocalName;
	}
	
	public String getDerivedName() {
		
		// The alias wins whenever it is non-null, even when empty; otherwise the display name is
		// returned, and it may be null. The local name is never consulted.
		String name = (mAliasName != null) ? mAliasName : mDisplayName;
		
		return name;
	}
	
	public void setLocalPhotoUri(String localPhotoUri) {
		
		this.mLocalPhotoUri = localPhotoUri;
	}
	
	public String getLocalPhotoUri() {
		
		return mLocalPhotoUri;
	}
	
	public void setBlocked(boolean blocked) {
		
		mBlocked = blocked;
	}
	
	public boolean isBlocked() {
		
		return mBlocked;
	}
	
	public void setPhotoId(String photoId) {
		
		// "0" is stored as null, so getPhotoId never returns "0" after a set.
		if ("0".equals(photoId)) {
			photoId = null;
		}
		
		this.mPhotoId = photoId;
	}
		
	public String getPhotoId() {
		
		return mPhotoId;
	}
	
	public boolean hasPhoto() {
		
		// A photo exists only for a non-null id other than "0".
		return (mPhotoId != null && !mPhotoId.equals("0")) ? true:false;
	}
		
}
