/*
 * Shows one contact's profile: status photo, profile picture, status text, first phone number,
 * email, address, location and birthday. The app's own profile values are merged with values read
 * from the device address book. onContactUpdated stores the contact and schedules loadProfileInfo,
 * which onResume also calls. loadProfileInfo finds a lookup key, reads the first email, postal
 * address and birthday from the address book, then fills each section. Friends and incoming friend
 * requests see app values first, with address-book values as fallback; anyone else sees only
 * address-book values or a placeholder. onPause logs the time spent since onResume under "Info".
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.PicassoUtil;

import java.util.Calendar;

public class UserInfoFragment extends BaseHooktFragment implements UserProfileActivity.ContactObserver
{
	private LinearLayout mEmailSection;
	private LinearLayout mAddressSection;
	private LinearLayout mLocationSection;
	private LinearLayout mBirthdaySection;
	/**
	 * View references are assigned in onViewCreated and stay null before that, so loadProfileInfo
	 * can only fill them once the view exists.
	 */
	private TextView mStatus, mNumber, mEmail, mAddress, mLocation, mBirthday;
	private SquarableImageView mDisplayImg;
	private SquarableImageView mStatusPhoto;
	
	/**
	 * Set only by onContactUpdated; while it is null, loadProfileInfo returns without touching the
	 * views.
	 */
	private Contact mContact; 
	/**
	 * Written in onResume and read in onPause to measure how long the tab was visible.
	 */
	private long mStartTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.user_profile, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		mStatus = (TextView) view.findViewById(R.id.status);
		mDisplayImg = (SquarableImageView) view.findViewById(R.id.photo);
		mNumber = (TextView) view.findViewById(R.id.number);

		mEmailSection = (LinearLayout) view.findViewById(R.id.email_section);
		mEmail = (TextView) view.findViewById(R.id.email);
		
		mAddressSection = (LinearLayout) view.findViewById(R.id.address_section);
		mAddress = (TextView) view.findViewById(R.id.address);
		
		mLocationSection = (LinearLayout) view.findViewById(R.id.location_section);
		mLocation = (TextView) view.findViewById(R.id.location);
		
		mBirthdaySection = (LinearLayout) view.findViewById(R.id.birthday_section);
		mBirthday = (TextView) view.findViewById(R.id.birthday);

		mStatusPhoto = (SquarableImageView) view.findViewById(R.id.status_photo);
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		mStartTime = System.currentTimeMillis();
		loadProfileInfo();
	}
	
	@Override
	public void onPause()
	{
		Analytics.sessionTime("Info", System.currentTimeMillis() - mStartTime);

		super.onPause();
	}

	/**
	 * Returns the contact's own lookup key when it is non-empty. Otherwise it queries the app's
	 * user table for the row whose id equals the contact ID and returns that row's lookup_key
	 * column. It returns null when there is no ID, no activity or no matching row. The found key
	 * is not written back to mContact, so the query runs again on every load. The caller must
	 * ensure mContact is non-null.
	 */
	String ensureLookupkey() 
	{
		if (!TextUtils.isEmpty(mContact.lookupKey))
			return mContact.lookupKey;
		
		if (mContact.ID == null)
			return null;
		
		final Activity activity = getActivity();

		if (activity == null)
			return null;
		
		final Cursor c = Queries.getHooktUsers(activity.getContentResolver(), null, "id=?", 
			new String[] { mContact.ID }, "lookup_key");

		try
		{
			if (c.moveToFirst())
				return c.getString(0);
		}
		finally
		{
			c.close();
		}
		
		return null;
	}
	
	void loadProfileInfo() 
	{
		if (mContact == null)
			return;
		
		// Runs before the activity check because ensureLookupkey does its own null check on the
		// activity.
		final String lookupkey = ensureLookupkey();
		
		String emailAddress = "";
		String addr = "";
		String bd = "";
		
		final Activity activity = getActivity();

		if (activity == null)
			return;

		if (lookupkey != null)
		{
			// Resolves the lookup key to a current contact URI; when this is null, the email,
			// address and birthday strings stay empty.
			final Uri uri = Contacts.lookupContact(activity.getContentResolver(), 
				Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupkey));
			
			if (uri != null)
			{
				// The last segment of a contact URI is the contact's row ID, which the three
				// queries below match against CONTACT_ID.
				final String entryId = uri.getLastPathSegment();
				
				// getting Email
				String[] projection = new String[] {Email.DATA1};
				
				// Only the first returned row is used, so a contact with several emails shows just
				// one.
				final Cursor cursor = getActivity().getContentResolver().query(Email.CONTENT_URI, projection, Email.CONTACT_ID + "=?", 
					new String[] {entryId}, null);
				
				try
				{
					if (cursor.moveToFirst())
						emailAddress = cursor.getString(0);
					
					// getting address
					projection = new String[] {StructuredPostal.FORMATTED_ADDRESS};
					
					// Each query is opened inside the previous one's try, so every cursor that was
					// opened is closed even if a later query throws.
					final Cursor addrCursor = getActivity().getContentResolver().query(StructuredPostal.CONTENT_URI, projection,  
						StructuredPostal.CONTACT_ID + "=?", new String[] {entryId}, null);
	
					try
					{
						if (addrCursor.moveToFirst())
							addr = addrCursor.getString(0);
						
						// getting birthday info
						projection = new String[] {Event.START_DATE};
						// Birthday rows live in the generic Data table, so the filter needs both
						// the event MIME type and the birthday event type.
						final Cursor bdCursor = getActivity().getContentResolver().query(Data.CONTENT_URI, projection, 
							Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY,
							new String[] {entryId, Event.CONTENT_ITEM_TYPE}, null);
					
						try
						{
							if (bdCursor.moveToFirst())
								bd = bdCursor.getString(0);
						}
						finally
						{
							if (bdCursor != null)
								bdCursor.close();
						}
					}
					finally
					{
						if (addrCursor != null)
							addrCursor.close();
					}
			    }
			    finally
			    {
			    	if (cursor != null)
			    		cursor.close();
			    }
			}
		}
		
		// The status photo appears only for friends or incoming requests. It is cropped to a
		// square as wide as the screen, so a 1080 px wide display loads it at 1080x1080.
		if (!TextUtils.isEmpty(mContact.statusPhotoId) && (mContact.isFriend || mContact.isIncomingFriendRequest))
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			PicassoUtil.posts(ImageServerUriBuilder.jpg(mContact.statusPhotoId))
				.placeholder(R.drawable.default_photo)
				.resize(metrics.widthPixels, metrics.widthPixels)
				.centerCrop()
				.into(mStatusPhoto);
			
			mStatusPhoto.setVisibility(View.VISIBLE);
		}
		else
		{
			mStatusPhoto.setVisibility(View.GONE);
		}

		final int size = activity.getResources().getDimensionPixelSize(R.dimen.large_thumbnail_size);

		// Loads the app photo or, via the lookup key, the address-book photo, with a default image
		// as fallback.
		Contact.loadHooktOrAddressbookPhoto(activity, size, mContact.photoId, lookupkey, R.drawable.ic_photo_default)
			.resize(size, size)
			.centerCrop()
			.into(mDisplayImg);

		// Non-friends without an incoming request get the placeholder string instead of the real
		// status.
		if (!mContact.isFriend && !mContact.isIncomingFriendRequest)
			mStatus.setText(R.string.noyb_profile);
		else
			mStatus.setText(mContact.status);
	
		if (mContact.phoneNumbers.size() > 0)
			mNumber.setText(PhoneNumberUtils.formatNumber(mContact.phoneNumbers.get(0).Number));
		else
			mNumber.setText("");
		
		// The app-side email is the first entry of the contact's email list, or empty when there
		// is none.
		populateSection(mEmailSection, mEmail, emailAddress, mContact.emails.size() > 0 ? mContact.emails.get(0) : "", mContact.isFriend);
		populateSection(mAddressSection, mAddress, addr, mContact.address, mContact.isFriend);
		// Location has no address-book source, so a non-friend always sees the placeholder here.
		populateSection(mLocationSection, mLocation, "", mContact.location, mContact.isFriend);
		populateBirthdaySection(bd, mContact.birthday, mContact.isFriend);
	}

	/**
	 * For friends or incoming requests, the app value wins, then the address-book value; the
	 * section is hidden when both are empty. For everyone else the app value is ignored. For
	 * example, empty addressbookInfo with a non-empty hooktProfile shows the placeholder string.
	 */
	private void populateSection(final View parent, final TextView field, final String addressbookInfo, final String hooktProfile, final boolean isFriend)
	{
		// Visibility is reset first so that a section hidden by an earlier load reappears when new
		// data arrives.
		parent.setVisibility(View.VISIBLE);
		
		if (isFriend || mContact.isIncomingFriendRequest)
		{
			if (!TextUtils.isEmpty(hooktProfile))
				field.setText(hooktProfile);
			else if (!TextUtils.isEmpty(addressbookInfo))
				field.setText(addressbookInfo);
			else
				parent.setVisibility(View.GONE);
		}
		else
		{
			if (!TextUtils.isEmpty(addressbookInfo))
				field.setText(addressbookInfo);
			else
				field.setText(R.string.noyb_profile);
		}
	}
	
	/**
	 * Follows the same rules as populateSection, but the app birthday is parsed with strToCal and
	 * re-rendered with calToUIStr, while the address-book date string is shown unchanged.
	 */
	private void populateBirthdaySection(String addressbookInfo, String hooktProfile, boolean friend) 
	{
		mBirthdaySection.setVisibility(View.VISIBLE);
		
		if (friend || mContact.isIncomingFriendRequest)
		{
			if (!TextUtils.isEmpty(hooktProfile))
			{
				final Calendar bd = ApiUtils.strToCal(hooktProfile);
				mBirthday.setText(ApiUtils.calToUIStr(bd));
			}
			else if (!TextUtils.isEmpty(addressbookInfo))
				mBirthday.setText(addressbookInfo);
			else
				mBirthdaySection.setVisibility(View.GONE);
		}
		else
		{
			if (!TextUtils.isEmpty(addressbookInfo))
				mBirthday.setText(addressbookInfo);
			else
				mBirthday.setText(R.string.noyb_profile);
		}
	}
	
	@Override
	public synchronized void onContactUpdated(Contact contact) 
	{
		mContact = contact;

		safeRunOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadProfileInfo();
			}
		});
	}
}
