/*
 * Lets the user edit the email, address, location and birthday of their own profile and sends only
 * the changed fields to the server. loadProfileInfo fills the views from the local self-profile
 * row and remembers each original value. The birthday button opens a date picker whose choice is
 * kept in mBirthdayString in the API format. Choosing save closes the keyboard and calls save,
 * which compares each field with its original and validates a changed email. If anything differs,
 * save posts a Profile through ServerAPI. ProfileUpdateCallback shows progress while the request
 * runs and closes the screen on success.
 */
package com.jaldelor.hookt.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jaldelor.android.core.string.StringUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.ui.Toaster;

import java.util.Calendar;

public class MyProfileEditActivity extends BaseHooktFragmentActivity implements DatePickerDialog.OnDateSetListener {
	private final Log.Tagged LOG = Log.tag("MyProfileEdit");

	/**
	 * Passed to showDialog and matched in onCreateDialog. Managed dialogs are created once per id
	 * and then reused.
	 */
	static final int DATE_DIALOG_ID = 213;

	private Button mBirthday;
	private TextView mEmail;
	private TextView mAddress;
	private TextView mLocation;
	/**
	 * API-format birthday; it stays null until a birthday is loaded or picked.
	 */
	private String mBirthdayString;
	/**
	 * Originals start as "" so an absent stored value matches a blank field. For example, if no
	 * email is stored and the field is left empty, save treats the email as unchanged.
	 */
	private String mOriginalEmail = "";
	private String mOriginalAddress = "";
	private String mOriginalLocation = "";
	private String mOriginalBirthday = "";

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setIcon(R.drawable.ic_action_edit);
		getSupportActionBar().setTitle(R.string.edit_info);

		// The content view must be set before the findViewById calls below.
		setContentView(R.layout.activity_my_profile_edit);

		mBirthday = (Button) findViewById(R.id.birthday);
		mEmail = (TextView) findViewById(R.id.email);
		mAddress = (TextView) findViewById(R.id.address);
		mLocation = (TextView) findViewById(R.id.location);
		// Must run after the views are looked up, since it writes into them.
		loadProfileInfo();

		mBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( final View v ) {
				showDialog(DATE_DIALOG_ID);
			}
		});
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	public synchronized boolean onCreateOptionsMenu( final Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_profile_edit_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected( final MenuItem item ) {
		int menuID = item.getItemId();
		switch (menuID) {

			case (R.id.menu_save):
				// The keyboard is closed for every menu item, not only save.
				Keyboard.close(MyProfileEditActivity.this);
				save();
				return true;
			default:
				Keyboard.close(MyProfileEditActivity.this);
				return super.onOptionsItemSelected(item);
		}
	}

	class ProfileUpdateCallback extends BaseServerApiCallback {
		/**
		 * The progress dialog appears as soon as save constructs the callback, just before the
		 * request is sent.
		 */
		final ProgressDialog dialog = ProgressDialog.show(MyProfileEditActivity.this, null,
				getString(R.string.saving_your_profile), true);

		@Override
		public void onSuccess( final Object... blob ) {
			dialog.dismiss();
			// The screen closes only on success, so after a failure the user's edits remain on
			// screen.
			finish();
		}

		@Override
		public void onFailure( final int status, final int errorCode, final Object... blob ) {
			dialog.dismiss();
			// FORBIDDEN with error REMOTE_ACCOUNT_LOCKOUT: the account is COPPA-locked
			if (status == APIConstants.HTTP_STATUS.FORBIDDEN && errorCode == APIConstants.ERROR_CODE.REMOTE_ACCOUNT_LOCKOUT) {
				ServerEventsReceiver.broadcastCoppaLock(MyProfileEditActivity.this, true);
			} else {
				LOG.e("couldn't save profile update to server. Status %d, error %d ", status, errorCode);
				// The toast is posted to the UI thread, so it works whichever thread delivers the
				// failure.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toaster.alert(MyProfileEditActivity.this, R.string.failed_to_save);
					}
				});
			}
		}
	}

	void save() {
		String email = mEmail.getText().toString();
		String address = mAddress.getText().toString();
		String location = mLocation.getText().toString();
		String birthday = null;

		boolean shouldSave = false;

		// check for actual changes from the original
		if (!email.equals(mOriginalEmail)) {
			shouldSave = true;

			// An empty email is accepted as a change, but a non-empty one must pass
			// isPossibleEmail. An invalid email aborts the whole save, even if other fields
			// changed.
			if (!TextUtils.isEmpty(email) && !StringUtils.isPossibleEmail(email)) {
				invalidEmail();
				return;
			}
		} else {
			email = null;
		}

		if (!address.equals(mOriginalAddress)) {
			shouldSave = true;
		} else {
			address = null;
		}

		if (!location.equals(mOriginalLocation)) {
			shouldSave = true;
		} else {
			location = null;
		}

		// The birthday is sent only when it is set and differs from the original, so it can never
		// be cleared from here.
		if (!TextUtils.isEmpty(mBirthdayString) && !mBirthdayString.equals(mOriginalBirthday)) {
			shouldSave = true;
			birthday = mBirthdayString;
		}

		// With nothing changed, save returns silently and the screen stays open.
		if (!shouldSave) {
			return;
		}

		// The first two Profile arguments are passed as null.
		final Profile profile = new Profile(null, null, email, address, location, birthday);
		Analytics.profileUpdated(profile);

		ServerAPI.get().updateProfileInfo(new ProfileUpdateCallback(), profile);
	}

	private void invalidEmail() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.invalid_email_title);
		builder.setMessage(R.string.invalid_email_message);
		builder.setNeutralButton(android.R.string.ok, null);
		builder.show();
	}

	protected Dialog onCreateDialog( final int id ) {
		switch (id) {
			case DATE_DIALOG_ID:
				final Calendar date;
				// With no birthday yet, the picker opens on today's date.
				if (TextUtils.isEmpty(mBirthdayString)) {
					date = Calendar.getInstance();
				} else {
					date = ApiUtils.strToCal(mBirthdayString);
				}

				// Calendar.MONTH is zero-based, matching the month argument that DatePickerDialog
				// expects.
				return new DatePickerDialog(this, this, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
						date.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	void loadProfileInfo() {
		// If the cursor is null or empty, all fields stay blank and every original stays "".
		final Cursor cursor = Queries.getSelfProfile(getContentResolver(), UserColumns.PROJECTION);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// Ensure column ordering matches UserColumns.PROJECTION
				final String email = cursor.getString(UserColumns.IDX_EMAIL);
				// Empty stored values are skipped, so their originals keep "".
				if (!TextUtils.isEmpty(email)) {
					mEmail.setText(email);
					mOriginalEmail = email;
				}

				final String address = cursor.getString(UserColumns.IDX_ADDRESS);
				if (!TextUtils.isEmpty(address)) {
					mAddress.setText(address);
					mOriginalAddress = address;
				}

				final String location = cursor.getString(UserColumns.IDX_LOCATION);
				if (!TextUtils.isEmpty(location)) {
					mLocation.setText(location);
					mOriginalLocation = location;
				}

				final String birthday = cursor.getString(UserColumns.IDX_BIRTHDAY);
				if (!TextUtils.isEmpty(birthday)) {
					// The birthday is stored in the API format but shown in the UI format.
					final Calendar cal = ApiUtils.strToCal(birthday);
					mBirthday.setText(ApiUtils.calToUIStr(cal));
					mBirthdayString = birthday;
					mOriginalBirthday = birthday;
				}
			}
		} finally {
			// The cursor is closed in finally, so it is released even if reading a column throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void onDateSet( final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth ) {
		final Calendar c = Calendar.getInstance();
		// monthOfYear arrives zero-based from the picker, which is what Calendar.set takes.
		c.set(year, monthOfYear, dayOfMonth);

		// Only mBirthdayString changes here, and mOriginalBirthday keeps the loaded value. save
		// therefore sends the birthday unless the same date is picked again.
		mBirthdayString = ApiUtils.calToAPIStr(c);
		mBirthday.setText(ApiUtils.calToUIStr(c));
	}

}
