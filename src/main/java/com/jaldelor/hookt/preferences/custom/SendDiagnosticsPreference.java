/*
 * Builds a diagnostic email when this preference is tapped. An AsyncTask gathers device, build and
 * account details into a text body, then copies the app log, gzips it and encrypts it into the
 * public Downloads directory. It returns an email intent that carries that file's Uri. A modal
 * progress dialog is opened before the background work, and its text is updated through
 * publishProgress with string resource ids. A null result from the background step, caused by a
 * missing user id or an I/O error, leads to a retry dialog that starts a fresh task.
 */
package com.jaldelor.hookt.preferences.custom;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jaldelor.android.core.crypto.SaltnCrypt;
import com.jaldelor.android.core.util.AccountUtils;
import com.jaldelor.android.core.util.ContactUtils;
import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.HashUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.core.util.Zipper;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.Constants;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.util.PhoneNumberUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public final class SendDiagnosticsPreference extends Preference {
	
	private final Log.Tagged LOG = Log.tag("Diagnostics");
	private static final String EMAIL_SUBJECT = "Android Diagnostic Report";
	
	public SendDiagnosticsPreference(Context context) {
		super(context);
	}

	public SendDiagnosticsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SendDiagnosticsPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onAttachedToHierarchy(android.preference.PreferenceManager)
	 */
	@Override
	protected void onAttachedToHierarchy(PreferenceManager pm) {
		super.onAttachedToHierarchy(pm);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onClick()
	 */
	@Override
	protected void onClick() {
		// Each click starts a new task. The progress dialog cannot be cancelled, so it covers the
		// screen until that task finishes.
		generateNewReport();
	}
	
	/**
	 * gatherUserData writes uid and attachLog later reads it for SaltnCrypt, so gatherUserData
	 * must run before attachLog. onPreExecute and onPostExecute run on the UI thread, so the
	 * dialogs are only touched there.
	 */
	private final class AsyncReportSender extends AsyncTask<Void, Integer, Intent> {
		final Context context;
		private ProgressDialog progress;
		
		private String uid;
		
		AsyncReportSender() {
			context = getContext();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each published value is a string resource id, not a percentage, and only the first
			// one is used.
			if(progress == null || values == null || values.length == 0)
				return;
			
			progress.setMessage(context.getString(values[0]));
			super.onProgressUpdate(values);
		}
		
		@Override
		protected Intent doInBackground(Void... params) {
			// The body grows in a fixed order: header, device section, install and version
			// section, user id, attachment notes and checksums, then the prompt for user comments.
			final StringBuilder details = new StringBuilder()
				.append("**** Diagnostic Log v2 ****\n");
			
			gatherDeviceData(details);
			gatherBuildData(details);
			
			// Without a user id the task gives up and returns null, which makes onPostExecute show
			// the retry dialog.
			if(!gatherUserData(details)) {
				return null;
			}
			
			Uri uri;
			
			details.append("\n -------------------------------- \n");
			
			try {
				uri = attachLog(details);
				
				// attachLog returns null in several cases: no log file, Downloads could not be
				// created, or the encrypted file is missing. The email is still built, with this
				// note added.
				if(uri == null) {
					details.append("Unable to attach encrypted log. Log file not found.");
				}
			} catch(IOException ie) {
				LOG.e(ie);
				details.append("Error: Unable to attach encrypted log");
				ie.printStackTrace();
				return null;
			}
			
			details.append("\n -------------------------------- \n")
				.append(context.getString(R.string.additional_user_comments));
			
			// uri may be null here and is passed through unchanged.
			return ContactUtils.getSendEmailIntent(
					context.getString(R.string.choose_email_client), 
					SendDiagnosticsPreference.EMAIL_SUBJECT, 
					details.toString(), 
					new String[]{"diagnostics@support.example"}, 
					null, 
					null, 
					uri);
		}

		private boolean gatherUserData(StringBuilder details) {
			try {
				uid = AccountProvider.userId();
			} catch(Exception e) {
				LOG.e(e);
				return false;
			}
			
			LOG.d("UID: %s", uid);
			
			details
				.append('\n')
				.append("  UserId: ")
				.append(uid);
			
			// The id line is appended before this check, but a false return throws the builder
			// away anyway.
			return !TextUtils.isEmpty(uid);
		}

		private void gatherDeviceData(final StringBuilder details) {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			final String carrier = tm.getNetworkOperatorName();
			
			final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			
			details
				.append("Device Infomation:")
				.append('\n')
				.append(String.format(Locale.ENGLISH, " OS Version: %s (%s)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.CODENAME))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Build ID: %s", android.os.Build.ID))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Build type: %s (%s)", android.os.Build.TYPE, android.os.Build.TAGS))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " OS API Level: %d", android.os.Build.VERSION.SDK_INT))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Device: %s", android.os.Build.DEVICE))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Model (and Product): %s (%s)", android.os.Build.MODEL, android.os.Build.PRODUCT))
;
			// no active network (e.g. airplane mode) yields null
			if(ni != null) {
				details
					.append('\n')
					.append(String.format(Locale.ENGLISH, " Network Type: %s", ni.getTypeName()));
				
				final String subtype = ni.getSubtypeName();
				if(!TextUtils.isEmpty(subtype)) {
					details
						.append('\n')
						.append(String.format(Locale.ENGLISH, " Network SubType: %s", subtype));
				}
			}
			
			if(!TextUtils.isEmpty(carrier)) {
				details
					.append('\n')
					.append(String.format(Locale.ENGLISH, " Carrier: %s", carrier));
			}
			
			// A null account array is reported as a count of zero instead of failing.
			final Account[] accts = AccountUtils.getGoogleAccounts(context);
			details
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Google Accounts: %d", accts == null ? 0 : accts.length))
			;
			
			details
				.append('\n')
				.append(String.format(Locale.ENGLISH, " GCM (push): %s", PreferenceStore.isPushEnabled(context) ? "Enabled" : "Disabled"))
			;

			final String regId = PreferenceStore.getPushToken(context);
			
			if(!TextUtils.isEmpty(regId)) {
				details
					.append('\n')
					.append(String.format(Locale.ENGLISH, " GCM Reg ID: %s", regId))
				;
			}
		}
		
		private void gatherBuildData(final StringBuilder details) {
			final String installer = Device.getInstallerPackageName(context);
			final Device.InstallationSource i = Device.InstallationSource.which(installer);
			
			// The raw installer package is added in parentheses only when the source is not Google
			// Play and the package name is non-empty. A missing installer, or Google Play, prints
			// just the source.
			final String installMethod = (
				i == Device.InstallationSource.GOOGLE_PLAY ||
				TextUtils.isEmpty(installer)
			) ? String.format(Locale.ENGLISH, "Installed via '%s'", i) : String.format(Locale.ENGLISH, "Installed via '%s' (%s)", i, installer);

			details
				.append('\n')
				.append(installMethod);
			
			final String version = Device.getInstalledVersionName(context);
			final int code = Device.getInstalledVersionCode(context);
			
			details
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Hookt Version: %s (%d)", version, code))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Build No.: %s", Config.formattedBuildNumber()))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Build Variant: %s", "Phone"))
				.append('\n')
				.append(String.format(Locale.ENGLISH, " Phone number (OS): %s", PhoneNumberUtils.tryGetNormalizedDevicePhoneNumberDigits(context)))
				;
		}
				
		private Uri attachLog(StringBuilder details) throws IOException {
			publishProgress(R.string.compressing_diagnostic_data);
			
			// Both cache temporaries are deleted in the finally block, even after an early return
			// or an exception. The encrypted output in Downloads is not removed here.
			final File temp = File.createTempFile("temp", ".diag", context.getCacheDir());
			
			final File gz = File.createTempFile("Hookt-", ".diag", context.getCacheDir());
			
			try {
				final File log = Log.file();
				if(log == null)
					return null;
				
				// Hashing and compression work on this copy, not on the live log file.
				FileUtils.copyFile(log, temp);
				
				// The plain-copy checksum and the encrypted-file checksum both go into the body.
				// The received attachment and the decoded log can then each be compared against
				// them.
				final String originalChecksum = HashUtils.sha1(temp);
				
				Zipper.gzip(temp, gz);
				
				temp.delete();
				
				final File dlPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			    if(!dlPath.exists()) {
			        if(!dlPath.mkdirs()) {
			        	LOG.e("Unable to create output directory: %s", dlPath.getAbsolutePath());
			            return null;
			        }
			    }
			    
			    publishProgress(R.string.encrypting_diagnostic_data);
			    
			    // The encrypted file is written to public Downloads, unlike the cache temporaries,
			    // because its file Uri is handed to another app through the intent.
			    final File out = File.createTempFile("Hookt-", ".diag", dlPath);
			    
			    // The key input combines the user id captured in gatherUserData with a constant.
			    final SaltnCrypt sc = new SaltnCrypt(uid, Constants.PEPPER);
			    sc.encrypt(gz, out);
			    
			    gz.delete();
			    
			    if(!out.exists()) {
			    	LOG.e("Diagnostic report %s was not created", out.getAbsolutePath());
			    	return null;
			    }
			    
			    details
			    	.append("Encrypted log attached")
			    	.append('\n');
			    
			    final String attachmentChecksum = HashUtils.sha1(out);
			    
			    details
			    	.append("Checksums")
			    	.append("\n\t")
			    	.append("Attachment: ")
			    	.append(attachmentChecksum)
			    	.append("\n\t")
			    	.append("Original: ")
			    	.append(originalChecksum);
			    
			    return out.exists() ? Uri.fromFile(out) : null;
			} finally {
				deleteIfExists(temp);
				deleteIfExists(gz);
			}
		}
		
		/**
		 * Returns true when the file is already absent, so false means a delete was tried and
		 * failed. The callers ignore the result.
		 */
		private boolean deleteIfExists(final File f) {
			if(!f.exists())
				return true;
			
			return f.delete();
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so it stays until onPostExecute
			// dismisses it.
			progress = ProgressDialog.show(
					context, 
					null, 
					context.getString(R.string.building_diagnostic_report),
					true,
					false
				);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Intent result) {
			progress.dismiss();
			
			if(result == null) {
				// One listener serves both buttons. Only the positive (retry) button starts a new
				// report, and cancel just lets the dialog close.
				final DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which != DialogInterface.BUTTON_POSITIVE)
							return;
						
						generateNewReport();
					}
				};
				
				TwoButtonDialog.show(
						context, 
						R.string.faile_diagnostic_title, 
						R.string.faile_diagnostic_message, 
						R.string.retry, 
						dcl, 
						R.string.cancel, 
						dcl, 
						true
					);
					
				return;
			}
			
			context.startActivity(result);
		}
	}

	@Override
	public boolean isPersistent() {
		// Nothing is stored in shared preferences for this entry; it only acts as a clickable
		// action.
		return false;
	}

	private void generateNewReport() {
		new AsyncReportSender().execute();
	}
}
