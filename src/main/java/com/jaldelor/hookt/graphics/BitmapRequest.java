/*
 * Describes an image to load as a value: where it comes from, an id string, and a target width and
 * height. Instances come only from the three factories or the NULL constant. equals and hashCode
 * cover all four fields, so two equal requests work as the same map key.
 */
package com.jaldelor.hookt.graphics;

import android.net.Uri;

public final class BitmapRequest {

	public enum Origin {
		NOT_SET,
		ANDROID_CONTACT_BOOK,
		CONTENT_URI,
		HOOKT_IMAGE_SERVER
	}

	/**
	 * A placeholder request with origin NOT_SET, a null id and a zero size.
	 */
	public static final BitmapRequest NULL = new BitmapRequest(Origin.NOT_SET, null, 0, 0);

	public final Origin origin;
	public final String id;
	public final int width;
	public final int height;
	
	@Override
	public String toString() {
		return "BitmapRequest(origin=" + this.origin + ", id=" + this.id + ", width=" + this.width + ", height=" + this.height + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		
		if ( ! (o instanceof BitmapRequest) ) return false;
		
		final BitmapRequest other = (BitmapRequest)o;
		
		if ( this.origin == null ) {
			if ( other.origin != null ) return false;
		} else {
			if ( ! this.origin.equals(other.origin) ) return false;
		}
		
		if ( this.id == null ) {
			if ( other.id != null ) return false;
		} else {
			if ( ! this.id.equals(other.id) ) return false;
		}
		
		if ( this.width != other.width ) return false;
		
		if ( this.height != other.height ) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Uses the usual multiply-by-31 hash, with 0 for null fields. Example: a null origin and
		// id with width 2 and height 3 give 31, then 961, then 29793, then 923586.
		int code = 31 + (this.origin == null ? 0 : this.origin.hashCode());
		code = 31 * code + (this.id == null ? 0 : this.id.hashCode());
		code = 31 * code + this.width;
		code = 31 * code + this.height;
		return code;
	}
	
	public static BitmapRequest fromImageServer(String id, int width, int height) {
		return new BitmapRequest(Origin.HOOKT_IMAGE_SERVER, id, width, height);
	}
	
	public static BitmapRequest fromContactBook(String id, int width, int height) {
		return new BitmapRequest(Origin.ANDROID_CONTACT_BOOK, id, width, height);
	}
	
	public static BitmapRequest fromContentUri(Uri uri, int width, int height) {
		// The Uri's string form becomes the id, so requests for equal Uri strings and sizes are
		// equal, and a null uri throws NullPointerException.
		return new BitmapRequest(Origin.CONTENT_URI, uri.toString(), width, height);
	}

	private BitmapRequest(Origin o, String id, int width, int height) {
		this.origin = o;
		this.id = id;
		this.width = width;
		this.height = height;
	}
}
