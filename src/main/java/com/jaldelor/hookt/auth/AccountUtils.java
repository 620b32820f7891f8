/*
 * Returns the photo column of the first self-profile row, or null when the context or cursor is
 * null or there is no row; the cursor is always closed.
 */
package com.jaldelor.hookt.auth;

import android.content.Context;
import android.database.Cursor;

import com.jaldelor.hookt.provider.Queries;

public final class AccountUtils {
	public static String getMyPhoto(final Context context) {
		String photoUrl = null;

		if (null == context) {
			return null;
		}

		final Cursor cursor = Queries.getSelfProfile(context.getContentResolver(), "photo");

		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					photoUrl = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		return photoUrl;
	}
}
