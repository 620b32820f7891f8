package com.jaldelor.hookt.model;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.jaldelor.hookt.util.airGIO;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class storing Android contact data
 *
 *
 */
public class AndroidContact extends BaseContact
{
	//List of e-mails
	protected ArrayList<String> mEmailList;
	//Phones list
	private ArrayList<String> mPhoneList;
	//favourite flag
	private boolean mIsFavourite = false;

	/**
	 * Constructor
	 *
	 * @param id Contact id
	 * @param name name
	 * @param emails list of emails
	 * @param phones list of phones
	 */
	public AndroidContact(String id, String name, Collection<String> emails, Collection<String> phones)
	{
		super(id, name);

		// A non-null collection is kept by reference, not copied. It must be an ArrayList or the
		// cast throws ClassCastException.
		mEmailList = (emails != null ? (ArrayList<String>) emails : new ArrayList<String>());
		mPhoneList = (phones != null ? (ArrayList<String>) phones : new ArrayList<String>());
	}

	public AndroidContact(String id, String name)
	{
		this(id, name, null, null);
	}

	/**
	 * Copy contents of the passed contact into this
	 *
	 * @param other other contact
	 */
	@Override
	public void copy(BaseContact other)
	{
		// The other contact must be an AndroidContact or this throws ClassCastException. The
		// favourite flag and the tag are not copied.
		AndroidContact otherAndroidContact = (AndroidContact) other;

		//copy simple data
		mId = otherAndroidContact.mId;
		mName = otherAndroidContact.mName;

		//copy emails
		mEmailList = new ArrayList<String>();
		mEmailList.addAll(otherAndroidContact.mEmailList);

		//copy phones
		mPhoneList = new ArrayList<String>();
		mPhoneList.addAll(otherAndroidContact.mPhoneList);
	}

	/**
	 * Add email to internal mail list.
	 *
	 * @param email email to add
	 */
	public void addEmail(String email)
	{
		if (airGString.isDefined(email))
		{
			//if not a member of the list yet...
			if(!mEmailList.contains(email))
			{
				mEmailList.add(email);
			}
		}
	}

	/**
	 * Add the phone to internal phone list.
	 *
	 * @param phone phone to add
	 */
	public void addPhone(String phone)
	{
		if (airGString.isDefined(phone))
		{
			mPhoneList.add(phone);
		}
	}

	/**
	 * Get the information about whether there are any emails or phones attached to this
	 * object.
	 *
	 * @return true if there are no e-mails and phones
	 */
	public boolean hasNoCommunicationMethods()
	{
		return mEmailList.size() == 0 && mPhoneList.size() == 0;
	}

	public ArrayList<String> getEmailList()
	{
		// Returns the internal list, so a caller's changes alter this contact.
		return mEmailList;
	}

	public ArrayList<String> getPhoneList()
	{
		return mPhoneList;
	}

	public boolean isFavourite()
	{
		return mIsFavourite;
	}

	public void setIsFavourite(boolean isFavourite)
	{
		mIsFavourite = isFavourite;
	}

	/**
	 * Get the contact's photo decoded into a bitmap.
	 *
	 * @param context a context needed to reach out to android content provider
	 * @return photo or null if one could not be obtained
	 */
	public Bitmap getPhoto(Context context)
	{
		// -1 marks an id that is null or not numeric. Long.valueOf throws NumberFormatException
		// for both, so no photo is looked up.
		long id = -1;

		try
		{
			id = Long.valueOf(mId);
		}
		catch(NumberFormatException e)
		{
			//id is not numeric - no photo
		}

		// Photos are bounded to 150x150 pixels.
		return id == -1 ? null : safeDecodeAndroidContactPhoto(context, id, 150, 150);
	}

	/**
	 *
	 * Decodes the contact photo downscaled to fit the given bounds:
	 * <br/>- get the original size and compute a downscale that will fit the desired maximum
	 * <br/>- decode the picture using the scale factor. If a memory error happens, null is returned
	 *
	 * @param context a context needed to reach out to android content provider
	 * @param id id of the contact
	 * @param maxTargetWidth max width allowed
	 * @param maxTargetHeight max height allowed
	 * @return bitmap or null if could not find
	 */
	private Bitmap safeDecodeAndroidContactPhoto(Context context, long id, int maxTargetWidth, int maxTargetHeight)
	{
		Bitmap result;

		//get the photo stream
		InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));

		//try to get the original bounds
		if (photoStream != null && maxTargetWidth >=0 && maxTargetHeight >= 0)
		{
			// The read limit is 100000 bytes. If the bounds pass reads further, reset fails and
			// the stream is opened again below.
			if (photoStream.markSupported())
			{
				//mark so the stream can be rewound after reading the bounds
				photoStream.mark(100000);
			}

			BitmapFactory.Options bfOptions = new BitmapFactory.Options();

			//just want to get the bounds
			bfOptions.inJustDecodeBounds = true;
			// In this mode only outWidth and outHeight are filled in, and no pixel memory is
			// allocated.
			BitmapFactory.decodeStream(photoStream, null, bfOptions);

			float scalingFactor = airGImage.getScalingFactor(bfOptions.outWidth, bfOptions.outHeight, maxTargetWidth, maxTargetHeight, false);

			if (scalingFactor < 0)
			{
				//no usable scaling factor
				result = null;
			}
			else
			{
				bfOptions.inJustDecodeBounds = false;
				// The sample size is the reciprocal of the factor, rounded down: a factor of 0.3
				// gives 3.33, so 3. BitmapFactory treats values of 1 or less as no subsampling.
				bfOptions.inSampleSize = (int) Math.floor(1/scalingFactor);

				if (photoStream.markSupported())
				{
					// The bounds pass consumed the stream, so it must be rewound or reopened
					// before the real decode.
					try
					{
						photoStream.reset();
					}
					catch(IOException e)
					{
						//reset unsuccessful - grab the stream again
						airGIO.closeInputStream(photoStream);
						photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
								ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
					}
				}
				else
				{
					//grab the stream again
					airGIO.closeInputStream(photoStream);
					photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
							ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
				}

				try
				{
					result = BitmapFactory.decodeStream(photoStream, null, bfOptions);
				}
				catch(OutOfMemoryError e)
				{
					//unable to decode
					airGLogger.e("safeDecodeAndroidContactPhoto " +e.toString(), null);
					result = null;
				}
			}
		}
		else
		{
			result = null;
		}

		airGIO.closeInputStream(photoStream);
		return result;
	}
}
