/*
 * Holds one contact's id and name (inherited from BaseContact) plus code, alias, local photo URI,
 * blocked flag, user hash and photo id. The copy constructor and copy() duplicate every field,
 * including nulls, so that merging an updated contact overwrites all values. getDisplayName
 * prefers the alias over the name, and ContactComparator orders contacts by that display name.
 */
package com.jaldelor.hookt;

import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A class to hold Contact Info from including hooktcode/alias and friendship data
 *
 */
public class HooktContact extends BaseContact {
    private String mHooktCode;
	private String mAliasName;
	private String mLocalPhotoUri;
	private boolean mBlocked;
	private String mUserHash;
	private String mPhotoId;
	
    public HooktContact() {
    	mHooktCode = null;
    	mAliasName = null;
    	mLocalPhotoUri = null;
    	mBlocked = false;
    	mUserHash = null;
    	mPhotoId = null;
    }

    /**
     * mId and mName are inherited fields assigned directly, after the implicit BaseContact no-arg
     * constructor has run.
     */
    public HooktContact(HooktContact contact) {
        mId = contact.mId == null ? null : new String(contact.mId);
        mName = contact.mName == null ? null : new String(contact.mName);
        mHooktCode = contact.mHooktCode == null ? null : new String(contact.mHooktCode);
        mAliasName = contact.mAliasName == null ? null : new String(contact.mAliasName);
        mLocalPhotoUri = contact.mLocalPhotoUri == null ? null : new String(contact.mLocalPhotoUri);
        mBlocked = contact.mBlocked;
        mUserHash = contact.mUserHash == null ? null : new String(contact.mUserHash);
        mPhotoId = contact.mPhotoId == null ? null : new String(contact.mPhotoId);
    }
	
	public HooktContact(String id, String name, String hooktCode, 
    		            String alias, String localPhotoUri, boolean blocked,
    		            String userHash, String photoId) { 
		super(id, name);
		
		mHooktCode = hooktCode;
		mAliasName = alias;
		mLocalPhotoUri = localPhotoUri;
		mBlocked = blocked;
		mUserHash = userHash;
		mPhotoId = photoId;
	}
	
	/**
	 * Copy all fields from parameter object to 'this'.
	 * NOTE: a field becomes null if the value in the parameter is null.
	 */
	public void copy(final BaseContact c) {
		// The argument must actually be a HooktContact; any other BaseContact throws
		// ClassCastException here.
		final HooktContact contact = ((HooktContact)c); 
        mId = contact.mId == null ? null : new String(contact.mId);
        mName = contact.mName == null ? null : new String(contact.mName);
        mHooktCode = contact.mHooktCode == null ? null : new String(contact.mHooktCode);
        mAliasName = contact.mAliasName == null ? null : new String(contact.mAliasName);
        mLocalPhotoUri = contact.mLocalPhotoUri == null ? null : new String(contact.mLocalPhotoUri);
        mBlocked = contact.mBlocked;
        mUserHash = contact.mUserHash == null ? null : new String(contact.mUserHash);
        mPhotoId = contact.mPhotoId == null ? null : new String(contact.mPhotoId);
    }
	
	@Override
	public ArrayList<String> getHashes() {
		ArrayList<String> res = new ArrayList<String>();
		// The list always has exactly one entry, which is null when no user hash is set.
		res.add(mUserHash);
		return res;
	}
    
	public String getHooktCode() {
		return mHooktCode;
	}
	
	public void setHooktCode(String hooktCode) {
		mHooktCode = hooktCode;
	}
	
	public String getAliasName() {
		return mAliasName;
	}
	
	/**
	 * The alias wins when airGString.isDefined accepts it, then the name, then defVal; with a
	 * rejected alias and name "Ann", the result is "Ann".
	 */
	public String getDisplayName(final String defVal) {
		return airGString.isDefined(mAliasName) ? mAliasName : 
				airGString.isDefined(mName) ? mName : defVal;
	}
	
	public void setAliasName(String aliasName) {
		mAliasName = aliasName;
	}	
	
	public String getLocalPhotoUri() {
		return mLocalPhotoUri;
	}
	
	public void setLocalPhotoUri(String pLocalPhotoUri) {
		mLocalPhotoUri = pLocalPhotoUri;
	}
	
	public boolean isBlocked() {
		return mBlocked;
	}
	
	public void setBlocked(boolean pBlocked) {
		mBlocked = pBlocked;
	}
	
	public String getUserHash() {
		return mUserHash;
	}
	
	public void setUserHash(String pUserHash) {
		this.mUserHash = pUserHash;
	}
	
	public String getPhotoId() {
		return mPhotoId;
	}
	
	public void setPhotoId(String pPhotoId) {
		this.mPhotoId = pPhotoId;
	}

	/**
	 * Does the friend have a valid photo? If either the photo ID or the local URI field is
	 * non-null, then we assume the caller is implying a positive intention. Otherwise, the
	 * method will return false.
	 *
	 * @return
	 *    true if the friend has a valid photo, false otherwise.
	 */
	public boolean hasPhoto() {
		// True when either field is non-null, even if it is empty.
		return mPhotoId != null || mLocalPhotoUri != null;
	}

	/**
	 * Orders null contacts first, then contacts whose display name (alias or name, no default) is
	 * null, then the rest by case-insensitive name.
	 */
	public static class ContactComparator implements Comparator<HooktContact> {
		public int compare(HooktContact object1, HooktContact object2) {
			int result = -1;
			
			if (object1 == null && object2 == null) {
				result = 0;
			} else if (object1 != null) {
				if (object2 == null) {
					result = 1;
				} else {
					String name1 = object1.getDisplayName(null);
					String name2 = object2.getDisplayName(null);
					
					if (name1 == null && name2 == null) {
						result = 0;
					}else if (name1 != null) {
						// Case-insensitive comparison: "alice" against "Bob" is negative, so alice
						// sorts before Bob.
						result = ((name2 == null) ? 1 : name1.compareToIgnoreCase(name2));
					}
				}
			} 
			
			return result;
		}
	}
}
