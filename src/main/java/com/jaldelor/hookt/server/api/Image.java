/*
 * Retrofit interface that fetches a resized image as a stream. Each enum overrides toString, and
 * Retrofit puts that string into the path. The flags therefore become the digits 0 or 1, and the
 * extension brings its own dot.
 */
package com.jaldelor.hookt.server.api;

import java.io.InputStream;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface Image {
	public enum Crop {
		NO {
			@Override public String toString() { return "0"; }
		},
		YES {
			@Override public String toString() { return "1"; }
		}
	}
	public enum Magnify {
		NO {
			@Override public String toString() { return "0"; }
		},
		YES {
			@Override public String toString() { return "1"; }
		}
	}

	public enum Extension {
		JPG {
			@Override public String toString() { return ".jpg"; }
		},
		PNG {
			@Override public String toString() { return ".png"; }
		}
	}

	/**
	 * Example: category "a", id "b", 100 by 50, Magnify.NO, Crop.YES and JPG give
	 * /im/a/b-100x50-01.jpg.
	 */
	@GET("/im/{category}/{id}-{width}x{height}-{magnify}{crop}{extension}")
	public void get(@Path("category") final CharSequence category, @Path("id") final CharSequence id, @Path("width") final int width, @Path("height") final int height, @Path("magnify") final Magnify magnify, @Path("crop") final Crop crop, @Path("extension") final Extension extension, Callback<InputStream> cb);
}
