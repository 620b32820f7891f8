/*
 * Lists the authentication failures the app reports, each pairing an optional server HTTP status
 * and error code with dialog title and message strings and an optional help link. Server callbacks
 * test a reply with match or announceOnMatch, announce posts an AuthException for the constant on
 * the bus from the UI thread, and from maps an exception back to a constant. showDialog shows the
 * error as a one-button dialog, or with Help and OK buttons when a help link is set.
 */
package com.jaldelor.hookt.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.squareup.otto.Bus;

import retrofit.RetrofitError;

public enum AuthError {

	NONE(R.string.app_name, R.string.unknown_error_retry_later),
    PHONE_NUMBER_INVALID
			(APIConstants.HTTP_STATUS.BAD_REQUEST, APIConstants.ERROR_CODE.REMOTE_INVALID_PHONENUMBER,
					R.string.verify_invalid_number_title, R.string.verify_invalid_number_message,
					R.string.verify_help_url),
    PIN_REQUESTING_TOO_FAST
			(APIConstants.HTTP_STATUS.NOT_ALLOWED, 403,
					R.string.verify_too_fast_title, R.string.verify_too_fast_message,
					R.string.verify_help_url),
    PIN_REQUESTING_TOO_MANY
			(APIConstants.HTTP_STATUS.BAD_REQUEST, APIConstants.ERROR_CODE.REMOTE_CAP_REACHED,
					R.string.verify_too_many_title, R.string.verify_too_many_confirm_attempts,
					R.string.verify_help_url),
    PIN_CANNOT_SMS
			(APIConstants.HTTP_STATUS.BAD_REQUEST, APIConstants.ERROR_CODE.REMOTE_SEND_SMS_FAILED,
					R.string.verify_cannot_send_code_title, R.string.verify_cannot_send_code_message,
					R.string.verify_help_url),
	PIN_CANNOT_VOICE
			(APIConstants.HTTP_STATUS.BAD_REQUEST, 204,
					R.string.voice_error_title, R.string.voice_error,
					R.string.verify_help_url),
    PIN_WRONG
			(APIConstants.HTTP_STATUS.BAD_REQUEST, APIConstants.ERROR_CODE.REMOTE_INVALID_PIN,
					R.string.verify_invalid_pin_title, R.string.verify_invalid_pin_message),
    /**
     * Same status and code as PIN_REQUESTING_TOO_MANY, so which one a reply maps to depends on the
     * constant the caller tests: startVerification tests the other, confirmVerification this one.
     */
    PIN_WRONG_TOO_MANY
			(APIConstants.HTTP_STATUS.BAD_REQUEST, APIConstants.ERROR_CODE.REMOTE_CAP_REACHED,
					R.string.verify_too_many_title, R.string.verify_too_many_invalid_codes,
					R.string.verify_help_url),
	NETWORK_ERROR
			(R.string.verify_network_error_title, R.string.verify_network_error_message),

	ACCOUNT_RECOVERY_FAILURE
			(APIConstants.HTTP_STATUS.NOT_FOUND, -1,
					R.string.hookt_wiped, R.string.hookt_wiped_message),

    /**
     * Uses the four-argument constructor, so it has no help link and its dialog would be the
     * single-button form with title and message ids of 0.
     */
    ALREADY_VERIFIED
			(APIConstants.HTTP_STATUS.CONFLICT, APIConstants.ERROR_CODE.REMOTE_ALREADY_IN_USE, 0, 0),
    UNKNOWN(R.string.verification_error, R.string.unknown_error_retry_later);

	private final int httpStatus;
	private final int errorTitleResId;
	private final int errorMessageResId;
	private final int errorCode;
	/**
	 * The -1 sentinels are constant expressions, so the enum constructors may use them although
	 * static fields are set after the constants are built.
	 */
	private static final int ERROR_CODE_NONE = -1;
	private static final int HTTP_STATUS_NONE = -1;
	private static final int HELP_RES_ID_NONE = -1;
	private final int helpUrlResId;

	/**
	 * For errors without a server reply: status and code are -1, so match succeeds only for (-1,
	 * -1), and the help link is the verification help URL.
	 */
	private AuthError(final int errorTitleResId, final int errorMessageResId) {
		this(HTTP_STATUS_NONE, ERROR_CODE_NONE, errorTitleResId, errorMessageResId, R.string.verify_help_url);
	}

	/**
	 * Server errors built here get no help link, so their dialog has a single button.
	 */
	private AuthError(final int httpStatus, final int errorCode, final int errorTitleResId,
			final int errorMessageResId) {
		this(httpStatus, errorCode, errorTitleResId, errorMessageResId, HELP_RES_ID_NONE);
	}

	private AuthError(final int httpStatus, final int errorCode, final int errorTitleResId,
			final int errorMessageResId, final int helpUrlResId) {
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
		this.errorTitleResId = errorTitleResId;
		this.errorMessageResId = errorMessageResId;
		this.helpUrlResId = helpUrlResId;
	}

	public boolean match(final int httpStatus, final int errorCode) {
		return this.httpStatus == httpStatus && this.errorCode == errorCode;
	}

	public void announce(final Bus bus) {
		Executors.UI_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                bus.post(new AuthException(AuthError.this));
            }
        });
	}

	/**
	 * Returns true after only queueing the post, before subscribers run; a non-matching pair posts
	 * nothing and returns false.
	 */
	public boolean announceOnMatch(final Bus bus, final int httpStatus,
			final int errorCode) {
		if (!match(httpStatus, errorCode)) {
			return false;
		}

		announce(bus);
		return true;
	}

	/**
	 * Unwraps an AuthException to its constant; a Retrofit network failure gives NETWORK_ERROR,
	 * and any other Retrofit failure, other exception or null gives UNKNOWN.
	 */
	public static AuthError from(final Exception ex) {
		if (ex instanceof AuthException) {
			return ((AuthException) ex).getAuthError();
		}

		if (ex instanceof RetrofitError) {
			return ((RetrofitError) ex).isNetworkError() ? NETWORK_ERROR : UNKNOWN;
		}

		return UNKNOWN;
	}

	/**
	 * The listener must be non-null: both dialog forms call it on OK before dismissing.
	 */
	public void showDialog(final Context context, final DialogInterface.OnClickListener onClickListener) {

		if (HELP_RES_ID_NONE == helpUrlResId) {
			final DialogInterface.OnClickListener wrapListener
					= new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    onClickListener.onClick(dialog, which);
                    dialog.dismiss();
                }
            };

			SingleButtonDialog.show(context, errorTitleResId, errorMessageResId, wrapListener, false);
		} else {
			showHelpOkDialog(context, onClickListener);
		}

	}

	private void showHelpOkDialog(final Context context, final DialogInterface.OnClickListener onClickListener) {

		// The help button dismisses and opens this link with ACTION_VIEW without calling the
		// caller's listener; only OK calls it.
		final Uri uri = Uri.parse(context.getString(helpUrlResId));

		final DialogInterface.OnClickListener helpClickListener
				= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        };

		final DialogInterface.OnClickListener okClickListener
				= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                onClickListener.onClick(dialog, which);
                dialog.dismiss();
            }
        };

		TwoButtonDialog.show(context, errorTitleResId, errorMessageResId,
				R.string.help, helpClickListener,
				R.string.ok, okClickListener,
				false);

	}
}
