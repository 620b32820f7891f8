/*
 * Loads a contact's locally stored photo for the base async image task, decoding it at the
 * requested width and height, and yields null when the contact has no local photo URI.
 */
package com.jaldelor.hookt.ui;

import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.util.airGImage;

import java.net.URI;

public class HooktContactImageLoadTask
    extends BaseAsyncImageLoadTask
{
    private HooktContact mContact;
    public HooktContactImageLoadTask(HooktContact contact) {
        super(contact);
        
        mContact = contact;
    }

    @Override
    protected void doLoadImage(int width, int height)
    {
        final String uri = mContact.getLocalPhotoUri();
        if (null != uri)
            mResult = airGImage.safeDecodePhoto(URI.create(mContact.getLocalPhotoUri()), 
                    width, height);
        else
            mResult = null;
    }

    @Override
    public boolean isValid() {
        // The task counts as valid only when it was given a contact.
        return null != mContact;
    }

}
