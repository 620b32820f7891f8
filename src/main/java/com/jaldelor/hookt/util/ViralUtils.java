/*
 * Builds and starts invite and sharing Intents: email invites, plain-text chooser invites, and
 * status shares with an optional image. The Uri variant of nativeShareStatus downloads the image
 * on a worker thread into the app's external pictures directory. It then passes the local File to
 * the File variant, which builds the ACTION_SEND chooser and starts it. Viral checks compare a
 * stored preference with VIRAL_HIGH.
 */
package com.jaldelor.hookt.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.jaldelor.android.core.util.ContactUtils;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.model.InviteString;
import com.jaldelor.hookt.preferences.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class ViralUtils {

	/**
	 * Only VIRAL_HIGH is tested here; any other stored level counts as not high.
	 */
	public static final int VIRAL_LOW = 1;
	public static final int VIRAL_HIGH = 2;
	
	public static boolean isHighViral(Context context) {
		return VIRAL_HIGH == PreferenceStore.getViralLevel(context);
	}
	
	/**
	 * Runs r on the calling thread only when the stored level equals VIRAL_HIGH; otherwise r is
	 * dropped without running.
	 */
	public static void ifViral(Context context, Runnable r) {
		if(!isHighViral(context)) return;
		r.run();
	}
	
	private static Intent getEmailInviteIntent(Context context, Collection<String> emails) {
		final String[] to; final String[] cc;
		final int size = emails.size();
		
		// A single address goes in To with no CC. With zero or several addresses, the fixed
		// address goes in To and every given address goes only in CC: for 3 addresses, cc holds
		// all three and to holds one entry, and an empty collection gives an empty CC array.
		if (1 == size) {
			to = emails.toArray(new String[size]);
			cc = null;
		} else {
			to = new String[]{"invite@mail.example"};
			cc = new String[size];
			emails.toArray(cc);
		}
		
		final String titleSelect = context.getString(R.string.choose_email_client);
		final String subject = context.getString(R.string.email_friend_request_subject);
				
		final String body; 
		// With at least one meaction pack, the body is the stored meaction invite string, a colon,
		// then the stored share URL, or a download-link string resource when none is stored;
		// otherwise a fixed resource body is used.
		if (MeactionsPack.get(context).size() > 0) {
			String dl =  PreferenceStore.getShareUrl(context);
			String shareUrl = dl == null ? context.getString(R.string.hookt_dl) : dl;	
			body = String.format(Locale.ENGLISH, "%s: %s", PreferenceStore.getMeactionInviteString(context), shareUrl);
		} else {
			body = context.getString(R.string.email_invite_body);
		}
		
		return ContactUtils.getSendEmailIntent(titleSelect, subject, body, to, null, cc);
	}
	
	/**
	 * Both overloads start the chooser for a result with request code 2000, so onActivityResult
	 * must match that code; the fragment must be attached, since its Activity supplies the
	 * Context.
	 */
	public static void inititateEmailInvite(Fragment fragment, Collection<String> emails) {
		final Intent emailInvite = getEmailInviteIntent(fragment.getActivity(), emails);
		fragment.startActivityForResult(emailInvite, 2000);
	}
	
	public static void inititateEmailInvite(Activity activity, Collection<String> emails) {
		final Intent emailInvite = getEmailInviteIntent(activity, emails);
		activity.startActivityForResult(emailInvite, 2000);
	}
	
	public static void nativeShareInvite(Context context) {
		final Intent intent = getNativeShareIntent(context);
		context.startActivity(intent);
	}
	
	/**
	 * 
	 * Produces an Intent that launches the android wizard to share an invite (short text-only invite).
	 * 
	 */
	
	public static Intent getNativeShareIntent(Context context) {
		// The analytics event is recorded when the Intent is built, so every caller counts as a
		// share even if the chooser is never started.
		Analytics.nativeShareInvite();

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		InviteString content = PreferenceStore.getNativeShareInviteString(context);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_friend_request_subject));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content.toString());
		sharingIntent.setType("text/plain");
		return Intent.createChooser(sharingIntent, context.getString(R.string.share_to_others));
	}
	
	/**
	 * 
	 * Launches the android share wizard to share a statement and an optional image.
	 * 
	 */
	
	public static void nativeShareStatus(Context context, String statement, File imagePath, boolean appendExtra) {
		Analytics.nativeShareStatus();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.my_statement_label));
		if (!TextUtils.isEmpty(statement)) {
			if (appendExtra) {
				statement = context.getString(R.string.native_share_wrapper, statement);
			}
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, statement);
		}
		// A null File sends text only; a File is attached as a file Uri and the type is set to
		// image/jpeg whatever the file actually holds.
		if (null == imagePath) {
			shareIntent.setType("text/plain");
		} else {
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagePath));
			shareIntent.setType("image/jpeg");
		}
		final Intent share = Intent.createChooser(shareIntent, context.getString(R.string.share_to_others));
		context.startActivity(share);
	}

	/**
	 * With a Uri, the image is fetched by HTTP GET from the Uri's string form, and the chooser is
	 * then started from the worker thread; with null, the text-only share starts at once on the
	 * calling thread.
	 */
	public static void nativeShareStatus(final Context context, final String statement, Uri imageUri, final boolean appendExtra) {
		if (null != imageUri) {
			final Uri uri = imageUri;
			Executors.WORKER_THREAD.execute(new Runnable() {
				@Override
				public void run() {
					URL url;
					try {
						File sdCardDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						if (null == sdCardDirectory) {
							throw new IOException("External pictures directory unavailable");
						}
						final File imagePath = new File(sdCardDirectory.getAbsolutePath(), "image_share.jpg");
						url = new URL(uri.toString());
						FileOutputStream oStream = new FileOutputStream(imagePath);
						HttpURLConnection httpConnection = null;
						try {
							httpConnection = (HttpURLConnection) url.openConnection();
							httpConnection.setRequestMethod("GET");
							httpConnection.connect();
							InputStream isStream = httpConnection.getInputStream();
							try {
								byte[] buffer = new byte[1024];
								int bufferLength = 0;
								while ( (bufferLength = isStream.read(buffer)) > 0 ) {
									oStream.write(buffer, 0, bufferLength);
								}
							} finally {
								isStream.close();
							}
						} finally {
							if (null != httpConnection) {
								httpConnection.disconnect();
							}
							oStream.close();
						}

						nativeShareStatus(context, statement, imagePath, appendExtra);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			nativeShareStatus(context, statement, (File)null, appendExtra);
		}
	}
}
