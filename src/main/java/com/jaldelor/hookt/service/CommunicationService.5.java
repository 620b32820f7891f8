package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.AddContactAdapter;
import com.jaldelor.hookt.serverapi.DeleteContactAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PostProfilePhotoAdapter;
import com.jaldelor.hookt.serverapi.UsageAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.facebook.android.Facebook;
import com.facebook.android.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that runs contact, profile photo, usage and find-friend requests against the server and
 * mirrors their results in the local contact and session stores. It also receives Facebook photo
 * download callbacks.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

	/**
	 * Static, so every instance shares it. It is passed as both width and height when building the
	 * profile photo URL.
	 */
	static int PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;

	private String mUserId;
	private String mApiToken;

	private Dispatcher mDispatch;

    StorageManager mStorageManager = null;

	public void addIMContactByPhoneEmailHooktcode(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String addFriendData = messageData.getString("addFriendData");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		// Include original data in response
		messageResponseData.putString("addFriendData", addFriendData);

		// When addFriendData is not defined, it skips trimming and type checks and goes into the
		// hash unchanged.
		if (airGString.isDefined(addFriendData)) {
			addFriendData = addFriendData.trim();

			airGConstant.InviteType inviteType = AppHelper.checkInviteType(this, addFriendData);

			if (inviteType.equals(airGConstant.InviteType.OTHER)) {
				ServiceHelper.replyMessage(this, messageOut, message.getType(), null, false, R.integer.message_response_code_data_invalid);
				return;
			} else if (inviteType.equals(airGConstant.InviteType.PHONE_NUMBER))	{
				addFriendData = airGPhoneNumber.normalize(this, addFriendData);

				// Only a single leading '+' is removed, so the hash is computed from the
				// normalized number without it.
				if (addFriendData.indexOf("+") == 0) {
					addFriendData = addFriendData.substring(1, addFriendData.length());
				}
			}
		}

		// Generate the hash from the user-provided data
		String userHash = airGString.computeUserHash(null, addFriendData);

		// A hash already stored locally is answered as account_exists with the local name, and no
		// server request is made.
		HooktContact contact = ContactDataHelper.getInstance(this).getHooktContactByUserHash(userHash);

		if (contact != null) {
			messageResponseData.putString("displayName", contact.getName());
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, false, R.integer.message_response_code_account_exists);

			return;
		}

		AddContactAdapter adapter = new AddContactAdapter(mUserId);

		// Add a contact by user hash
		adapter.addContactByUserHash(userHash, null);

		// Because this is true, every contact saved below is stored as not blocked, whatever the
		// server reports.
		boolean unblockBlockedContacts = true;
		adapter.setUnblockBlockedContacts(unblockBlockedContacts);

		// Dispatch and send the message
		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			// Get the added contact information
			if (adapter.getContactCount() > 0) {
				Contact addedContact = adapter.getContactAt(0);

				if (addedContact != null) {
					String contactId = addedContact.getContactId();

					// The server can resolve the data to the caller's own account. That is
					// reported as account_is_self and nothing is saved.
					if (mUserId.equals(contactId)) {
						messageResponseDataCode = R.integer.message_response_code_account_is_self;
					} else {
						if (ContactDataHelper.getInstance(this).doesContactExist(contactId)) {
							messageResponseData.putString("displayName", addedContact.getDerivedName());

							messageResponseDataCode = R.integer.message_response_code_account_exists;
						} else {
							// Save contact
							long newContactId = ContactDataHelper.getInstance(this).insertImContact(contactId, addedContact.getIMId(), addedContact.getAliasName(), addedContact.getDisplayName(), addedContact.getLocalName(), addedContact.getLocalPhotoUri(),
									addedContact.getStatus().toJson().toString(), (unblockBlockedContacts ? false : addedContact.isBlocked()), addedContact.getUserHash());

							// If the insert returns no row id, success stays false and the code
							// stays generic.
							if (newContactId > 0) {
								updateContactPresenceMessages(contactId, true);

								// Download profile image
								requestSingleContactPhoto(contactId, addedContact.getPhotoId());

								messageResponseData.putString("contactId", contactId);
								messageResponseData.putString("displayName", addedContact.getDerivedName());

								messageResponseSuccess = true;
							}
						}
					}
				} else {
					messageResponseDataCode = R.integer.message_response_code_account_not_exists;
				}
			} else {
				messageResponseDataCode = R.integer.message_response_code_account_not_exists;
			}
		} else {
			if (adapter.singleTargetIsNotHooktUser()) {
				messageResponseDataCode = R.integer.message_response_code_account_not_exists;
			} else if (adapter.isBackgroundQueued()) {
				messageResponseDataCode = R.integer.message_response_code_background_queued;
			} else if (adapter.isDeprecated()) {
                Bundle bundle = new Bundle();

                bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                ServiceHelper.broadcastMessage(this, -666, bundle);
            }
		}

		// This runs on every path that reached the server, failure included, and can replace the
		// code set above.
		messageResponseDataCode = validateMaxContactsAdded(adapter, messageResponseDataCode);

		if (messageResponseSuccess) {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, true, messageResponseDataCode);
		} else  {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, false, messageResponseDataCode);
		}
	}

	public void addIMContactByContactId(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String displayName = messageData.getString("displayName");
		String contactId = messageData.getString("contactId");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;

		// Null becomes empty so the response always carries a displayName string.
		if (displayName == null) {
			displayName = "";
		}

		Bundle messageResponseData = new Bundle();

		messageResponseData.putString("displayName", displayName);

		if (contactId != null) {
			if (mUserId.equals(contactId)) {
				messageResponseDataCode = R.integer.message_response_code_account_is_self;
			} else {
				// The cursor is closed before the network call because only the existence check is
				// needed.
				Cursor contactCursor = ContactDataHelper.getInstance(this).getContactById(contactId);
				boolean recordExists = airGCursor.cursorRecordExists(contactCursor);

				airGCursor.CloseCursor(contactCursor);

				if (!recordExists) {
					AddContactAdapter adapter = new AddContactAdapter(mUserId);

					// Add a contact with the given contact id
					adapter.addContactByUserId(contactId, displayName);

					boolean unblockBlockedContacts = true;
					adapter.setUnblockBlockedContacts(unblockBlockedContacts);

					// Dispatch and send the message
					if (mDispatch.sendAdapter(adapter, mApiToken)) {

						// Get the added contact
						if (adapter.getContactCount() > 0) {
							Contact addedContact = adapter.getContactAt(0);

							if (addedContact != null) {
								// From here on the server's contact id is used for storing and for
								// the response, replacing the requested one.
								contactId = addedContact.getContactId();

								// Save contact
								long newContactId = ContactDataHelper.getInstance(this).insertImContact(contactId, addedContact.getIMId(), addedContact.getAliasName(), addedContact.getDisplayName(), addedContact.getLocalName(), addedContact.getLocalPhotoUri(),
										addedContact.getStatus().toJson().toString(), (unblockBlockedContacts ? false : addedContact.isBlocked()), addedContact.getUserHash());

								if (newContactId > 0) {
									updateContactPresenceMessages(contactId, true);

									messageResponseData.putString("contactId", contactId);

									messageResponseSuccess = true;
								}
							} else {
								messageResponseDataCode = R.integer.message_response_code_data_invalid;
							}
						} else {
							messageResponseDataCode = R.integer.message_response_code_account_not_exists;
						}
					} else {
						if (adapter.singleTargetIsNotHooktUser()) {
							messageResponseDataCode = R.integer.message_response_code_account_not_exists;
						} else if (adapter.isBackgroundQueued()) {
							messageResponseDataCode = R.integer.message_response_code_background_queued;
						} else if (adapter.isDeprecated()) {
                            Bundle bundle = new Bundle();

                            bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                            ServiceHelper.broadcastMessage(this, -666, bundle);
                        }
					}

					messageResponseDataCode = validateMaxContactsAdded(adapter, messageResponseDataCode);
				} else {
					messageResponseDataCode = R.integer.message_response_code_account_exists;
				}
			}
		} else  {
			messageResponseDataCode = R.integer.message_response_code_account_not_exists;
		}

		ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
	}

	/**
	 * Returns limit_max_reached whenever the server says so. Otherwise it returns
	 * limit_warning_reached only when this add crosses 950 stored contacts. For example, 949
	 * before plus 1 added gives 950 and a warning, while 950 before plus 1 gives none. In every
	 * other case the code passed in is returned unchanged.
	 */
	private int validateMaxContactsAdded(AddContactAdapter adapter, int currentResponseCode) {
		int responseSuccessCode = currentResponseCode;

		if (adapter.isMaxContactsAdded()) {
			responseSuccessCode = R.integer.message_response_code_limit_max_reached;
		} else {
			ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
			int totalContacts = contactDataHelper.getContactCount();
			// The count before the add is taken as the current total minus the contacts the
			// adapter returned.
			int totalContactsBeforeAdd = totalContacts - adapter.getContactCount();
			
			// Warn once when this add crosses the contact count threshold
			if (totalContactsBeforeAdd < 950 && totalContacts >= 950) {
				responseSuccessCode = R.integer.message_response_code_limit_warning_reached;
			}
		}
		
		return responseSuccessCode;
	}

	public void changeProfilePhoto(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String contentUri = messageData.getString("photoUri");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		if (contentUri != null) {
			File photoFile = null;

			// Uploads a scaled copy, not the source image. The copy is deleted after the attempt.
			String uploadingScaledImagePath = AppHelper.scaleUploadingImageFile(this, contentUri, "a3i4gmyprofile");

			if (uploadingScaledImagePath != null) {
				photoFile = airGFile.getFileFromPath(uploadingScaledImagePath);
			} else {
				airGLogger.e("changeProfilePhoto could not scale source photo", null);
			}

			if (photoFile != null && photoFile.exists()) {
				PostProfilePhotoAdapter adapter = new PostProfilePhotoAdapter(mUserId);

				adapter.setFile(photoFile, "application/binary");

				if (mDispatch.sendAdapter(adapter, mApiToken)) {
					String photoId = adapter.getPhotoId();
					String relativeUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE, photoId, PROFILE_PHOTO_DOWNLOAD_SIZE, PROFILE_PHOTO_DOWNLOAD_SIZE);

					// Without a URL nothing is saved locally and success stays false, even though
					// the upload succeeded.
					if (relativeUrl != null) {
						// This must run before the scaled file is deleted below, because it reads
						// from that file.
						String path = mStorageManager.saveProfileImage(uploadingScaledImagePath, mUserId);

						SessionPreferences.setUserProfilePhoto(this, photoId, relativeUrl, path);

						messageResponseData.putSerializable("photoUri", contentUri);
						messageResponseSuccess = true;

                        Bundle bundle = new Bundle();

                        bundle.putString("photoUri", contentUri);

                        ServiceHelper.broadcastMessage(this, 738, bundle);
					}
				} else {
                    if (adapter.isDeprecated()) {
                        Bundle bundle = new Bundle();

                        bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                        ServiceHelper.broadcastMessage(this, -666, bundle);
                    }
                }
			}

			// Runs on success and failure alike, so the scaled copy never outlives one request.
			airGFile.deleteFile(photoFile);
		}

		// A null messenger means no reply is wanted.
		if (messageOut != null) {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
		}
	}

	/**
	 * No reply is sent. Any exception is logged and swallowed, so usage reporting never fails the
	 * caller.
	 */
	protected void sendUsageAction(Messenger messageOut, airGMessage message, Bundle messageData) {
	    try {
	        UsageAdapter usageAdapter = new UsageAdapter();
	        String action = messageData.getString("usageAction");

	        usageAdapter.setAction(action);

	        if (!mDispatch.sendAdapter(usageAdapter, mApiToken)) {
	        	airGLogger.e("Send read message usage data failed", new String[] {"usage"});

	        	if (usageAdapter.isDeprecated()) {
                    Bundle bundle = new Bundle();

                    bundle.putString("nosoupforyou", usageAdapter.getDeprecationMessage());

                    ServiceHelper.broadcastMessage(this, -666, bundle);
                }
	        } else {
	        	airGLogger.v("Send read message usage data succeeded", new String[] {"usage"});
	        }
	    } catch (Exception ex) {
	        airGLogger.e(ex);
	    }
	}

	/**
	 * Does nothing, and broadcasts nothing, when no user is logged in. Otherwise it submits
	 * contact hashes and Facebook friend hashes in one request, then broadcasts messageData under
	 * the incoming type whatever the outcome.
	 */
	protected void findFriend(Messenger messageOut, airGMessage message, Bundle messageData) {
		boolean checkFacebook = messageData.containsKey("facebookToken");

		// Start find friends
		if (isLoggedIn()) {
			ArrayList<ArrayList<String>> oneOneContactUserHashes = new ArrayList<ArrayList<String>>();
			SubmittedUserHashChecker submitQueue = new SubmittedUserHashChecker(this);
			FindFriendUserHashRetriver.getNonHooktContactUserHashes(this, submitQueue, oneOneContactUserHashes);
			
			airGLogger.v("        ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			airGLogger.v("        >>>>>>>>>>>>>>> start findFriend --------", DebugConfig.DEBUG_TAG_FIND_FRIEND);

			AddContactAdapter adapter = new AddContactAdapter(getUserId_2());			

			if (oneOneContactUserHashes.size() > 0) {
				int length = oneOneContactUserHashes.size();
				for (int i = 0; i < length; i++) {
					ArrayList<String> hashs = oneOneContactUserHashes.get(i);
					adapter.addContactByUserHashList(hashs);
				}
			}

			if (checkFacebook) {
				airGLogger.d("************************* checkFacebook ");
				String token = messageData.getString("facebookToken");
				long expireTime = messageData.getLong("facebookExpire");

				Facebook fb = null;

				if (token != null) {
					fb = new Facebook("YOUR_FACEBOOK_APP_ID");
					fb.setAccessToken(token);
					fb.setAccessExpires(expireTime);
				} else {
					airGLogger.e("Findfriend fb token is null");
				}

				if (fb != null) {
					if (fb != null && !fb.isSessionValid()) {
						airGLogger.e("Could not restore facebook session");
					}
					else {
						// Profile downloading thread.
						FacebookPhotoDownloader mDownloadThread = new FacebookPhotoDownloader(this, fb, this);

						// The downloader thread runs on its own, and this method never waits for
						// it.
						mDownloadThread.start();

						airGLogger.d("Profile pic downloader thread starting");
						String response = null;

						// Any failure in the Facebook request or parse is logged. The hashes
						// collected so far are still submitted.
						try {
							response = fb.request("me/friends");

							JSONObject object = Util.parseJson(response);

							JSONArray friendsFacebookList = object.getJSONArray("data");
							int length = friendsFacebookList.length();

							StringBuffer buffer = new StringBuffer();

							airGLogger.e("fb numContacts " + length);

							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = friendsFacebookList.getJSONObject(i);

								String id = jsonObject.optString("id");

								if (airGString.isDefined(id)) {
									// The prefix makes a Facebook id hash differently from the
									// same digits entered as a phone number.
									id = "fb_" + id;

									String userHash = airGString.computeUserHash(buffer, id);

									if (userHash != null) {
										// Hashes already recorded as submitted are skipped.
										if (!submitQueue.checkExists(userHash)) {
											adapter.addContactByUserHash(userHash, null);
										}
									}
								}
							}
						} catch (Throwable ex) {
							airGLogger.e(ex.toString());
						}
					}
				}
			}

			// Nothing is sent when no hashes were collected.
			if (adapter.getContactToChangeNum() > 0) {
				airGLogger.v("   Num of hashes to submit:" + adapter.getContactToChangeNum(), DebugConfig.DEBUG_TAG_FIND_FRIEND);
				try {
					if (mDispatch.sendAdapter(adapter, mApiToken)) {
						if (adapter.getContactCount() > 0) {
							processUserContactResults(adapter, new HashMap<String, Contact>(), null);

							// Send screen refresh message
							AppHelper.forwardMessage(getMainMessageIn(), 609, null);
						}

						adapter.freeResult();
					} else {
	                    if (adapter.isDeprecated()) {
	                        Bundle bundle = new Bundle();

	                        bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

	                        ServiceHelper.broadcastMessage(this, -666, bundle);
	                    }
	                }
					
					// Hashes are recorded as submitted on success, when background queued, or when
					// the target is not a user. Any other failure leaves them unrecorded, so a
					// later run offers them again.
					if(adapter.isSuccess() || adapter.isBackgroundQueued() ||adapter.singleTargetIsNotHooktUser()){
					    ArrayList<String> submitHash = adapter.getUserHashesToSubmit();
					    long addRows = ContactDataHelper.getInstance(this).batchAddSubmittedUserHashes(submitHash);
			            airGLogger.v("   add  " + addRows + " to submitted table", DebugConfig.DEBUG_TAG_FIND_FRIEND);
					}
					
					if (adapter.isBackgroundQueued()) {
						// The flag goes into messageData, which is the bundle broadcast at the
						// end.
						messageData.putBoolean("findFriendBgQueued", true);
					}

					airGLogger.v("------service findFriend() start scan Im contact android Id-----", DebugConfig.DEBUG_TAG_FIND_FRIEND);
					//START scan for IM contact android ID
					AppHelper.forwardMessage(this.getMainMessageIn(), 324, null);
				} catch (SSLException ex) {
					airGLogger.e(ex);
				}
			} else {
			    airGLogger.v("   No hash to submit ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			}
			
			airGLogger.v("        --------- end findFriend >>>>>>>>>>>>>>>>>>>>>>", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			airGLogger.v("        ", DebugConfig.DEBUG_TAG_FIND_FRIEND);

			ServiceHelper.broadcastMessage(this, message.getType(), messageData);
		}
	}

	public void deleteIMContact(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();
		boolean onlineSuccess = false;

		String contactId = messageData.getString("contactId");

		messageResponseData.putString("contactId", contactId);

		DeleteContactAdapter adapter = new DeleteContactAdapter(mUserId, contactId);

		// Retrieve display name
		ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
		Cursor cursor = contactDataHelper.getContactById(contactId);

		String displayName = "";

		// The name is copied into sessions before the server delete, so conversations keep a
		// readable name once the contact row is gone.
		if (cursor.moveToFirst()) {
			displayName = contactDataHelper.getDerivedName(cursor);

			IMSessionsDataHelper sessionDataHelper = IMSessionsDataHelper.getInstance(this);

			sessionDataHelper.updateParticipantDisplayName(contactId, displayName);
		}

		airGCursor.CloseCursor(cursor);

		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			onlineSuccess = true;

			// Delete one on one sessions
			ArrayList<String> oneOneSessionIdList = IMSessionsDataHelper.getInstance(this).getOneOneChatForContact(contactId);

			if (oneOneSessionIdList.size() > 0) {
				int num = deleteConversationByList(oneOneSessionIdList);
				// A partial delete only shows a notice; the contact is still removed locally
				// below.
				if (num < oneOneSessionIdList.size()) {
					// Could not finish deleting
					try {
					    Toast.makeText(this, airGString.getStringResource(this.getResources(),R.string.cant_delete_contact_chats, new String[]{ displayName}), Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
					    airGLogger.d("Couldn't toast for delete");
					}
				}
			}
		} else {
            if (adapter.isDeprecated()) {
                Bundle bundle = new Bundle();

                bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                ServiceHelper.broadcastMessage(this, -666, bundle);
            }
		}

		// Local data is removed only after the server confirms the delete. On failure the
		// request's displayName is echoed back, and the code stays generic in both cases.
		if (onlineSuccess) {
			deleteIMContactData(contactId);

			updateContactPresenceMessages(contactId, false);

			messageResponseSuccess = true;
		} else {
			messageResponseData.putString("displayName", messageData.getString("displayName"));
			messageResponseData.putString("contactId", contactId);
		}

		ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
	}

	/**
	 * Does nothing for a null id. The name is written to sessions first, then photo data, the
	 * contact row and the stored profile image are removed in that order.
	 */
	private void deleteIMContactData(String contactId) {
		if (contactId != null) {
			ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
			Cursor contactCursor = contactDataHelper.getContactById(contactId);

			if (contactCursor != null) {
				try {
					if (contactCursor.moveToFirst()) {
						String displayName = contactDataHelper.getDerivedName(contactCursor);

						if (airGString.isDefined(displayName)) {
							// Update all conversations with username
							IMSessionsDataHelper.getInstance(this).updateParticipantDisplayName(contactId, displayName);
						}
					}
				} finally {
					airGCursor.CloseCursor(contactCursor);
				}
			}

			contactDataHelper.deleteContactPhotoData(contactId);
			contactDataHelper.deleteContactById(contactId);

			mStorageManager.deleteContactProfileImage(contactId);
		}
	}

}
