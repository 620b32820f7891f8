package com.jaldelor.hookt.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;
import java.net.URI;

/**
 * Bitmap helpers of the older generation: decoding photo files (given as "file:" URIs) scaled to
 * fit a box, center cropping, rounded corners and dip conversion. Sizes passed together with a
 * Context are in dips, the others in pixels. Decoding failures, including running out of
 * memory, give null.
 */
public class airGImage {

	private airGImage() {}

	public static float dipToPx(final Context context, final float dips) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
	}

	/** Configuration.ORIENTATION_* of the context's current configuration. */
	public static int getDisplayOrientation(final Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static void recycleBitmap(final Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/**
	 * The factor that makes width x height fit into maxWidth x maxHeight, keeping the aspect
	 * ratio; at most 1 unless allowUpscale. -1 when a size is not positive.
	 */
	public static float getScalingFactor(final float width, final float height, final int maxWidth,
			final int maxHeight, final boolean allowUpscale) {
		if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0)
			return -1f;
		final float factor = Math.min(maxWidth / width, maxHeight / height);
		return (!allowUpscale && factor > 1f) ? 1f : factor;
	}

	/** The photo file decoded to fit maxWidth x maxHeight pixels, never enlarged. */
	public static Bitmap safeDecodePhoto(final URI uri, final int maxWidth, final int maxHeight) {
		return decodeFitting(uri, maxWidth, maxHeight, false);
	}

	/** The photo file decoded to fit maxWidth x maxHeight pixels; enlarged only if allowUpscale. */
	public static Bitmap getPhoto(final URI uri, final int maxWidth, final int maxHeight, final boolean allowUpscale) {
		return decodeFitting(uri, maxWidth, maxHeight, allowUpscale);
	}

	/** As getPhoto(URI, ...), with the box in dips. */
	public static Bitmap getPhoto(final Context context, final URI uri, final int maxWidthDips, final int maxHeightDips,
			final boolean allowUpscale) {
		return decodeFitting(uri, (int) dipToPx(context, maxWidthDips), (int) dipToPx(context, maxHeightDips),
				allowUpscale);
	}

	/**
	 * The bitmap scaled to fit maxWidth x maxHeight pixels; enlarged only if allowUpscale. The
	 * bitmap itself comes back when its size already fits.
	 */
	public static Bitmap getPhoto(final Bitmap bitmap, final int maxWidth, final int maxHeight,
			final boolean allowUpscale) {
		if (bitmap == null)
			return null;
		final float factor = getScalingFactor(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight, allowUpscale);
		if (factor <= 0f)
			return null;
		try {
			return scale(bitmap, factor);
		} catch (OutOfMemoryError err) {
			airGLogger.e("Out of memory scaling a bitmap");
			return null;
		}
	}

	/** {width, height} in pixels that getPhoto(context, uri, ...) gives, without decoding; or null. */
	public static int[] getProjectedPhotoSize(final Context context, final URI uri, final int maxWidthDips,
			final int maxHeightDips, final boolean allowUpscale) {
		final BitmapFactory.Options bounds = decodeBounds(uri);
		if (bounds == null)
			return null;
		final float factor = getScalingFactor(bounds.outWidth, bounds.outHeight,
				(int) dipToPx(context, maxWidthDips), (int) dipToPx(context, maxHeightDips), allowUpscale);
		if (factor <= 0f)
			return null;
		return new int[] { scaled(bounds.outWidth, factor), scaled(bounds.outHeight, factor) };
	}

	/** The middle square of the photo file, sizeDips on each side. */
	public static Bitmap getCenterCroppedPhoto(final Context context, final URI uri, final int sizeDips) {
		final int size = (int) dipToPx(context, sizeDips);
		final BitmapFactory.Options bounds = decodeBounds(uri);
		if (bounds == null || size <= 0)
			return null;
		// the factor that makes the shorter side fill the square
		final float factor = Math.max(size / (float) bounds.outWidth, size / (float) bounds.outHeight);
		try {
			final Bitmap decoded = decode(uri, factor);
			if (decoded == null)
				return null;
			final Bitmap scaled = scale(decoded, Math.max(size / (float) decoded.getWidth(),
					size / (float) decoded.getHeight()));
			if (scaled != decoded)
				decoded.recycle();
			final int x = Math.max(0, (scaled.getWidth() - size) / 2);
			final int y = Math.max(0, (scaled.getHeight() - size) / 2);
			final Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(size, scaled.getWidth()),
					Math.min(size, scaled.getHeight()));
			if (cropped != scaled)
				scaled.recycle();
			return cropped;
		} catch (OutOfMemoryError err) {
			airGLogger.e("Out of memory cropping %s", uri);
			return null;
		}
	}

	/** getCenterCroppedPhoto with its corners rounded as in getRoundedCornerBitmap. */
	public static Bitmap getCenterCroppedRoundedPhoto(final Context context, final URI uri, final int sizeDips,
			final float radiusDips, final int framePadding) {
		final Bitmap cropped = getCenterCroppedPhoto(context, uri, sizeDips);
		if (cropped == null)
			return null;
		final Bitmap rounded = getRoundedCornerBitmap(context.getResources(), cropped, radiusDips, framePadding);
		if (rounded != cropped)
			cropped.recycle();
		return rounded;
	}

	/**
	 * A new bitmap holding the given one with corners rounded by radiusDips, inside a transparent
	 * border of framePadding pixels on each side.
	 */
	public static Bitmap getRoundedCornerBitmap(final Resources res, final Bitmap bitmap, final float radiusDips,
			final int framePadding) {
		if (bitmap == null)
			return null;
		final int padding = Math.max(0, framePadding);
		final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDips, res.getDisplayMetrics());
		try {
			final Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + 2 * padding,
					bitmap.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			final Rect photo = new Rect(padding, padding, padding + bitmap.getWidth(), padding + bitmap.getHeight());
			canvas.drawRoundRect(new RectF(photo), radius, radius, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, null, photo, paint);
			return output;
		} catch (OutOfMemoryError err) {
			airGLogger.e("Out of memory rounding a bitmap");
			return null;
		}
	}

	/** A mutable bitmap of the drawable resource (drawn at its intrinsic size if it is not a bitmap). */
	public static Bitmap createMutableBitmap(final Context context, final int resId) {
		final Resources res = context.getResources();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		final Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if (bitmap != null)
			return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);

		final Drawable drawable = res.getDrawable(resId);
		final Bitmap drawn = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
		drawable.draw(new Canvas(drawn));
		return drawn;
	}

	/** Width over height of the drawable resource; 1 when it has no size. */
	public static float decodeBitmapWidthHeightRatio(final Resources res, final int resId) {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, bounds);
		float width = bounds.outWidth;
		float height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			final Drawable drawable = res.getDrawable(resId);
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
		}
		return (width > 0 && height > 0) ? width / height : 1f;
	}

	// ---- helpers

	private static Bitmap decodeFitting(final URI uri, final int maxWidth, final int maxHeight,
			final boolean allowUpscale) {
		final BitmapFactory.Options bounds = decodeBounds(uri);
		if (bounds == null)
			return null;
		final float factor = getScalingFactor(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight, allowUpscale);
		if (factor <= 0f)
			return null;
		try {
			final Bitmap decoded = decode(uri, factor);
			if (decoded == null)
				return null;
			final int width = scaled(bounds.outWidth, factor);
			final int height = scaled(bounds.outHeight, factor);
			if (decoded.getWidth() == width && decoded.getHeight() == height)
				return decoded;
			final Bitmap result = Bitmap.createScaledBitmap(decoded, width, height, true);
			if (result != decoded)
				decoded.recycle();
			return result;
		} catch (OutOfMemoryError err) {
			airGLogger.e("Out of memory decoding %s", uri);
			return null;
		}
	}

	/** The file's image size, or null when it is no image file. */
	private static BitmapFactory.Options decodeBounds(final URI uri) {
		final File file = toFile(uri);
		if (file == null || !file.isFile())
			return null;
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		return (bounds.outWidth > 0 && bounds.outHeight > 0) ? bounds : null;
	}

	/** Decodes the file subsampled by the largest power of two that keeps it at least factor of its size. */
	private static Bitmap decode(final URI uri, final float factor) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		int sample = 1;
		while (factor * sample * 2 <= 1f)
			sample *= 2;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(toFile(uri).getPath(), options);
	}

	private static Bitmap scale(final Bitmap bitmap, final float factor) {
		final int width = scaled(bitmap.getWidth(), factor);
		final int height = scaled(bitmap.getHeight(), factor);
		if (width == bitmap.getWidth() && height == bitmap.getHeight())
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static int scaled(final int size, final float factor) {
		return Math.max(1, Math.round(size * factor));
	}

	private static File toFile(final URI uri) {
		return (uri == null) ? null : airGFile.getFileFromPath(uri.toString());
	}
}
