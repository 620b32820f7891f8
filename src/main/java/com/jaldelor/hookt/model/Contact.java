/*
 * Models a registered contact and builds it from a database cursor row. The one-argument
 * createFromCursor resolves each column index by name and passes the indexes to the indexed
 * overload. That overload reads only the columns whose index is valid, keeps defaults for the
 * rest, and fills a new Contact through its setters. The indexed form lets indexes that were
 * resolved once be reused for every row. A photo id of "0" means no photo in both setPhotoId and
 * hasPhoto, and hasNewPhoto compares the stored id with a server copy.
 */
package com.jaldelor.hookt.model;

import android.database.Cursor;

/**
 * Class for modelling contacts from within the application.
 * Contacts here refer only to the hookt registered ones.
 */
public class Contact
{
    /**
     * hookt uuid
     */
    private String mContactId = "";
    /**
     * IM id of the contact
     */
    private String mIMId = null;
    /**
     * name given to the contact by the user to override display name
     */
    private String mAliasName = null;
    /**
     * name of the contact
     */
    private String mDisplayName = null;
    /**
     * local name of the contact
     */
    private String mLocalName = null;
    /**
     * user hash of the contact
     */
    private String mUserHash = null;
    /**
     * id of photoId of contact for getting photo
     */
    private String mPhotoId = null;
    /**
     * local uri of contact photo
     */
    private String mLocalPhotoUri = null;
    /**
     * hookt contact status
     */
    private Status mStatus = new Status();
    /**
     * is contact blocked?
     */
    private boolean mBlocked = false;
    /**
     * receive status notifications for this contact?
     */
    private boolean mStatusNotifications;

    public Contact()
    {
    }

    /**
     * Returns null for a null or closed cursor; otherwise it reads whatever row the cursor is
     * positioned on, so the caller must move it to a row first.
     */
    public static Contact createFromCursor(Cursor contactCursor)
    {
        Contact contact = null;
        if ((contactCursor != null) && (false == contactCursor.isClosed()))
        {
            // Cursor.getColumnIndex gives -1 for a column the query did not select, and the
            // indexed overload then skips that column instead of failing.
            int idxContactId = contactCursor.getColumnIndex("contactId");
            int idxIMId = contactCursor.getColumnIndex("imid");
            int idxAliasName = contactCursor.getColumnIndex("aliasName");
            int idxDisplayName = contactCursor.getColumnIndex("displayName");
            int idxContLocalName =
                contactCursor.getColumnIndex("localName");
            int idxContLocalPhotoUri =
                contactCursor.getColumnIndex("localPhotoUri");
            int idxBlocked =
                contactCursor.getColumnIndex("blocked");
            int idxPhotoId =
                contactCursor.getColumnIndex("photoId");
            int idxStatus =
                contactCursor.getColumnIndex("status");
            int idxStatusNotifications =
                contactCursor.getColumnIndex("statusNotifications");
            int idxUserHash =
                contactCursor.getColumnIndex("userHash");

            contact =
                Contact.createFromCursor(contactCursor, idxContactId, idxIMId, idxAliasName,
                    idxDisplayName, idxContLocalName, idxContLocalPhotoUri, idxStatus,
                    idxStatusNotifications, idxBlocked, idxPhotoId, idxUserHash);
        }
        return contact;
    }

    /**
     * Any index of -1 leaves that field at its default, so one set of indexes works for cursors
     * that select only some of the columns.
     */
    public static Contact createFromCursor(Cursor contactCursor, int idxContactId, int idxIMId,
        int idxAliasName, int idxDisplayName, int idxContLocalName, int idxContLocalPhotoUri,
        int idxStatus, int idxStatusNotifications, int idxBlocked, int idxPhotoId, int idxUserHash)
    {
        Contact contact = null;
        if ((contactCursor != null) && (false == contactCursor.isClosed()))
        {
            String contactId = null;
            String aliasName = null;
            String displayName = null;
            String localName = null;
            String localPhotoUri = null;
            String status = null;
            // These are the defaults when a column is absent: notifications on, not blocked, and
            // every string null.
            boolean statusNotifications = true;
            String imid = null;
            boolean blocked = false;
            String photoId = null;
            String userHash = null;

            if (idxContactId != -1)
            {
                contactId = contactCursor.getString(idxContactId);
            }
            if (idxIMId != -1)
            {
                imid = contactCursor.getString(idxIMId);
            }
            if (idxAliasName != -1)
            {
                aliasName = contactCursor.getString(idxAliasName);
            }
            if (idxDisplayName != -1)
            {
                displayName = contactCursor.getString(idxDisplayName);
            }
            if (idxContLocalName != -1)
            {
                localName = contactCursor.getString(idxContLocalName);
            }
            if (idxContLocalPhotoUri > -1)
            {
                localPhotoUri = contactCursor.getString(idxContLocalPhotoUri);
            }
            if (idxStatus > -1)
            {
                status = contactCursor.getString(idxStatus);
            }
            // Any non-null cell counts as true, whatever its text, and a NULL cell gives false. So
            // a missing column yields true, but a present column holding NULL yields false.
            if (idxStatusNotifications > -1)
            {
                statusNotifications =
                    (contactCursor.getString(idxStatusNotifications) != null) ? true : false;
            }
            // Blocked likewise depends only on whether the cell is non-null.
            if (idxBlocked > -1)
            {
                blocked = (contactCursor.getString(idxBlocked) != null) ? true : false;
            }
            if (idxPhotoId > -1)
            {
                photoId = contactCursor.getString(idxPhotoId);
            }
            if (idxUserHash > -1)
            {
                userHash = contactCursor.getString(idxUserHash);
            }

            contact = new Contact();
            contact.setContactId(contactId);
            contact.setIMId(imid);
            contact.setAliasName(aliasName);
            contact.setDisplayName(displayName);
            contact.setLocalName(localName);
            contact.setLocalPhotoUri(localPhotoUri);
            // The raw status string, which is null when the column is absent, goes to
            // Status.fromJSONString, and its result replaces the Status created at construction.
            contact.setStatus(Status.fromJSONString(status));
            contact.setStatusNotifications(statusNotifications);
            contact.setBlocked(blocked);
            // This goes through setPhotoId, so a stored "0" becomes null.
            contact.setPhotoId(photoId);
            contact.setUserHash(userHash);
        }

        return contact;
    }

    /**
     * Private, so only the cursor factory sets this flag.
     */
    private void setStatusNotifications(boolean statusNotifications)
    {
        mStatusNotifications = statusNotifications;
    }

    public void setUserHash(String userHash)
    {
        mUserHash = userHash;
    }

    public String getUserHash()
    {
        return mUserHash;
    }

    /**
     * True only when the server copy has a photo whose id differs from the stored one. A stored
     * null against a server "42" gives true, "42" against "42" gives false, and a server copy
     * without a photo gives false even when a photo id is stored here.
     */
    public boolean hasNewPhoto(Contact serverContact)
    {
        boolean hasNewPhoto = false;
        // hasPhoto ensures the server photoId is non-null below, so equals is called on it, and
        // that also handles a null stored id.
        if (serverContact.hasPhoto())
        {
            String oldPhotoId = getPhotoId();
            String photoId = serverContact.getPhotoId();
            if (photoId.equals(oldPhotoId) == false)
            {
                hasNewPhoto = true;
            }
        }

        return hasNewPhoto;
    }

    public void setContactId(String contactId)
    {
        mContactId = contactId;
    }

    public String getContactId()
    {
        return mContactId;
    }

    public void setIMId(String imid)
    {
        mIMId = imid;
    }

    public String getIMId()
    {
        return mIMId;
    }

    public void setAliasName(String aliasName)
    {
        mAliasName = aliasName;
    }

    public String getAliasName()
    {
        return mAliasName;
    }

    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public void setLocalName(String localName)
    {
        mLocalName = localName;
    }

    public String getLocalName()
    {
        return mLocalName;
    }

    /**
     * Only a null alias falls through to the display name; an empty alias is returned as it is.
     */
    public String getDerivedName()
    {
        return mAliasName != null ? mAliasName : mDisplayName;
    }

    public void setLocalPhotoUri(String localPhotoUri)
    {
        mLocalPhotoUri = localPhotoUri;
    }

    public String getLocalPhotoUri()
    {
        return mLocalPhotoUri;
    }

    public void setStatus(Status status)
    {
        mStatus = status;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    public void setBlocked(boolean blocked)
    {
        mBlocked = blocked;
    }

    public boolean isBlocked()
    {
        return mBlocked;
    }

    /**
     * Maps "0" to null so that hasPhoto and hasNewPhoto see no photo; any other value, null
     * included, is stored unchanged.
     */
    public void setPhotoId(String photoId)
    {
        if ("0".equals(photoId))
            mPhotoId = null;
        else
            mPhotoId = photoId;
    }

    public String getPhotoId()
    {
        return mPhotoId;
    }

    public boolean hasPhoto()
    {
        return mPhotoId != null && !mPhotoId.equals("0");
    }

}
