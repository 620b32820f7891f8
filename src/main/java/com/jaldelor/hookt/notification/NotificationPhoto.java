package com.jaldelor.hookt.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.contact.Contact;

import java.io.IOException;

/**
 * One person's photo for the notification icon: a Hookt photo id, or an address book lookup key
 * for contacts without one. The timestamp orders photos, newest first.
 */
final class NotificationPhoto {
	enum PhotoSource {
		CONTACTS,
		HOOKT
	}

	final String id;
	final PhotoSource source;
	final long timestamp;

	NotificationPhoto(final String id, final PhotoSource source, final long timestamp) {
		this.id = id;
		this.source = source;
		this.timestamp = timestamp;
	}

	boolean hasPhoto() {
		return !TextUtils.isEmpty(id);
	}

	/**
	 * Loads the photo scaled and cropped to width x height. This blocks, so it must run off the
	 * main thread. Returns null when the photo cannot be loaded.
	 */
	Bitmap asBitmap(final Context context, final int width, final int height) {
		final boolean hookt = (PhotoSource.HOOKT == source);
		try {
			return Contact.loadHooktOrAddressbookPhoto(context, Math.max(width, height),
					hookt ? id : null, hookt ? null : id, 0)
					.resize(width, height)
					.centerCrop()
					.get();
		} catch (final IOException e) {
			Log.e(NotificationBase.LOGTAG, e);
			return null;
		}
	}

	@Override
	public String toString() {
		return source + ":" + id;
	}
}
