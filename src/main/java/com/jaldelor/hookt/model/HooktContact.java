package com.jaldelor.hookt.model;

import com.jaldelor.hookt.util.airGString;

import java.util.Comparator;

/**
 * Model for storing contact/buddy data
 */
public class HooktContact extends BaseContact
{
	//hookt uc id of the contact within the hookt app
	private String mHooktCode;
	//name of the contact if stored in local contact-list
	private String mAliasName;
	//local path to the photo - absent if no local photo
	private String mLocalPhotoUri;
	//remote photo id - null if no remote photo
	private String mPhotoId;
	//user hash of the contact
	private String mUserHash;
	//hookt status
	private Status mStatus;
	//are we blocked?
	private boolean mBlocked;
	//receive status notifications for this contact?
	private boolean mStatusNotifications;

	/**
	 * Describes the complete contact
	 *
	 * @param id The UC2.0 id of the contact - uniquely presents the contact
	 * @param name The name of the contact supplied by the backend.
	 * @param hooktCode The hookt code of the contact
	 * @param aliasName The name of the contact that the local contact sets.
	 * @param localPhotoPath local path to the contact photo
	 * @param status hookt status of the contact
	 * @param statusNotifications whether status notifications are received for this contact
	 * @param blocked either we are blocked or the contact is blocked by us
     * @param userHash user hash of the contact
     * @param photoId remote photo id
	 */
    public HooktContact(String id, String name, String hooktCode, String aliasName,
        String localPhotoPath, Status status, boolean statusNotifications, boolean blocked,
        String userHash, String photoId)
	{
		super(id, name);

		//hookt specific information
		mHooktCode = hooktCode;
		mAliasName = aliasName;
		mLocalPhotoUri = localPhotoPath;
		mBlocked = blocked;
        mUserHash= userHash;
        mPhotoId = photoId;
		// Status is stored as given and may be null.
		mStatus = status;
		mStatusNotifications = statusNotifications;
   }

	/**
	 * Copy contents of the passed contact into this
	 *
	 * @param other other contact
	 */
	@Override
	public void copy(BaseContact other)
	{
		// The other contact must be a HooktContact or this throws ClassCastException. The tag from
		// BaseContact is not copied.
		HooktContact otherHooktContact = (HooktContact) other;

		//copy simple data
		mId = otherHooktContact.mId == null ? null : new String(otherHooktContact.mId);
		mName = otherHooktContact.mName == null ? null : new String(otherHooktContact.mName);
		mHooktCode = otherHooktContact.mHooktCode == null ? null : new String(otherHooktContact.mHooktCode);
		mAliasName = otherHooktContact.mAliasName == null ? null : new String(otherHooktContact.mAliasName);
		mLocalPhotoUri = otherHooktContact.mLocalPhotoUri == null ? null : new String(otherHooktContact.mLocalPhotoUri);
		mBlocked = otherHooktContact.mBlocked;
		mUserHash= otherHooktContact.mUserHash == null ? null : new String(otherHooktContact.mUserHash);
		mPhotoId = otherHooktContact.mPhotoId == null ? null : new String(otherHooktContact.mPhotoId);
		// Status is cloned so the two contacts never share one mutable Status.
		mStatus = otherHooktContact.mStatus != null ? otherHooktContact.mStatus.clone() : null;
		mStatusNotifications = otherHooktContact.mStatusNotifications;
	}

	public String getHooktCode()
	{
		return mHooktCode;
	}

	public void setHooktCode(String hooktCode)
	{
		mHooktCode = hooktCode;
	}

	public String getAliasName()
	{
		return mAliasName;
	}

	/**
	 * Gets the name of the contact. If alias name is defined, we return it, otherwise the server name.
	 * If server name is not defined, we return default;
	 *
	 * @param defaultName name returned when neither alias nor server name is defined
	 * @return the name to display
	 */
	public String getDisplayName(String defaultName)
	{
		// The order is alias, then server name, then the default. isDefined skips empty values at
		// each step.
		String name = defaultName;

		if(airGString.isDefined(mAliasName))
		{
			name = mAliasName;
		}
		else if (airGString.isDefined(mName))
		{
			name = mName;
		}

		return name;
	}

	public void setAliasName(String aliasName)
	{
		this.mAliasName = aliasName;
	}

	public String getLocalPhotoUri()
	{
		return mLocalPhotoUri;
	}

	public void setLocalPhotoUri(String localPhotoUri)
	{
		mLocalPhotoUri = localPhotoUri;
	}

	public Status getStatus()
	{
		return mStatus;
	}

	public void setStatus(Status status)
	{
		mStatus = status;
	}

	public boolean isBlocked()
    {
    	return mBlocked;
    }

    public void setBlocked(boolean blocked)
    {
    	mBlocked = blocked;
    }

    public String getUserHash()
    {
    	return mUserHash;
    }

    public void setUserHash(String userHash)
    {
    	mUserHash = userHash;
    }

    public String getPhotoId()
    {
    	return mPhotoId;
    }

    public void setPhotoId(String photoId)
    {
    	mPhotoId = photoId;
    }

    public boolean hasPhoto()
    {
    	// Either a remote id or a local path counts. Unlike Contact, a photo id of "0" is not
    	// treated specially here.
    	return mPhotoId != null || mLocalPhotoUri != null;
    }

	public boolean hasStatusNotifications()
	{
		return mStatusNotifications;
	}

	public void setStatusNotifications(boolean statusNotifications)
	{
		mStatusNotifications = statusNotifications;
	}

	/**
	 * Simple comparator for ordering contact entries
	 */
	public static class ContactComparator implements Comparator<HooktContact>
	{

		/**
		 * Simple implementation: check for nulls and then compare the names
		 */
		public int compare(HooktContact object1, HooktContact object2)
		{
			//default
			int result = 0;

			// Two nulls compare as equal.
			if (object1 != null || object2 != null)
			{
				if (object1 == null)
				{
					//null goes first
					result = -1;
				}
				else if (object2 == null)
				{
					result = 1;
				}
				else
				{
					//compare actual names
					String displayA = object1.getAliasName();

					if (displayA == null || displayA.length() == 0)
					{
						// getDisplayName prefers a defined alias, so this falls back to the server
						// name, or null when there is none.
						displayA =  object1.getDisplayName(null);
					}

					String displayB = object2.getAliasName();

					if (displayB == null || displayB.length() == 0)
					{
						displayB =  object2.getDisplayName(null);
					}

					if (displayA != null || displayB != null)
					{
						// A contact with no name sorts first. Names are compared ignoring case.
						result = (displayA == null ? -1 : (displayB == null ? 1 : displayA.compareToIgnoreCase(displayB)));
					}
				}
			}

			return result;
		}
	}
}
