/*
 * Keeps the app's one account record, a User.AccountInfo restored from storage when create()
 * builds the instance, and moves it through registration, PIN verification of a phone number,
 * API-key recovery and deletion. create() must run once before get() or any static accessor, and a
 * second create() throws. Each change goes through saveAndAnnounce, which writes the record to the
 * accounts and user tables and then posts it on the bus from the UI thread, while
 * produceAccountInfo hands the current record to new subscribers. Errors are posted as
 * AuthException events, and registration and recovery also fail the Deferred they return.
 */
package com.jaldelor.hookt.auth;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.async.Listener;
import com.jaldelor.hookt.async.Promise;
import com.jaldelor.hookt.async.Promises;
import com.jaldelor.hookt.auth.impl.AccountStatus;
import com.jaldelor.hookt.auth.impl.SmsListener;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.AccountColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.server.Callback;
import com.jaldelor.hookt.server.Server;
import com.jaldelor.hookt.server.api.MaybeError;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.util.PhoneNumberHasher;
import com.jaldelor.hookt.util.PhoneNumberUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton holding the current authentication information for this app.
 */
public final class AccountProvider {
	static final String LOGTAG = "Account";

	private static AccountProvider instance;

	private final Log.Tagged LOG = Log.tag(LOGTAG);

    /**
     * Holds the Deferred of the registration now running, or null when none is; compareAndSet from
     * null lets just one caller start the worker task, and the worker clears it before settling
     * the Deferred.
     */
    private final AtomicReference<Deferred<Void>> activeRegistrationAttempt = new AtomicReference<>();

    private final Context appContext;

	private final Bus bus;

	/**
	 * The current record; registration and accountDeleted replace it whole, while verification,
	 * recovery, invalidApiKey and update change it in place before saveAndAnnounce stores and
	 * posts it.
	 */
	private User.AccountInfo accountInfo;

	/**
	 * Made once in the constructor; startVerification starts it to catch the PIN from an incoming
	 * text when the server returns short codes, and stopAutoPin stops it.
	 */
	private final SmsListener smsListener;

	/*
	 * Default to false only! Let the server tell us true.
	 */
	private boolean isVoiceAllowedOnNextRequest;

	private AccountProvider(Context appContext, Bus bus) {
		this.appContext = appContext.getApplicationContext();
		this.bus = bus;
		this.bus.register(this);

		this.smsListener = new SmsListener();

		accountInfo = User.AccountInfo.restore(appContext);
	}

	/**
	 * Each static accessor calls get(), so it throws IllegalStateException before create() has
	 * run, and reads the record current at the call.
	 */
	public static boolean isRegistered() {
		return get().accountInfo.isRegistered();
	}

	public static boolean isVerified() {
		return get().accountInfo.isVerified();
	}

	public static boolean needsPinToVerify() {
		return get().accountInfo.pinRequiredToVerify();
	}

	public static boolean forcedToVerify() {
		return get().accountInfo.forcedToVerify();
	}

	public static boolean isVoiceAllowedOnNextRequest() {
		return get().isVoiceAllowedOnNextRequest;
	}

	public static boolean isRecovering() {
		return get().accountInfo.isRecovering();
	}

	public static boolean isRestored() {
		return get().accountInfo.isRestored();
	}

	public static String userId() {
		return get().accountInfo.userId();
	}

	public String apiKey() {
		return accountInfo.apiKey();
	}

	public static User.AccountInfo info() {
		return get().accountInfo;
	}

	public static synchronized AccountProvider get() {
		if (null == instance) {
			throw new IllegalStateException("No instance exists, Use create().");
		}

		return instance;
	}

	public static synchronized void create(Context appContext, Bus bus) {
		if (null != instance) {
			throw new IllegalStateException("an instance already exists, Use get().");
		}

		instance = new AccountProvider(appContext, bus);
		Log.d(LOGTAG, "AccountProvider initialized: %s", instance.accountInfo);
	}

    /**
     * Resolves at once if already registered; otherwise joins the running attempt or starts one on
     * the worker thread. Example: A starts an attempt and B calls while the server call is
     * pending, so compareAndSet fails for B and B gets A's Deferred, and one server call settles
     * both.
     */
    public synchronized Promise<Void> startRegistration(final RegistrationTrigger trigger) {
        LOG.d("Starting registration: %s", trigger.name());

        if (accountInfo.isRegistered()) {
            return Promises.immediate((Void) null);
        }

        final Deferred<Void> registrationAttempt = new Deferred<>();
        if (!activeRegistrationAttempt.compareAndSet(null, registrationAttempt)) {
            // someone else is already registering the user, join their efforts
            final Deferred<Void> deferred = activeRegistrationAttempt.get();
            // The running attempt cleared the field between the failed compareAndSet and this
            // read, so the call starts over and either joins a newer attempt or stores its own.
            if (deferred == null) {
                // race condition, try again.
                return startRegistration(trigger);
            }
            return deferred;
        }

		Executors.WORKER_THREAD.execute(new Runnable() {
			@Override
			public void run() {
                try {
                    Analytics.registerStart(trigger);

                    // The number can be empty; registration goes on with it anyway, and only this
                    // analytics event is skipped.
                    final String phoneNumber = PhoneNumberUtils.tryGetNormalizedDevicePhoneNumberDigits(appContext);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        Analytics.registerGetPhoneNumber(appContext);
                    }

                    // A blocking call, hence the worker thread; the result replaces the record
                    // under the instance lock, the same lock the other methods hold while they
                    // read or change it.
                    final User.AccountInfo registered = Server.user().register(new User.PhoneNumberAndDeviceId(phoneNumber, appContext));
                    synchronized (AccountProvider.this) {
                        accountInfo = registered;
                    }
                    Analytics.registerSuccess(appContext, registered.status());
                    saveAndAnnounce(null /*old id*/);
                    // NOTE: set this BEFORE failing / succeeding incase the failure causes a new attempt
                    activeRegistrationAttempt.set(null);
                    registrationAttempt.done(null);
                } catch (RetrofitError e) {
                    // A network failure maps to NETWORK_ERROR; any other Retrofit failure is
                    // logged with its HTTP status, or 0 when there is no response, and maps to
                    // UNKNOWN.
                    if (e.isNetworkError()) {
						Analytics.registerFailed(String.format(Locale.ENGLISH, "Network Error (%s): %s",
								e.getUrl(), e.getMessage()));
                        AuthError.NETWORK_ERROR.announce(bus);
                        // NOTE: set this BEFORE failing / succeeding incase the failure causes a new attempt
                        activeRegistrationAttempt.set(null);
                        registrationAttempt.failed(new AuthException(AuthError.NETWORK_ERROR));
                    } else {
						Response response = e.getResponse();
						Analytics.registerFailed(String.format(Locale.ENGLISH,
								"Server Error (%s): httpStatus = %s, %s",
								e.getUrl(), response != null ? response.getStatus() : 0, e.getMessage()));
                        AuthError.UNKNOWN.announce(bus);
                        // NOTE: set this BEFORE failing / succeeding incase the failure causes a new attempt
                        activeRegistrationAttempt.set(null);
                        registrationAttempt.failed(new AuthException(AuthError.UNKNOWN));
                    }
                } catch (Exception e) {
					// Any other exception ends as UNKNOWN; every failure branch both posts the
					// error on the bus and fails the Deferred, so callers and subscribers each
					// hear of it.
					Analytics.registerFailed(String.format(Locale.ENGLISH, "Exception: %s", e.getMessage()));
                    AuthError.UNKNOWN.announce(bus);
                    // NOTE: set this BEFORE failing / succeeding incase the failure causes a new attempt
                    activeRegistrationAttempt.set(null);
                    registrationAttempt.failed(new AuthException(AuthError.UNKNOWN));
                }
			}
		});

        return registrationAttempt;
	}

	/**
	 * Asks the server to send a PIN, by voice when the last reply allowed it and by SMS otherwise,
	 * then branches on the reply to wait for a typed PIN, listen for the SMS, or finish at once.
	 * Results come only as bus events.
	 */
	public synchronized void startVerification(final String phoneNumber,
                                               final String tapPath,
                                               final String buttonPath) {
		LOG.d("Starting verification");

		if (accountInfo.isVerified() && StringUtils.equals(accountInfo.phoneNumber(), phoneNumber)) {
			// verification requested, but we're already verified for this phoneNumber
			// we can safely ignore this request
			LOG.d("Already verified");
			return;
		}

        // START normal case assertions
        if (! AuthConstants.isPhoneNumberUsableForVerification(phoneNumber))
            throw DebugUtils.logThenFailOrRethrow("Trying to verify with a phonenumber that doesn't qualify: '%s'", phoneNumber);

        // Reached when verified but the stored and given strings differ; both go through
        // PhoneNumberHasher.tryHash, a match returns without a request and a mismatch throws via
        // DebugUtils.
        if (isVerified()) {
            final PhoneNumberHasher hasher = new PhoneNumberHasher(appContext);
            if (! StringUtils.equals(hasher.tryHash(accountInfo.phoneNumber()), hasher.tryHash(phoneNumber)))
                throw DebugUtils.logThenFailOrRethrow("Trying to verify a new phone number while already verified with a different phone number.");
            // same number, nothing to request
            return;
        }
        // END normal case assertions

		final boolean isVoiceUsedOnThisRequest = isVoiceAllowedOnNextRequest;
        // The flag is copied into isVoiceUsedOnThisRequest first because success() overwrites the
        // field with the server's answer, and the callbacks must act on the mode actually asked
        // for. Voice is requested by sending 1, null otherwise.
        final Integer requestForVoice = isVoiceAllowedOnNextRequest ? 1 : null;

		Analytics.verificationStarted(accountInfo, tapPath, buttonPath, isVoiceUsedOnThisRequest);
		Server.user().requestPin(new User.PhoneNumberAndDeviceId(phoneNumber, appContext), requestForVoice,
                new Callback<User.PinRequest>() {
					@Override
					public void success(User.PinRequest result, Response response) {
						isVoiceAllowedOnNextRequest = result.isVoiceAllowedOnNextRequest() > 0;
						accountInfo.phoneNumber(phoneNumber);
						if (isVoiceUsedOnThisRequest) {
							// we called via voice, so we have to enter the pin manually.
							accountInfo.needsPinToVerify(1);
							new PendingPin.VoiceCalling().post(bus);
						} else if (ArrayUtils.isNotEmpty(result.shortCodes())) {
							// we sent by SMS and the backend gave us allowable shortcodes,
							// so listen for the pin.
							accountInfo.needsPinToVerify(1);
							new PendingPin.AutoListening().post(bus);
							if (null != smsListener) {
								// A caught PIN is confirmed with isAutoConfirm true, so a wrong
								// PIN is posted as UNKNOWN rather than PIN_WRONG.
								smsListener.start(appContext, result.shortCodes()).completed(new Listener<String>() {
									@Override
									public void done(final String pin) {
										confirmVerification(pin, isVoiceUsedOnThisRequest, true);
									}

									@Override
									public void failed(final Exception ex) {
										// do nothing.
									}
								});
							}
						} else {
							// we sent by SMS and the backend did NOT give us allowable shortcodes
							// therefore the user can NOT send a pin by SMS. so we just go ahead and
							// finish the verification.
							accountInfo.needsPinToVerify(0);
							// Passing true for wasAutoVerified sets status YES_IS_AUTO_VERIFIED
							// and reports the verification as not manual.
							finishVerification(true, isVoiceUsedOnThisRequest, false);
						}
					}

					@Override
					public void networkError(String url, Throwable ex) {
						AuthError.NETWORK_ERROR.announce(bus);
					}

					@Override
					public void serverError(String url, int httpStatus, int errorCode) {
						// Known errors are tried in order and the || chains stop at the first
						// match, so at most one is posted, and UNKNOWN only when none matched.
						// ALREADY_VERIFIED also completes verification, and only the failure for
						// the mode used, voice or SMS, is tried.
						boolean knownError = false;
						if (AuthError.ALREADY_VERIFIED.announceOnMatch(bus, httpStatus, errorCode)) {
							knownError = true;
							// yes it is already verified, we're done!
							alreadyVerified();
						}
						knownError = knownError
								|| AuthError.PHONE_NUMBER_INVALID.announceOnMatch(bus, httpStatus, errorCode);
						knownError = knownError
								|| AuthError.PIN_REQUESTING_TOO_FAST.announceOnMatch(bus, httpStatus, errorCode);
						knownError = knownError
								|| AuthError.PIN_REQUESTING_TOO_MANY.announceOnMatch(bus, httpStatus, errorCode);

						if (isVoiceUsedOnThisRequest) {
							knownError = knownError
									|| AuthError.PIN_CANNOT_VOICE.announceOnMatch(bus, httpStatus, errorCode);
						} else {
							knownError = knownError
									|| AuthError.PIN_CANNOT_SMS.announceOnMatch(bus, httpStatus, errorCode);
						}

						if (!knownError) {
							AuthError.UNKNOWN.announce(bus);
						}
					}
				});
	}

	private synchronized void alreadyVerified() {
		accountInfo.needsPinToVerify(0);
		// we don't need to send confirmation from voice/sms listener.
		finishVerification(false /*wasAutoVerified, false because it was manual*/,
				false /*voiceWasUsed, doesnt matter, use false*/,
				true /*alreadyVerified, true because it was!*/);
	}

	public synchronized void stopAutoPin() {
		if (null == smsListener) {
			return;
		}
		smsListener.stop(appContext);
	}

	/**
	 * Posts the Confirming state, then sends the PIN; success always finishes with wasAutoVerified
	 * false, so status becomes YES_IS_VERIFIED even when the PIN came from the SMS listener.
	 */
	public synchronized void confirmVerification(final String pin, final boolean voiceWasUsed,
                                                 final boolean isAutoConfirm) {
		(new PendingPin.Confirming()).post(bus);
		Server.user().confirmPin(pin, new Callback<MaybeError>() {
			@Override
			public void success(MaybeError result, Response response) {
				finishVerification(false //wasAutoVerified, false because user entered it
						, voiceWasUsed, false //alreadyVerified, false because it was done just now
				);
			}

			@Override
			public void networkError(String url, Throwable ex) {
				AuthError.NETWORK_ERROR.announce(bus);
			}

			@Override
			public void serverError(String url, int httpStatus, int errorCode) {
				// pin errors are only announced for manually entered pins
				final boolean knownError = !isAutoConfirm
						&& (AuthError.PIN_WRONG.announceOnMatch(bus, httpStatus, errorCode)
						|| AuthError.PIN_WRONG_TOO_MANY.announceOnMatch(bus, httpStatus, errorCode));

				// For an auto-confirmed PIN every server error, a wrong PIN included, ends here as
				// UNKNOWN.
				if (!knownError) {
					AuthError.UNKNOWN.announce(bus);
				}
			}
		});
	}

	/**
	 * Copies the phone number into the user row for the current id, records analytics with
	 * !wasAutoVerified as the manual flag, sets the verified status, then saves and announces.
	 */
	private synchronized void finishVerification(boolean wasAutoVerified, boolean voiceWasUsed, boolean wasAlreadyVerified) {
		final ContentResolver contentResolve = appContext.getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("phone_number", accountInfo.phoneNumber());
		contentResolve.update(UserColumns.CONTENT_URI, values, "id=?", new String[]{
				accountInfo.userId()});
		Analytics.verificationSucceeded(accountInfo,
				!wasAutoVerified,
				voiceWasUsed,
				wasAlreadyVerified);
		accountInfo.status(wasAutoVerified
				? AccountStatus.YES_IS_AUTO_VERIFIED
				: AccountStatus.YES_IS_VERIFIED);
		saveAndAnnounce(null /*old id*/);
	}

	/**
	 * Asks for a new API key for the stored phone number. A non-blank key is stored with status
	 * YES_IS_PITA_VERIFIED and resolves the Deferred; a null or blank key or a server error posts
	 * and fails with ACCOUNT_RECOVERY_FAILURE, a network error with NETWORK_ERROR.
	 */
	public synchronized Promise<Void> startRecovery() {
		final Deferred<Void> deferred = new Deferred<>();
		final String phoneNumber = accountInfo.phoneNumber();
		Server.user().apiKey(new User.PhoneNumberAndDeviceId(phoneNumber, appContext),
				new Callback<User.ApiKey>() {
					@Override
					public void success(User.ApiKey apiKey, Response response) {
						if (null != apiKey && StringUtils.isNotBlank(apiKey.value())) {
							accountInfo.apiKey(apiKey.value());
							accountInfo.status(AccountStatus.YES_IS_PITA_VERIFIED);
							saveAndAnnounce(null /*old id*/);
                            deferred.done(null);
						} else {
							AuthError.ACCOUNT_RECOVERY_FAILURE.announce(bus);
							deferred.failed(new AuthException(AuthError.ACCOUNT_RECOVERY_FAILURE));
						}
					}

					@Override
					public void networkError(String url, Throwable ex) {
						AuthError.NETWORK_ERROR.announce(bus);
                        deferred.failed(new AuthException(AuthError.NETWORK_ERROR));
					}

					@Override
					public void serverError(String url, int httpStatus, int errorCode) {
						AuthError.ACCOUNT_RECOVERY_FAILURE.announce(bus);
                        deferred.failed(new AuthException(AuthError.ACCOUNT_RECOVERY_FAILURE));
					}
				});
        return deferred;
	}

    /**
     * Treats a failed recovery as a deleted account.
     */
    public void failedRecovery() {
        accountDeleted();
    }

	public synchronized void accountDeleted() {
		/*
		 * blow up the database(s)
		 */
		accountInfo = User.AccountInfo.NONE;
		HooktApplication.wipe();

		// Registering again makes Otto call produceAccountInfo for existing subscribers, so they
		// get NONE at once; the post queued by saveAndAnnounce reaches them later on the UI
		// thread.
		bus.unregister(this);
		saveAndAnnounce(null /*old user id*/);
		bus.register(this);
	}

	/**
	 * @param httpStatus the http status of the server error
	 * @param errorCode the error code of the server error
	 * @return true if this error pertains to an invalid API key.
	 */
	public synchronized boolean invalidApiKey(int httpStatus, int errorCode) {
		// True needs both the status and the error code to match. Only the first such error, while
		// the record is not yet recovering, has effects: status NO_ACOUNT_RECOVERING, a save, and
		// the news feed started; later ones just return true.
		if (APIConstants.HTTP_STATUS.UNAUTHORIZED != httpStatus)
			return false;

		if (APIConstants.ERROR_CODE.REMOTE_INVALID_API_TOKEN != errorCode)
			return false;

		if (!accountInfo.isRecovering()) {
			// started some operation that wasn't recovering, and its api key is bad
			accountInfo.status(AccountStatus.NO_ACOUNT_RECOVERING);
			saveAndAnnounce(null /*oldUserId*/);
			Executors.UI_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    appContext.startActivity(
                            new Intent(appContext, NewsFeedActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
		}

		return true;
	}

	/**
	 * A blank key keeps the current one. Example: id "a", newUserId "b": oldUserId is "a", the id
	 * becomes "b", restored is set to 1 and the user row with id "a" is rewritten to "b". With
	 * newUserId "a", oldUserId is null and only status and key change; with a blank id the old id
	 * stays but restored is still set.
	 */
	public synchronized void update(final AccountStatus status, final String newUserId, final String apiKey) {
		final String oldUserId = accountInfo.userId().equals(newUserId)
				? null
				: accountInfo.userId();

		accountInfo.status(status);
		accountInfo.apiKey(StringUtils.defaultIfBlank(apiKey, accountInfo.apiKey()));
		if (null != oldUserId) {
			accountInfo.userId(StringUtils.defaultIfBlank(newUserId, oldUserId));
			accountInfo.restored(1);
		}
		saveAndAnnounce(oldUserId);
	}

	/**
	 * Otto calls this when a subscriber for User.AccountInfo registers, so it gets the current
	 * record at once.
	 */
	@Produce
	public synchronized User.AccountInfo produceAccountInfo() {
		return accountInfo;
	}

	/**
	 * Writes in one batch all account values into the accounts table, with no selection, and the
	 * phone number, is_system 1 and current id into the user row whose id is oldUserId, or the
	 * current id when that is null. A failure is only logged and skips
	 * PreferenceStore.accountSaved, but the record is still posted.
	 */
	private synchronized void saveAndAnnounce(final String oldUserId) {
		try {
			final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

			/* me in the accounts table */
			operations.add(ContentProviderOperation.newUpdate(AccountColumns.CONTENT_URI)
					.withValues(accountInfo.asValues())
					.build());

			/* me in the user table */
			final String userId = accountInfo.userId();
			final String updateUserId = null == oldUserId ? userId : oldUserId;

			operations.add(ContentProviderOperation
					.newUpdate(UserColumns.CONTENT_URI)
					.withValue("phone_number", accountInfo.phoneNumber())
					.withValue("is_system", 1)
					.withValue("id", userId)
					.withSelection("id=?", new String[]{updateUserId})
					.build());

			ProviderUtils.applyBatch(appContext.getContentResolver(), operations);

			PreferenceStore.accountSaved(appContext);

		} catch (final Exception ex) {
			LOG.e(ex);
		}

		// post on the UI thread
		Executors.UI_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                // Reads accountInfo when the runnable runs, so subscribers get the record current
                // at that moment, which may be newer than the one just saved.
                bus.post(accountInfo);
            }
        });
	}
}
