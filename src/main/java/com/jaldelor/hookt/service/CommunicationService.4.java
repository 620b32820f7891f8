package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.AddContactAdapter;
import com.jaldelor.hookt.serverapi.ChangePhoneNumberAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.FacebookConnectAdapter;
import com.jaldelor.hookt.serverapi.GetSingleContactAdapter;
import com.jaldelor.hookt.serverapi.GetUserSummaryAdapter;
import com.jaldelor.hookt.serverapi.IUserDetailsAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.UpdateUserEmailAdapter;
import com.jaldelor.hookt.serverapi.UpdateUserPasswordAdapter;
import com.jaldelor.hookt.serverapi.UpdateUserProfileAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import java.net.URI;
import java.util.Date;

import javax.net.ssl.SSLException;

public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

	private Dispatcher mDispatch;
	private String mUserId;
	private String mApiToken;
	StorageManager mStorageManager = null;

	public boolean processUserDetailsAdapterResult(Messenger replyTo, IUserDetailsAdapter adapter) {
		boolean status = true;
    	boolean success = false;
    	int responseCode = R.integer.message_response_code_generic;
    	Bundle bundle = null;
    	if (adapter!=null && adapter.isSuccess()) {
    		bundle = new Bundle();

    		final String email = adapter.getEmail();
    		if (!TextUtils.isEmpty(email)) {
    			bundle.putString("email", email);
    			final String oldEmail = SessionPreferences.getUserEmail(this);
    			if (!email.equals(oldEmail)) {
    				status &= SessionPreferences.setUserEmail(this, email);
    			}
    		}

    		final String phoneNumber = adapter.getPhoneNumber();
    		if (!TextUtils.isEmpty(phoneNumber)) {
    			bundle.putString("phonenumber", phoneNumber);
    			final String oldPhoneNumber = SessionPreferences.getUserPhoneNumber(this);
    			if (!phoneNumber.equals(oldPhoneNumber) && SessionPreferences.getPhonePendingSince(this) == 0) {
    				status &= SessionPreferences.setUserPhoneNumber(this, phoneNumber);
    			}
    		}

    		final String fbId = adapter.getFacebookId();
    		if (!TextUtils.isEmpty(fbId)) {
    			bundle.putString("facebookId", fbId);
    			final String oldFbId = SessionPreferences.getFacebookId(this);
    			if (!fbId.equals(oldFbId)) {
    				status &= SessionPreferences.setFacebookId(this, fbId);
    			}
    		}
    		success = true;
    	}
    	else
    	{
    		airGLogger.w("Updated user details failed processing");
    	}
    	if(replyTo != null){
    		ServiceHelper.replyMessage(this, replyTo, 325, null, success, responseCode);
    	}

    	return status;
	}

    private void updateCurrentPendingStatus()
    {
    	final long now = System.currentTimeMillis();
    	final long expire = (now - airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC);

    	final Date date = new Date(expire);

    	airGLogger.d(false, "All pending updates submitted before %s have expired", new Object[]{date.toLocaleString()});

    	long since = SessionPreferences.getPhonePendingSince(this);
    	if (since>0){
    		date.setTime(since);
    		airGLogger.i("Phone number updated on %s. Not yet verified.", date.toLocaleString());
			if (since<=expire){
				airGLogger.i("Phone number change has not been confirmed within the alotted time. Restoring previous.");
				SessionPreferences.setUserPhoneNumber(this, SessionPreferences.getUserRestorePhoneNumber(this));
				SessionPreferences.clearPhonePendingSince(this);
			}
		}

    	since = SessionPreferences.getEmailPendingSince(this);
    	if (since>0){
    		date.setTime(since);
    		airGLogger.i("Email address updated on %s. Not yet verified.", date.toLocaleString());
			if (since<=expire){
				airGLogger.i("Email change has not been confirmed within the alotted time. Restoring previous.");
				SessionPreferences.setUserEmail(this, SessionPreferences.getUserRestoreEmail(this));
				SessionPreferences.clearEmailPendingSince(this);
			}
    	}
    }

	private void extractPendingUpdates(GetUserSummaryAdapter adapter) {
		if (adapter!=null&&adapter.isSuccess()){
			long since = adapter.getPhonePendingTimestamp();
			if (since>0){
				SessionPreferences.setPhonePendingSince(this,since);
			}

			since = adapter.getEmailPendingTimestamp();
			if (since>0){
				SessionPreferences.setEmailPendingSince(this,since);
			}
		}
		else	// FAILED
		{
			airGLogger.d("GetUserSummaryAdapter failed");
			// Do not alter existing valid value on failure
		}
	}

	/**
	 * Updates the session from the user summary based on whether there are any pending <br/>
	 * updates (and if so whether they have expired). The check is made on both phone # and email change. <br/>
	 * If expired the original value is restored
	 * @param adapter The user summary adapter holding the pending update timestamps
	 */
	public void processUserPendingUpdates(GetUserSummaryAdapter adapter) {
		extractPendingUpdates(adapter);
		updateCurrentPendingStatus();
	}

    protected void downloadUserProfilePhoto(final String profilePhotoUrl, final String profilePhotoId) {
    	if (!airGString.isDefined(profilePhotoUrl)) {
    		airGLogger.w("invalid url");
    		return;
    	}

        final URI profilePhotoURI = downloadMyProfilePhoto(profilePhotoUrl);

        if (profilePhotoURI != null) {
        	final String profilePhotoUri = profilePhotoURI.toString();

        	// convert to string and cache it
        	SessionPreferences.setUserProfilePhoto(this, profilePhotoId, profilePhotoUrl, profilePhotoUri);
        	// broadcast the download complete
        	final Bundle data = new Bundle();
    		data.putString("photoUri", profilePhotoUri);

    		ServiceHelper.broadcastMessage(this, 738, data);

    		airGLogger.v("PROFILE PHOTO downloaded!", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
        else
        {
        	airGLogger.e("Download PROFILE PHOTO failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    protected String addHostNameToPhotoUrl(final String photoUrl) {
        String _url = photoUrl;

        if (!airGString.isDefined(_url)) {
        	_url = null;
        }
        else
        {
        	if (!_url.startsWith(airGConfig.IMGMGR_PROTOCOL)) {
        		final String hostname = getImageManagerHostname(false);
        		if (!airGString.isDefined(hostname)) {
        			_url = null;
        		} else {
        			_url = new StringBuilder().append(airGConfig.IMGMGR_PROTOCOL).append("://").append(hostname).append(":").append(airGConfig.IMGMGR_PORT).append(_url).toString();
        		}
        	}
        }

        return _url;
    }

    /**
     * Store downloaded contact profile photo information.
     * @param contact The contact to process photo for
     */
    protected void processSingleContactPhoto(final Contact contact) {
    	if (contact.getContactId()==null) return;

		final String contactId = contact.getContactId();
    	final String photoId = contact.getPhotoId();
		final boolean hasPhoto = photoId!=null && photoId.length()!=0 && !photoId.equals("0");

		String uriStr = null;
		if (hasPhoto) {
			final String oldPhotoId = airGCursor.getValueAndCloseCursor(ContactDataHelper.getInstance(this).getContactPhoto(contact.getContactId()), "photoId");
			uriStr = mStorageManager.getContactProfileImageUri(contact.getContactId());
			if ( !photoId.equals(oldPhotoId) || uriStr==null )
			{
				// kick off the download
				if ( requestSingleContactPhoto(contactId, photoId) )
				{
					// if we requested it, mark the profile as 'incomplete'
					uriStr = null;
				}
			}
		}

		ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contact.getContactId(), uriStr);
    }

    /**
     * get a refreshed profile for the specified contact
     *
     * @param replyTo	Messenger to reply to
     * @param airgMsg	Airgmessage
     */
	public void getContactProfile(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException, InvalidUserException {

        final String contactId = bundle.getString("contactId");

        boolean success = false;
        int responseCode = R.integer.message_response_code_generic;
        Bundle responseData = null;

        if(contactId != null) {
        	final GetSingleContactAdapter adapter = new GetSingleContactAdapter(mUserId, contactId);
            if (mDispatch.sendAdapter(adapter, mApiToken)) {
            	final Contact contact = adapter.getContact();
            	if (contact!=null) {
            		if (ContactDataHelper.getInstance(this).updateImContact(
            				contact.getContactId(),
            				contact.getIMId(),
            				contact.getAliasName(),
            				contact.getDisplayName(),
            				contact.getLocalName(),
            				contact.getLocalPhotoUri(),
            				contact.getStatus().toJson().toString(),
            				contact.isBlocked(),
            				contact.getUserHash()
            				) <= 0) {
            			airGLogger.e("Update contact failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            		}
            		processSingleContactPhoto(adapter.getContact());
            		success = true;

            	}
            } else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
        }

        if (success) {
        	// create a bundle containing the contact ID of the contact being updated
        	Bundle data = new Bundle();
        	data.putStringArray("contactId", new String[] { contactId });

        	// broadcast the contact profile download
        	ServiceHelper.broadcastMessage(this, 722, data);
        }

        ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
	 * Renames the alias name for the specified contact.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
    public void updateContact(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		String display = bundle.getString("display");
		String contactId = bundle.getString("contactId");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (contactId != null && display != null) {
			final Cursor c = ContactDataHelper.getInstance(this).getContactById(contactId);

			if (c.moveToFirst()) {
				final AddContactAdapter adapter = new AddContactAdapter(mUserId);
				adapter.addContactByUserId(contactId, display);

				if (mDispatch.sendAdapter(adapter, mApiToken)) {
					if (adapter.getContactCount() > 0) {
						final Contact contact = adapter.getContactAt(0);

						if (contact!=null && contactId.equals(contact.getContactId()) && display.equals(contact.getDerivedName())) {
							final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
							contactDataHelper.updateAliasNameById(contactId, contact.getAliasName());
							contactDataHelper.updateDisplayNameById(contactId, contact.getDisplayName());
							responseData = new Bundle();
							responseData.putSerializable("display", display);
							success = true;
						}
					}
				}
				else
				{
					if (adapter.isDeprecated()) {
						final Bundle b = new Bundle();
                		b.putString("nosoupforyou", adapter.getDeprecationMessage());
                		ServiceHelper.broadcastMessage(this, -666, b);
                	}
				}

				responseCode = validateMaxContactsAdded(adapter, responseCode);
			}

			airGCursor.CloseCursor(c);
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
	}

    /**
	 * Changes the display name for the current user.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
    public void changeProfile(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException, InvalidUserException {
		final String display = bundle.getString("display");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if(display != null)
		{
			final UpdateUserProfileAdapter adapter = new UpdateUserProfileAdapter(mUserId);
			adapter.setDisplayName(display);

            if (mDispatch.sendAdapter(adapter, mApiToken))
            {
                SessionPreferences.setUserDisplayName(this, display);
                responseData = new Bundle();
                responseData.putString("display", adapter.getDisplayName());
                success = true;
            } else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
		}

        ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

	/**
     * Changes the phone number associated with the current account.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
	public void changePhoneNumber(Messenger replyTo,
			airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		final String phoneNumber = bundle.getString("phonenumber");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (phoneNumber != null) {
			final ChangePhoneNumberAdapter adapter = new ChangePhoneNumberAdapter(mUserId, phoneNumber);
			if (mDispatch.sendAdapter(adapter, mApiToken)) {

				SessionPreferences.setUserRestorePhoneNumber(this, SessionPreferences.getUserPhoneNumber(this));	// save previous value
				SessionPreferences.setUserPhoneNumber(this, phoneNumber);
				responseData = new Bundle();
				responseData.putString("phonenumber", phoneNumber);
				success = true;

				// Update the record of this phone's last phone update
				SessionPreferences.setPhonePendingSince(this, System.currentTimeMillis());
			}
			else
			{
				if (adapter.isDeprecated()) {
					final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
	}

    /**
     * Changes the account email address.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
    public void changeEmail(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException {
        final String email = bundle.getString("email");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (email != null) {
			final UpdateUserEmailAdapter adapter = new UpdateUserEmailAdapter(mUserId, email);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				SessionPreferences.setUserRestoreEmail(this, SessionPreferences.getUserEmail(this));
				SessionPreferences.setUserEmail(this, email);
				responseData = new Bundle();
				responseData.putString("email", email);
				success = true;

				// Update the record of this account's last email update
				SessionPreferences.setEmailPendingSince(this, System.currentTimeMillis());
			}
			else
			{
				if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
     * Updates the facebook Id and token for the current user.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
    public void connectWithFacebook(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException {
        final String fbId = bundle.getString("facebookId");
        final String fbToekn = bundle.getString("facebookToken");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (!TextUtils.isEmpty(fbId) && !TextUtils.isEmpty(fbToekn)) {
			final FacebookConnectAdapter adapter = new FacebookConnectAdapter(mUserId, fbId, fbToekn);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
			    SessionPreferences.setFacebookId(this, fbId);
			    responseData = new Bundle();
			    responseData.putString("facebookId", fbId);
			    success = true;
			} else {
			    if (adapter.idExists()){
			    	responseCode = R.integer.message_response_code_account_exists;
			    }
			    else if (adapter.authenticationLookupFailed())
			    {
			    	responseCode = R.integer.message_response_code_user_not_found;
			    }
			    else
			    {
			    	if (adapter.isDeprecated()) {
	            		final Bundle b = new Bundle();
	            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
	            		ServiceHelper.broadcastMessage(this, -666, b);
	            	}
			    }
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
     * Updates the status of the current user.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
	public void updateStatus(Messenger replyTo, final airGMessage airgMsg, Bundle bundle) throws
			SSLException, NetworkServiceException, InvalidUserException {
		boolean success = false;

		if (bundle.containsKey("text")) {
			String textStatus = bundle.getString("text");
            if (textStatus == null) {
            	textStatus = "";
            }

            final UpdateUserProfileAdapter adapter = new UpdateUserProfileAdapter(mUserId);
			adapter.setTextStatus(textStatus);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				SessionPreferences.setUserStatus(this, adapter.getNewStatus());
				success = true;
			} else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), null, success, R.integer.message_response_code_generic);
	}

	/**
	 * Changes the password for the current logged in account.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
	public void changePassword(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		final String currentPassword = bundle.getString("password");
		final String newPassword = bundle.getString("newPassword");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;

		if (newPassword != null && currentPassword != null) {
			final UpdateUserPasswordAdapter adapter = new UpdateUserPasswordAdapter(mUserId);
			adapter.setChangePasswordParam(currentPassword, newPassword);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				success = true;

				// if they were remembered, update the saved password
            	if( DevicePreferences.getRememberMe(this)) {
            		final AccountData accData = DevicePreferences.getAccountData(this);
            		if (accData!=null && airGString.isDefined(accData.getCredential())) {
            			final boolean usePhone = false;
            			DevicePreferences.setAccountData(this, accData.getPhoneNumber(), accData.getEmail(), newPassword, usePhone);
            		} else if (airGConfig.Debug()) {
            			throw new RuntimeException("Conflict remember state: remember me is on without credential data");
            		}
            	} else {
            		DevicePreferences.resetAccountData(this);	// clear recollection
            	}
            } else {
            	if (adapter.isInvalidPassword()) {
            		responseCode = R.integer.message_response_code_password_invalid;
            	} else {
            		if (adapter.isDeprecated()) {
            			final Bundle b = new Bundle();
                		b.putString("nosoupforyou", adapter.getDeprecationMessage());
                		ServiceHelper.broadcastMessage(this, -666, b);
                	}
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), null, success, responseCode);
	}

}
