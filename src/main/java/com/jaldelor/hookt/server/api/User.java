/*
 * Retrofit interface for the account endpoints and the request and response types they use. A
 * PhoneNumberAndDeviceId built from the phone number and device identifiers is the body of
 * register, requestPin and apiKey. AccountInfo comes back from register and get, and asValues
 * turns it into ContentValues for storage. restore rebuilds it from the account provider, or from
 * legacy preferences when the account is not yet in the database. Response types extend
 * MaybeError, so server error fields land on the same object.
 */
package com.jaldelor.hookt.server.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.auth.impl.AccountStatus;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.AccountColumns;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.util.Device;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface User {
	final static public String LOGTAG = "User";

	/**
	 * Request body whose short JSON keys, set by SerializedName, must match the server.
	 */
	final static public class PhoneNumberAndDeviceId {
		@SerializedName("phn") private String normalizedPhoneNumberDigits;
		@SerializedName("odid") private String deviceIdOld; // old device id, sent for migration
		@SerializedName("did") private String deviceId;
		@SerializedName("hid") private String hardwareId;
		
		// only set when verifying in test mode
		@SerializedName("test") private Integer verifyInTestMode;
		
		/**
		 * Runs APIConstants.sanityCheck first; the test flag starts null, which Gson omits from
		 * the JSON by default.
		 */
		public PhoneNumberAndDeviceId(final String phoneNumberDigits, final Context cntxt) {
			APIConstants.sanityCheck();
			
			normalizedPhoneNumberDigits = phoneNumberDigits;
			deviceId = Device.getId(cntxt);
			deviceIdOld = Device.getOldDeviceIdForMigrationPurposesOnly(cntxt);
			hardwareId = Settings.Secure.getString(cntxt.getContentResolver(), Settings.Secure.ANDROID_ID);			
			verifyInTestMode = null;
		}

		@Override public String toString() {
			return "User.PhoneNumberAndDeviceId(deviceId=" + deviceId + ", deviceIdOld=" + deviceIdOld
					+ ", normalizedPhoneNumberDigits=" + normalizedPhoneNumberDigits + ", hardwareId=" + hardwareId
					+ ", verifyInTestMode=" + verifyInTestMode + ")";
		}
	};
	
	/**
	 * Account state from the server or from local storage; equality also compares the inherited
	 * MaybeError fields.
	 */
	@Data @EqualsAndHashCode(callSuper=true) public class AccountInfo extends MaybeError {			
		@SerializedName("phn") private String phoneNumber;
		@SerializedName("vf") private AccountStatus status;
		@SerializedName("ak") private String apiKey;
		@SerializedName("uid") private String userId;
		@SerializedName("ep") private boolean enablePush;
		@SerializedName("vr") private int needsPinToVerify;		
		@SerializedName("rest") private int restored;
		
		/**
		 * Registered means not recovering, with both userId and apiKey non-empty; status must be
		 * non-null here and in each status-based check below.
		 */
		public boolean isRegistered() {
			return !isRecovering() && StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(apiKey);
		}
		
		public boolean isVerified() {
			return status.isVerified();
		}
		
		public boolean forcedToVerify() {
			return isRegistered() && status.forcedToVerify(phoneNumber);
		}
		
		public boolean isRecovering() {
			return status.isRecovering();
		}
		
		public boolean isRestored() {
			return restored == 1;
		}
		
		/**
		 * An explicit YES or NO from the status wins. Any other value falls back to the server
		 * flag, so needsPinToVerify 2 gives true and 0 gives false.
		 */
		public boolean pinRequiredToVerify() {
			if(status.pinVerify() == AccountStatus.PinVerify.YES) {
				return true;
			}
			
			if(status.pinVerify() == AccountStatus.PinVerify.NO) {
				return false;
			}
			
			return needsPinToVerify != 0;
		}

		/**
		 * Status is stored as its integer form, which restoreFromDB turns back into a status with
		 * AccountStatus.fromInt.
		 */
		public ContentValues asValues() {
			ContentValues values = new ContentValues();
			
			values.put("user", userId);
			values.put("account_status", status.asInt);
			values.put("api_key", apiKey);
			values.put("push_enabled", enablePush);
			values.put("needs_pin", needsPinToVerify);
			values.put("is_restored", restored);			
			// A null or empty phone number adds no verified_phone key at all.
			if(!TextUtils.isEmpty(phoneNumber)) {
				values.put("verified_phone", phoneNumber);
			}			
			
			return values;
		}
		
		/**
		 * Gson uses this no-arg constructor, so a reply without vf keeps the NO_REASON_UNKNOWN
		 * status instead of null.
		 */
		public AccountInfo() {
			status = AccountStatus.NO_REASON_UNKNOWN;
		}
				
		// column positions follow AccountColumns.PROJECTION
		private AccountInfo(final Cursor c) {									
			phoneNumber = c.getString(AccountColumns.IDX_VERIFIED_PHONE_NUMBER);
			status = AccountStatus.fromInt(c.getInt(AccountColumns.IDX_ACCOUNT_STATUS));
			apiKey = c.getString(AccountColumns.IDX_API_KEY);
			userId = c.getString(AccountColumns.IDX_USER);
			// Push counts as enabled only when the stored value is exactly 1.
			enablePush = 1 == c.getInt(AccountColumns.IDX_PUSH_ENABLED);
			needsPinToVerify = c.getInt(AccountColumns.IDX_NEEDS_PIN_TO_VERIFY);
			restored = c.getInt(AccountColumns.IDX_IS_RESTORED);
		}
		
		static public final AccountInfo NONE = new AccountInfo();
		
		/**
		 * Reads the database once preferences say the account is stored there; otherwise it uses
		 * the legacy preference copy, or a fresh default account if that is null.
		 */
		static public AccountInfo restore(final Context cntxt) {
			if(PreferenceStore.isAccountInDB(cntxt)) {
				return restoreFromDB(cntxt);
			}
			
			AccountInfo i = PreferenceStore.legacyGetAccountStatus(cntxt);
			Log.d(LOGTAG, "Restoring from preferencess");
			return i == null ? new AccountInfo() : i;
		}

		static private AccountInfo restoreFromDB(final Context cntxt) {
			Log.d(LOGTAG, "Restoring from db");
			Cursor cursor = cntxt.getContentResolver().query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, null, null, null);
			try {
				// Only the first row is read, and an empty result gives a default account instead
				// of null.
				if(cursor.moveToFirst()) {
					return new AccountInfo(cursor);
				}
				Log.w(LOGTAG, "No account found in db. Returning new account.");
				return new AccountInfo();
			}
			finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Wraps the key returned by apiKey; toString gives the raw value, null if the server sent
	 * none.
	 */
	public class ApiKey extends MaybeError {
		@SerializedName("ak") private String value;
		
		public String value() { return value; }

		@Override public String toString() { return value; }
	};
	
	/**
	 * Reply to requestPin; voice is an int flag from the server about the next request.
	 */
	@Getter @ToString public final class PinRequest extends MaybeError {
		@SerializedName("sc") private String[] shortCodes;
		@SerializedName("voice") private int isVoiceAllowedOnNextRequest;
	}

	/**
	 * The only synchronous call: it returns the account on the calling thread, while the others
	 * report through a Callback.
	 */
	@POST("/user/register") public AccountInfo register(@Body PhoneNumberAndDeviceId details);
	@POST("/user/pin") public void requestPin(@Body PhoneNumberAndDeviceId details, @Query("voice") Integer forceVoice, final Callback<PinRequest> cb);
	@POST("/user/apikey") public void apiKey(@Body PhoneNumberAndDeviceId details, final Callback<ApiKey> cb);
	@DELETE("/user/pin/{pin}") public void confirmPin(@Path("pin") String pin, final Callback<MaybeError> cb);
	@GET("/user") public void get(final Callback<AccountInfo> cb);
}
