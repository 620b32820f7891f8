package com.jaldelor.hookt.serverapi;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Builder for image server URI from the server API. Builds <tt>suffixed</tt> server
 * image server URIs eg;
 * <tt>YEwNMxVzEeSVbdDSYMWFNg-128x128-11.png?style=foo</tt> and does so with a minimum of fuss.
 * <h3>usage</h3>
 * <p>The object is used in most cases in its final form to create a URI using an identifier (pid)
 * with the default style and suffix.</p>
 * <pre>Uri uri = ImageServerUriBuilder.jpg(id);</pre>
 */
public final class ImageServerUriBuilder {
    public static final String SUFFIX_GIF = ".gif";
    public static final String SUFFIX_JPEG = ".jpg";
    public static final String SUFFIX_PNG = ".png";
    /**
     * A null style adds no style query parameter to the URI.
     */
    public static final String STYLE_NONE = null;
    public static final String STYLE_MEACTION = "meaction";

    private static final char SEPARATOR = '-';
    private static final char SIZE_SEPARATOR = 'x';
    /**
     * suffix() rejects anything outside this set. For example, ".jpeg" and ".webp" throw.
     */
    private static final Set<String> ALLOWABLE_SUFFIXES;
    static {
    	Set<String> suffixes = new HashSet<String>();
    	suffixes.add(SUFFIX_JPEG);
    	suffixes.add(SUFFIX_PNG);
    	suffixes.add(SUFFIX_GIF);

    	ALLOWABLE_SUFFIXES = Collections.unmodifiableSet(suffixes);
    }

    /**
     * The size is read in pixels from R.dimen.reaction_size.
     */
    public static Uri meaction(final Context context, final String pid) {
        return ImageServerUriBuilder.with(pid)
                .meaction(context, R.dimen.reaction_size)
                .create();
    }

    public static Uri meaction(final int size, final String pid) {
        return ImageServerUriBuilder.with(pid)
                .meaction(size)
                .create();
    }

    public static Uri jpg(final String pid) {
        return with(pid)
                .suffix(SUFFIX_JPEG)
                .create();
    }

    public static Uri png(final String pid) {
        return with(pid)
                .suffix(SUFFIX_PNG)
                .create();
    }

    private int width;
    private int height;
    private boolean magnify;
    private boolean crop;
    private String style;
    private String suffix;

    private final String pid;

    /**
     * Defaults: 1280x1280, no magnify, no crop, no style, .jpg.
     */
    private ImageServerUriBuilder(String pid) {
        this.pid = pid;
        width = 1280;
        height = 1280;
        magnify = false;
        crop = false;
        style = STYLE_NONE;
        suffix = SUFFIX_JPEG;
    }

    public static ImageServerUriBuilder with(final String pid) {
        return new ImageServerUriBuilder(pid);
    }

    /**
     * Set desired width and height to square
     * @param sizePixels
     * @return this
     */
    public ImageServerUriBuilder square(int sizePixels) {
        this.width = sizePixels;
        this.height = sizePixels;
        return this;
    }

    /**
     * Set the desired width and height
     * @param width
     * @param height
     * @return this
     */
    public ImageServerUriBuilder size(int width, int height) {
        // Sizes are not validated, so zero or negative values are written into the path as they
        // are.
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Set desired width and height explicitly by resource ID
     * @param context Context with resources
     * @param widthResourceId
     * @param heightResourceId
     * @return this
     */
    public ImageServerUriBuilder size(final Context context, final int widthResourceId, final int heightResourceId) {
        final Resources resources = context.getResources();
        // getDimensionPixelSize converts the dimension to whole pixels.
        width = resources.getDimensionPixelSize(widthResourceId);
        height = resources.getDimensionPixelSize(heightResourceId);
        return this;
    }

    /**
     * Set desired width and height to square explicitly by resource ID
     * @param context Context with resources
     * @param sizeResourceId
     * @return this
     */
    public ImageServerUriBuilder square(final Context context, final int sizeResourceId) {
        final Resources resources = context.getResources();
        width = resources.getDimensionPixelSize(sizeResourceId);
        height = width;
        return this;
    }

    /**
     * Enable magnification for small images to the pixel size. (Default is no magnification)
     * @return this
     */
    public ImageServerUriBuilder magnify() {
        magnify = true;
        return this;
    }

    /**
     * Enable cropping, square only. (Default is no crop).
     * @return this
     */
    public ImageServerUriBuilder crop() {
        crop = true;
        return this;
    }

    /**
     * Apply the <tt>meaction</tt> style to this image, size by integer.
     * Also applies magnify, crop and the <tt>.png</tt> suffix.
     * @param sizePixels size of the image
     * @return this
     */
    public ImageServerUriBuilder meaction(final int sizePixels) {
        return this.style(STYLE_MEACTION)
                .suffix(SUFFIX_PNG)
                .square(sizePixels)
                .magnify()
                .crop();
    }

    /**
     * Apply the <tt>meaction</tt> style to this image, size by resource ID.
     * Also applies magnify, crop and the <tt>.png</tt> suffix.
     * @param toMeasure a context from which to load resources
     * @param sizeResourceId
     * @return this
     */
    public ImageServerUriBuilder meaction(final Context toMeasure, final int sizeResourceId) {
        return this.style(STYLE_MEACTION)
                .suffix(SUFFIX_PNG)
                .square(toMeasure, sizeResourceId)
                .magnify()
                .crop();
    }

    /**
     * Set the image suffix. The default is <tt>.jpg</tt>
     * @param suffix
     * @return this
     */
    public ImageServerUriBuilder suffix(final String suffix) {
    	if (TextUtils.isEmpty(suffix)) {
    		throw new IllegalArgumentException("suffix null or empty");
    	}

        // The English locale keeps lowercasing independent of the device locale. "PNG" becomes
        // ".png" and "gif" becomes ".gif".
        final String corrected = suffix.toLowerCase(Locale.ENGLISH);

        final String withPeriod;
        if (corrected.startsWith(".") == false) {
        	withPeriod = "." + corrected;
        } else {
        	withPeriod = corrected;
        }

    	if (isAllowableSuffix(withPeriod) == false) {
    		throw new IllegalArgumentException("Unsupported suffix " + withPeriod);
    	}
        this.suffix = withPeriod;
        return this;
    }

    public ImageServerUriBuilder style(final String style) {
        this.style = style;
        return this;
    }

    public Uri create() {
        if (TextUtils.isEmpty(pid)) {
        	// An empty id also throws NullPointerException here, not IllegalArgumentException.
        	throw new NullPointerException("missing photo id");
        }

        // Layout is pid-WxH-MC plus suffix, where M and C are 0 or 1. Id "abc" with meaction(128)
        // gives "abc-128x128-11.png". Defaults give "abc-1280x1280-00.jpg".
        final StringBuilder path = new StringBuilder(pid)
                .append(SEPARATOR)
                .append(width)
                .append(SIZE_SEPARATOR)
                .append(height)
                .append(SEPARATOR)
                .append(magnify ? 1 : 0)
                .append(crop ? 1 : 0)
                .append(suffix);

        // The path is appended already encoded, so the id is not escaped and must be URL-safe.
        final Uri.Builder builder =
                Config.API_SERVER.ImageUri.buildUpon()
                .appendEncodedPath(path.toString());

        // A null or empty style adds nothing. meaction adds "?style=meaction".
        if (!TextUtils.isEmpty(style)) {
            builder.appendQueryParameter("style", style);
        }

        return builder.build();
    }

    private boolean isAllowableSuffix(String suffix) {
    	return ALLOWABLE_SUFFIXES.contains(suffix);
    }
}
