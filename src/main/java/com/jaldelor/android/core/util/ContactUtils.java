package com.jaldelor.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Map;

public final class ContactUtils {

	/**
	 * Fills map with the address book's phone numbers of one type, by contact lookup key.
	 * @param phoneType a Phone.TYPE_ value, e.g. Phone.TYPE_MOBILE
	 */
	public static void loadContactNumbersMap(final Context context, final Map<String, ArrayList<String>> map, final int phoneType) {
		final Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.LOOKUP_KEY, Phone.NUMBER },
				Phone.TYPE + "=?", new String[] { Integer.toString(phoneType) }, null);
		if (c == null)
			return;
		try {
			while (c.moveToNext()) {
				final String key = c.getString(0);
				ArrayList<String> numbers = map.get(key);
				if (numbers == null) {
					numbers = new ArrayList<String>();
					map.put(key, numbers);
				}
				numbers.add(c.getString(1));
			}
		} finally {
			c.close();
		}
	}

	public static Intent getSendEmailIntent(final String chooserTitle, final String subject, final String body,
			final String[] to, final String[] bcc, final String[] cc) {
		return getSendEmailIntent(chooserTitle, subject, body, to, bcc, cc, null);
	}

	/**
	 * A chooser of the email apps, for an email filled in with the given parts. Null address
	 * arrays and a null attachment are left out.
	 */
	public static Intent getSendEmailIntent(final String chooserTitle, final String subject, final String body,
			final String[] to, final String[] bcc, final String[] cc, final Uri attachment) {
		final Intent email = new Intent(Intent.ACTION_SEND)
			.setType("message/rfc822")
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, body);
		if (to != null)
			email.putExtra(Intent.EXTRA_EMAIL, to);
		if (cc != null)
			email.putExtra(Intent.EXTRA_CC, cc);
		if (bcc != null)
			email.putExtra(Intent.EXTRA_BCC, bcc);
		if (attachment != null)
			email.putExtra(Intent.EXTRA_STREAM, attachment);
		return Intent.createChooser(email, chooserTitle);
	}

	private ContactUtils() { }
}
