/*
 * Image-load task whose result is the photo of one Android contact, with the contact also serving
 * as the tag handed back to the loader's listener; the requested width and height are not used.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;

import com.jaldelor.hookt.model.AndroidContact;

public class AndroidContactImageLoadTask extends BaseAsyncImageLoadTask {

	AndroidContact mContact = null;
	Context mContext = null;
	public AndroidContactImageLoadTask(final Context context,final AndroidContact contact) {
		super(contact);
		mContact=contact;
		mContext=context;
	}
	
	@Override
	protected void doLoadImage(int width, int height) {
		mResult = mContact.getPhoto(mContext);
	}
	
	@Override
	public boolean isValid() {
		return mContact!=null && mContext!=null;
	}
}
