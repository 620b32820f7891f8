package com.jaldelor.hookt.service;

import android.app.Service;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.c2dm.C2DMHandler;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.AddParticipantAdapter;
import com.jaldelor.hookt.serverapi.DeleteConversationAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.LoginAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.RegisterUserAdapter;
import com.jaldelor.hookt.serverapi.StartConversationAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.SSLException;

/**
 * Communication service: conversation deletion, client start-up, automatic and manual
 * sign-up and sign-in, credential handling, and starting or extending conversations.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

	private String mDeviceId;
	private HooktNotificationManager mNotificationMgr;
	private String mUserId = null;
	private String mApiToken = null;
	private String mTube = null;

	private Dispatcher mDispatch;

	StorageManager mStorageManager = null;
	private boolean mIsInDataSync = false;

	public void deleteConversation(Messenger replyTo, airGMessage msg, Bundle data) {
		//could be many sessions here
		ArrayList<String> sessionIdList = data.getStringArrayList("sessionId");
		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		int success = deleteConversationByList(sessionIdList);

		if (success == sessionIdList.size()) {
			messageResponseSuccess = true;
		}

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	public int deleteConversationByList(ArrayList<String> sessionIdList) {
		int numOfDeletedItems = 0;
		if (sessionIdList != null) {
			DeleteConversationAdapter dca = new DeleteConversationAdapter(mUserId);
			dca.addDeleteConversationIds(sessionIdList);
			try {
				if (mDispatch.sendAdapter(dca, mApiToken)) {
					for (String sessionId : sessionIdList) {
						if (dca.isDeleted(sessionId)) {
							//do db cleanup
							IMSessionsDataHelper.getInstance(this).deleteConversation(sessionId);
							numOfDeletedItems++;
							//remove queued messages
							removeMessages(sessionId, 0);
						}
					}
				} else {
					if (dca.doesNotExist()) {
						String sessionId = sessionIdList.get(0);
						if (sessionId != null) {
							//simply delete db conv
							if (IMSessionsDataHelper.getInstance(this).deleteConversation(sessionId) > 0) {
								numOfDeletedItems += 1;
								// remove queued messages
								removeMessages(sessionId, 0);
							}
						}
					} else if (dca.isDeprecated()) {
						Bundle b = new Bundle();
						b.putString("nosoupforyou", dca.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, b);
					}
				}
			} catch (SSLException e) {
				airGLogger.e(e);
			}
		}
		return numOfDeletedItems;
	}

	public long batchDeleteConversations(ArrayList<String> toDeleteList) {
		long num = IMSessionsDataHelper.getInstance(this).batchDeleteConversation(toDeleteList);
		if (num > 0) {
			for (String sessionId : toDeleteList) {
				removeMessages(sessionId, 0);
			}
		}
		return num;
	}

	private boolean checkCredentials() {
		if (!isLoggedIn()) {
			loadCredentials();
			if (!isLoggedIn()) {
				return false;
			}
		}
		return true;
	}

	private void loadCredentials() {
		HashMap<String, String> credentialHash = SessionPreferences.getSessionPreferencesHashMap(this);
		assignCredentialData(credentialHash.get("userId"),
				credentialHash.get("apiToken"), credentialHash.get("tube"));
	}

	public void startClient(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		boolean ok = false;
		boolean fullStart = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		boolean skipAutoSignup = data.getBoolean("authError", false);
		if (checkCredentials()) {
			ok = true;
			fullStart = true;
		} else if (!skipAutoSignup && AppHelper.hasAcccountData(this)) {
			//should auto signIn - if auth data exists
			AccountData accData = DevicePreferences.getAccountData(this);
			if (accData != null && accData.isComplete()) {
				signIn(accData.getPhoneNumber(), accData.getEmail(), accData.getPassword(), true);
				if (isLoggedIn()) {
					ok = true;
				} else {
					messageResponseCode = R.integer.message_response_code_go_to_login;
				}
			}
		} else if (AppHelper.hasBeenUsedAtLeastOnce(this)) {
			if (AppHelper.hasBeenUsedAtLeastOnce(this)) {
				airGLogger.v("######################### start client this App was used, force to login screen --",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
			//ok stays false to force login.
			messageResponseCode = R.integer.message_response_code_go_to_login;
		} else {
			messageResponseCode = autoSignUp();
			if (messageResponseCode == R.integer.message_response_code_account_created) {
				airGLogger.v("######################### start client auto signup succeeded",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				ok = true;
				fullStart = true;
			}
		}

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, ok, messageResponseCode);

		if (fullStart && !mIsInDataSync) {
			airGLogger.v("######################### start client send sync message --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--CommServ: START-CLIENT send sync message BG_APP_MSG_SYNC --");
			//start sync protocol with server (catch up sync)
			Bundle bundle = new Bundle();
			bundle.putString("syncOriginator", "startClient");
			AppHelper.forwardMessage(getMainMessageIn(), 329, bundle);
		}
	}

	private int autoSignUp() throws NetworkServiceException, SSLException {
		int messageResponseCode = R.integer.message_response_code_auto_sign_up_failed;
		final String googleEmail = airGAndroidOS.getFirstGoogleAccount(this);
		if (!AppHelper.isValidEmail(googleEmail)) {
			airGLogger.v("######################### start client auto sign up invalid email --",
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			Flurry.sessionStart(this);
			Flurry.autoSignup("auto acc bad gmail");
			Flurry.sessionEnd(this);
		} else {
			final String phoneNumber = airGPhoneNumber.getDeviceNumber(this);
			if (TextUtils.isEmpty(phoneNumber)) {
				airGLogger.v("######################### start client auto sign up invalid phone --",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				Flurry.sessionStart(this);
				Flurry.autoSignup("auto acc empty phone number");
				Flurry.sessionEnd(this);
			} else {
				String displayName = googleEmail.substring(0, googleEmail.indexOf('@'));
				messageResponseCode = signUp(phoneNumber, googleEmail, displayName, null, null);
				airGLogger.v("######################### start client auto sign up response code:" + messageResponseCode,
						DebugConfig.DEBUG_TAG_COMM_SERVICE);

				if (messageResponseCode == R.integer.message_response_code_account_created) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc succeeded");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_account_exists) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc acc exists");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_account_locked) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc acc locked");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_over_capacity) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc over capacity");
					Flurry.sessionEnd(this);
				}
			}
		}

		return messageResponseCode;
	}

	public void startForeground() {
		if (isLoggedIn()) {
			try {
				startForeground(R.integer.notify_service, mNotificationMgr.getServiceNotification());
				airGLogger.i("Hookt service switching to foreground mode.");
				airGLogger.logToInternalDebugFile(this, "service switching to foreground mode.");
			} catch (Exception e) {
				airGLogger.e(e);
				if (airGConfig.crashOnErrors()) {
					throw new RuntimeException("startForground error " + e.toString());
				}
			}
		}
	}

	private synchronized void assignCredentialData(String userId, String apiToken, String tube) {
		if (airGString.isDefined(userId)) {
			mUserId = userId;
		} else {
			mUserId = null;
		}
		if (airGString.isDefined(apiToken)) {
			mApiToken = apiToken;
		} else {
			mApiToken = null;
		}
		if (airGString.isDefined(tube)) {
			mTube = tube;
		} else {
			mTube = null;
		}
		if (!isLoggedIn()) {
			resetCredentialData();
		}
	}

	private synchronized boolean isLoggedIn() {
		return (mUserId != null && mApiToken != null && mTube != null);
	}

	private synchronized void resetCredentialData() {
		mUserId = mApiToken = mTube = null;
	}

	public void processSignUpRequest(Messenger replyTo, airGMessage msg, Bundle data)
					throws NetworkServiceException, SSLException {
		String phoneNumber = data.getString("phonenumber");
		String email = data.getString("email");
		String displayName = data.getString("display");
		String facebookId = data.getString("facebookId");
		String facebookToken = data.getString("facebookToken");

		int messageResponseCode = signUp(phoneNumber, email, displayName, facebookId, facebookToken);
		boolean messageResponseSuccess = (messageResponseCode == R.integer.message_response_code_account_created);

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	private int signUp(String phoneNumber, String email, String displayName, String facebookId, String facebookToken)
					throws NetworkServiceException, SSLException {
		int messageResponseCode = R.integer.message_response_code_generic;
		resetCredentialData();

		if (email != null) {
			email = email.trim().toLowerCase();
		}
		String s = airGPhoneNumber.normalize(this, phoneNumber);
		String password = airGString.genUserPassword();

		if ((s != null) || (email != null)) {
			RegisterUserAdapter registerAdapter = new RegisterUserAdapter(s, email, password, mDeviceId,
							displayName, facebookId, facebookToken);
			if (mDispatch.sendAdapter(registerAdapter, null)) {
				assignCredentialData(registerAdapter.getUserId(), registerAdapter.getApiToken(), registerAdapter.getTube());
				if (isLoggedIn()) {
					AppHelper.forgetSignedOut(this);
					mNotificationMgr.cancelServerServiceNotification();
					AppHelper.createUsageFile(this);
					SessionPreferences.initSessionPreferences(this, mTube, mApiToken, displayName, mUserId);
					DevicePreferences.initDevicePreferences(this, true);
					DevicePreferences.setRememberMe(this, true);
					DevicePreferences.setAccountData(this, s, email, password, true);
					if (airGString.isDefined(facebookId)) {
						SessionPreferences.setFacebookId(this, facebookId);
					}
					if (!C2DMHandler.registerC2DM(this)) {
						airGLogger.logToInternalDebugFile(this, "SIGN UP call STARTE FOREGROUND");
						startForeground();
					}
					String hooktId = registerAdapter.getHooktId();
					if (hooktId != null) {
						SessionPreferences.setUserHooktId(this, hooktId);
					}
					messageResponseCode = R.integer.message_response_code_account_created;
				}
			} else {
				// sign up failed
				if (registerAdapter.requiresPassword()) {
					/*
					 * The account exists. Go to login screen.
					 */
					messageResponseCode = R.integer.message_response_code_account_exists;
				} else if (registerAdapter.isDeprecated()) {
					// no sign up allowed !! (old version)
					Bundle b = new Bundle();
					b.putString("nosoupforyou", registerAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, b);
				} else if (registerAdapter.isLockedOut()) {
					messageResponseCode = R.integer.message_response_code_account_locked;
				} else if (registerAdapter.isOverCapacity()) {
					messageResponseCode = R.integer.message_response_code_over_capacity;
				} else if (registerAdapter.isDeprecated()) {
					// no sign up allowed !! (old version)
					messageResponseCode = R.integer.message_response_code_no_soup_for_you;
				}
			}
		}

		return messageResponseCode;
	}

	protected void signIn(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		String pn = data.getString("phonenumber");
		String em = data.getString("email");
		String pw = data.getString("password");
		boolean shouldStoreCredential = data.getBoolean("remember_me", true);

		final Pair<Boolean, Integer> signInResult = signIn(pn, em, pw, shouldStoreCredential);
		final boolean messageResponseSuccess = signInResult.first;
		final int messageResponseCode = signInResult.second;

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	private Pair<Boolean, Integer> signIn(String pn, String em, String pw, boolean shouldStoreCredential) throws SSLException {
		//search for account on server

		resetCredentialData();

		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;

		if (em != null) {
			em = em.trim().toLowerCase();
		}
		String s = airGPhoneNumber.normalize(this, pn);
		if ((s != null || em != null) && pw != null) {
			//try if account remember is available
			AccountData rememberedAccData = DevicePreferences.getAccountData(this);

			LoginAdapter signInAdapter = new LoginAdapter(s, em, pw, this.mDeviceId);
			if (mDispatch.sendAdapter(signInAdapter, null)) {
				assignCredentialData(signInAdapter.getUserId(), signInAdapter.getApiToken(), signInAdapter.getTube());

				if (isLoggedIn()) {
					AppHelper.forgetSignedOut(this);
					mNotificationMgr.cancelServerServiceNotification();
					AppHelper.createUsageFile(this);

					final String displayName = signInAdapter.getDisplayName();
					SessionPreferences
									.initSessionPreferences(this, mTube, mApiToken, displayName, mUserId);
					DevicePreferences.initDevicePreferences(this, false);

					final String facebookId = signInAdapter.getFacebookId();
					if (airGString.isDefined(facebookId)) {
						SessionPreferences.setFacebookId(this, facebookId);
					}

					messageResponseSuccess = true;

					final String hooktId = signInAdapter.getHooktId();
					if (hooktId != null) {
						SessionPreferences.setUserHooktId(this, hooktId);
					}

					if (shouldStoreCredential) {
						boolean isAuto = false;
						if (rememberedAccData != null && rememberedAccData.isSameAs(pw, s, em)) {
							isAuto = rememberedAccData.isAutoPassword();
						}
						DevicePreferences.setAccountData(this, s, em, pw, isAuto);
					} else {
						DevicePreferences.resetAccountData(this);
					}
				}
			} else {
				if (signInAdapter.isDeprecated()) {
					Bundle b = new Bundle();
					b.putString("nosoupforyou", signInAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, b);
				}
				if (!shouldStoreCredential) {
					DevicePreferences.resetAccountData(this);
				} else {
					//invalid account/pass requires resetting password in shared PREF
					if (signInAdapter.isInvalidPassword() || signInAdapter.isInvalidAccount()) {
						airGLogger.v("Login failed, remove ACC password & set credential",
								DebugConfig.DEBUG_TAG_COMM_SERVICE);
						DevicePreferences.setAccountData(this, s, em, null, false);
					}
				}
				if (signInAdapter.isInvalidPassword()) {
					messageResponseCode = R.integer.message_response_code_password_invalid;
				} else if (signInAdapter.isInvalidAccount()) {
					messageResponseCode = R.integer.message_response_code_account_invalid;
				} else if (signInAdapter.isLockedOut()) {
					messageResponseCode = R.integer.message_response_code_account_locked;
				} else if (signInAdapter.isOverCapacity()) {
					messageResponseCode = R.integer.message_response_code_over_capacity;
				} else if (signInAdapter.isDeprecated()) {
					// no sign in allowed !! (old version)
					messageResponseCode = R.integer.message_response_code_no_soup_for_you;
				}
			}
		}
		if (messageResponseSuccess) {
			airGLogger.v("################ Sign in, send sync message --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--CommServ: SIGN-IN done, send sync message BG_APP_MSG_SYNC --");
			//start sync protocol with server (catch up sync)
			Bundle bundle = new Bundle();
			bundle.putString("syncOriginator", "SignIn");
			AppHelper.forwardMessage(getMainMessageIn(), 329, bundle);
			if (!C2DMHandler.registerC2DM(this)) {
				airGLogger.logToInternalDebugFile(this, "SIGN-IN call START FOREGROUND");
				// start service in the foreground to avoid being killed by the Service Manager
				startForeground();
			}
		}
		return new Pair<Boolean, Integer>(messageResponseSuccess, messageResponseCode);
	}

	public void startConversation(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		String sessionId = null;
		if (data.containsKey("sessionId")) {
			sessionId = data.getString("sessionId");
		}
		String[] participants;
		if (data.containsKey("contactId")) {
			participants = data.getStringArray("contactId");
		} else {
			participants = new String[0];
		}
		int numParticipants = participants.length;

		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		final String myProfilePhotoString = mStorageManager.getProfileImageUri(mUserId);
		if (myProfilePhotoString != null) {
			messageResponseData.putString("photoUri", myProfilePhotoString);
		}

		if (sessionId == null) {
			// Create a new conversation
			StartConversationAdapter startConversationAdapter = new StartConversationAdapter(mUserId);
			for (int i = 0; i < numParticipants; i++) {
				startConversationAdapter.addParticipant(participants[i]);
			}
			if (mDispatch.sendAdapter(startConversationAdapter, mApiToken)) {
				sessionId = startConversationAdapter.getConversationId();

				if (sessionId != null) {
					messageResponseData.putString("sessionId", sessionId);

					//insert sessionId locally (if not already inserted, but should be already)
					if (!IMSessionsDataHelper.getInstance(this).doesSessionExist(sessionId)) {
						IMSessionsDataHelper.getInstance(this).insertIMSession(sessionId);
					}

					if (startConversationAdapter.getName() != null) {
						IMSessionsDataHelper.getInstance(this).updateConversationName(sessionId,
								startConversationAdapter.getName());
						messageResponseData.putString("sessionName", startConversationAdapter.getName());
					}

					setActiveParticipants(sessionId, startConversationAdapter.getParticipants());
					messageResponseSuccess = true;
				} else {
					airGLogger.e("Got null sessionId from server", null);
				}
			} else {
				airGLogger.e("Send startConversationAdapter failed", null);
			}
			messageResponseData.putString("sessionName",
					IMSessionsDataHelper.getInstance(this).getConversationName(sessionId));
		} else {
			//drop failed messages of this conversation
			removeFailedMessages(sessionId);

			messageResponseData.putString("sessionId", sessionId);
			String sessionDisplayName = IMSessionsDataHelper.getInstance(this).getConversationName(sessionId);
			HashSet<String> currentParticipants =
					IMSessionsDataHelper.getInstance(this).getActiveParticipantIds(sessionId);

			if (numParticipants > 0) {
				AddParticipantAdapter addParticipantAdapter = new AddParticipantAdapter(mUserId, sessionId);
				for (int i = 0; i < participants.length; i++) {
					if (!currentParticipants.contains(participants[i])) {
						addParticipantAdapter.addParticipant(participants[i]);
					}
				}
				if (mDispatch.sendAdapter(addParticipantAdapter, mApiToken)) {
					if (sessionDisplayName == null && addParticipantAdapter.getName() != null) {
						IMSessionsDataHelper.getInstance(this).updateConversationName(sessionId,
								addParticipantAdapter.getName());
					}
					setActiveParticipants(sessionId, addParticipantAdapter.getParticipants());
				} else {
					// exceeded participant limit ?
					if (addParticipantAdapter.exceedsMaxParticipants()) {
						messageResponseCode = R.integer.message_response_code_limit_max_reached;
					} else if (addParticipantAdapter.isDeprecated()) {
						Bundle b = new Bundle();
						b.putString("nosoupforyou", addParticipantAdapter.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, b);
					}
				}
			}
			if (sessionDisplayName != null) {
				messageResponseData.putString("sessionName", sessionDisplayName);
			}
			messageResponseSuccess = true;
		}

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), messageResponseData, messageResponseSuccess,
				messageResponseCode);
	}
}
