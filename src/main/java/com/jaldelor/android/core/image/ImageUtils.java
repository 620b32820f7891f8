package com.jaldelor.android.core.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Static helpers for decoding, sizing, rotating and registering images. Methods ending in
 * AndRecycle recycle their input whenever they return a different bitmap, so callers must not
 * touch the argument afterwards.
 */
public final class ImageUtils {

	private static final String LOGTAG = "ImageUtils";
	
	
	/**
	 * Attempts to resolve the real file name from the passed
	 * uri, either by querying the content provider for 'content' uris
	 * or by stripping the scheme from 'file' uris.
	 * 
	 * @param cr the content resolver to query
	 * @param uri the uri to resolve
	 * @return the real path or null
	 */
	public static String getRealPath(final ContentResolver cr, final Uri uri) {
		Log.e(LOGTAG, "Get realpath for %s", uri);
		
		// simple asserts
		if (cr == null) throw new NullPointerException("content resolver");
		if (uri == null) throw new NullPointerException("uri");
		
		final String scheme = uri.getScheme();
		
		if ("file".equalsIgnoreCase(scheme)) {
    		// we can just take the decoded path
    		return uri.getPath();
    	}
		
		if ("content".equalsIgnoreCase(scheme)) {
			// query for column
			final Cursor c = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			try {
				// An empty result set yields null.
				if (c != null && c.moveToFirst()){
					return c.getString(0); // it's the first column.
				}
			} finally {	if (c != null) c.close(); }
    		
			return null;
		}
		
		Log.e(LOGTAG, "Uri '%s' either does not represent a real path or I don't know how to extract it", uri);
		
		return null;
	}
	
	public static Bitmap decodePhoto(final ContentResolver cr, final Uri uri, final boolean rotate) {
		return decodePhoto(getRealPath(cr, uri), 0, 0, false, rotate, false);
	}
	
	public static Bitmap decodePhoto(final File file, final boolean rotate) {
		if (file == null) throw new NullPointerException("file");
		return decodePhoto(file, 0, 0, false, rotate, false);
	}
	
	public static Bitmap decodePhoto(final String path, final boolean rotate) {
		if (path == null) throw new NullPointerException("filePath");
		return decodePhoto(path, 0, 0, false, rotate, false);
	}
	
	public static Bitmap decodePhoto(
			final ContentResolver cr, 
			final Uri 			  uri, 
			final int  	          dstWidth,
			final int		      dstHeight,
			final boolean 		  centerCrop,
			final boolean 		  rotate,
			final boolean 		  square) {
		// An unresolvable uri makes getRealPath return null, and the path overload then throws
		// NullPointerException.
		return decodePhoto(getRealPath(cr, uri), dstWidth, dstHeight, centerCrop, rotate, square);
	}
	
	public static Bitmap decodePhoto(
			final File    file, 
			final int  	  dstWidth,
			final int	  dstHeight,
			final boolean centerCrop,
			final boolean rotate,
			final boolean square) {
		if (file == null) throw new NullPointerException("file");
		return decodePhoto(file.getAbsolutePath(), dstWidth, dstHeight, centerCrop, rotate, square);
	}
	
	/**
	 * Decode a photo with the given parameters.
	 * 
	 * 
	 * Final bitmap is <b>not</b> guaranteed to match the dest width/height.
	 * It will scale proportional and set the result:
	 * <b>
	 * bitmap dimensions == min(dstWidth, bitmap.getWidth()) x min(dstHeight, bitmap.getHeight()). 
	 * </b>
	 * and if 'square' is set -- the bitmap will be crop square.<br>
	 * 
	 * <br>
	 * It -does- guarantee however that bitmap.getWidth() &lt;= dstWidth, and bitmap.getHeight() &lt;= dstHeight
	 * and if square is set, bitmap.getHeight() == bitmap.getWidth()
	 * </br>
	 */
	public static Bitmap decodePhoto(
			final String  filePath, 
			final int  	  dstWidth,
			final int	  dstHeight,
			final boolean centerCrop,
			final boolean rotate,
			final boolean square) {
		// Empty paths are rejected as well as null, both with NullPointerException.
		if (TextUtils.isEmpty(filePath)) throw new NullPointerException("filePath");
		
		Log.d(LOGTAG, String.format("decodePhoto: Decoding bitmap [Center crop: %s  Rotate: %s  Square: %s]", centerCrop, rotate, square));
		
		if (dstHeight > 0)
			Log.d(LOGTAG, "Max height: " + dstHeight);
		
		if (dstWidth > 0)
			Log.d(LOGTAG, "Max width: " + dstWidth);
		
		// Zero is allowed and means the limit is ignored. Only negative values are refused.
		if (dstWidth  < 0 || dstHeight < 0)
			throw new IllegalArgumentException("Invalid deimensions");
		
		//
		// setup decoder options
		//
		final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inSampleSize = 1;
		
		// set the decode hint
		float scaleFactor = 1;
		// Only runs when both limits are positive, and reads just the header to get
		// outWidth/outHeight without allocating pixels. If either limit is 0, the image decodes at
		// full size and no size limit applies.
		if (dstWidth > 0 && dstHeight > 0) {
			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, bfOptions);
			
			Log.d(LOGTAG, "bfOptions: %dx%d", bfOptions.outWidth, bfOptions.outHeight);
			
			if (bfOptions.outHeight > 0 && bfOptions.outWidth > 0) {
				scaleFactor = calculateScaleFactor(bfOptions.outWidth, bfOptions.outHeight, dstWidth, dstHeight, centerCrop, square);
				Log.d(LOGTAG, "decodePhoto: Scale factor: %f", scaleFactor);
				bfOptions.inSampleSize = calculateSampleSize(scaleFactor, centerCrop);
				Log.d(LOGTAG, "decodePhoto: inSampleSize: %d", bfOptions.inSampleSize);
			}
		}
		
		// Must be reset before the real decode. Otherwise the second call fills only
		// outWidth/outHeight and returns no bitmap.
		bfOptions.inJustDecodeBounds = false;
		
		Log.d(LOGTAG, "bfOptions: %dx%d", bfOptions.outWidth, bfOptions.outHeight);
		
		// Both dimensions are capped at the target in original-pixel terms, not in the sampled
		// size. When either target is 0, no bounds pass runs, so both values come out 0. Later
		// crops then treat 0 as "leave unchanged".
		final int scaledHeight = Math.min(Math.round(bfOptions.outHeight * scaleFactor), dstHeight);
		final int scaledWidth  = Math.min(Math.round(bfOptions.outWidth * scaleFactor), dstWidth);
		
		Log.d(LOGTAG, "Scale: %f\tscaledHeight: %d\tscaledWidth: %d", scaleFactor, scaledHeight, scaledWidth);
		
		Bitmap bitmap = null;
		try {
			// attempt to decode the bitmap
			bitmap = BitmapFactory.decodeFile(filePath, bfOptions);
			
			if (bitmap == null) {
				Log.e(LOGTAG, "Failed to load %s", filePath);
				return null;
			}
			
			//
			// Step one, correct the rotation if desired
			//
			// Rotation runs first, so the later crops and fits act on the upright image. An angle
			// of 0 skips the copy.
			if (rotate) {
				final int orientation = getRotationAngle(getExifData(filePath));
				
				if (orientation != 0) {
					bitmap = rotateAndRecycle(bitmap, orientation);
				}
					
			}
			
			// the semantics assumed here is that dstWidth/dstHeight refer to the final returned bitmap
			// so if 'square' is passed in, the expectation is that the args passed also represent
			// dimensions as a square
			
			// now move to step two, if the bitmap is not already small enough (because I'm not going to
			// incur another rotation hit)
			if (centerCrop) {
				bitmap = cropCenterAndRecycle(bitmap, scaledWidth, scaledHeight);
			}
			else {
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();
				
				if (dstWidth > 0 && dstHeight > 0) {
					if (w > dstWidth || h > dstHeight) {
						// let's do the fit in case of decoder rounding errors
						final float factor = calculateScaleFactor(w, h, dstWidth, dstHeight, false, square);
						
						bitmap = scaleAndRecycle(bitmap, factor, factor);
					}
				}
			}
		
			// if after all those bitmaps we want a square, make it square
			if (square) {
				// again, *roughly* maintain sizes equal to inputs; squares can get bloated quickly
				final int l = Math.min(Math.min(scaledWidth, scaledHeight), Math.min(bfOptions.outWidth, bfOptions.outHeight));

				bitmap = cropCenterAndRecycle(bitmap, l, l);
			}
			else {
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();

				if (dstWidth > 0 && dstHeight > 0) {
					if (w > dstWidth || h > dstHeight) {
						// let's do the fit in case of decoder rounding errors
						final float factor = calculateScaleFactor(w, h, dstWidth, dstHeight, false, square);

						bitmap = scaleAndRecycle(bitmap, factor, factor);
					}
				}
			}
			
			if (bitmap != null)
				Log.d(LOGTAG, "Got bitmap %dw x %dh", bitmap.getWidth(), bitmap.getHeight());
			
			return bitmap;
		}
		catch (final OutOfMemoryError e) {
			Log.e(LOGTAG, "Not enough memory to load %s", filePath);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			
			return null;
		}
	}
	
	/**
	 * Decode a photo with the given parameters.
	 * 
	 * 
	 * Final bitmap is <b>not</b> guaranteed to match the dest width/height.
	 * It will scale proportional and set the result:
	 * <b>
	 * bitmap dimensions == min(dstWidth, bitmap.getWidth()) x min(dstHeight, bitmap.getHeight()). 
	 * </b>
	 * and if 'square' is set -- the bitmap will be crop square.<br>
	 * 
	 * <br>
	 * It does <b>not</b>, however, guarantee however that bitmap.getWidth() &lt;= dstWidth, and bitmap.getHeight() &lt;= dstHeight
	 * but if square is set, bitmap.getHeight() == bitmap.getWidth()
	 * </br>
	 */
	@SuppressWarnings("unused")
	public static Bitmap decodePhoto(
			final InputStream stream, 
			final int  	  dstWidth,
			final int	  dstHeight,
			final boolean centerCrop,
			final boolean rotate,
			final boolean square) {
		
		Log.d(LOGTAG, "decodePhoto: Decoding bitmap [Center crop: %s  Rotate: %s  Square: %s]", centerCrop, rotate, square);
		
		if (dstHeight > 0)
			Log.d(LOGTAG, "Max height: %d", dstHeight);
		
		if (dstWidth > 0)
			Log.d(LOGTAG, "Max width: %d", dstWidth);
		
		if (dstWidth  < 0 || dstHeight < 0)
			throw new IllegalArgumentException("Invalid deimensions");
		
		//
		// setup decoder options
		//
		final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inSampleSize = 1;
		
		// set the decode hint
		float scaleFactor = 1;
		byte[] data = null;
		if (dstWidth > 0 && dstHeight > 0) {
			bfOptions.inJustDecodeBounds = true;
			// When both limits are positive, the stream is read once into memory from its current
			// position and then decoded twice: header first, then pixels.
			try {
				data = readFully(stream);
			} catch (final IOException e) {
				Log.e(LOGTAG, "Failed to read stream");
				return null;
			}
			BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions);
			
			Log.d(LOGTAG, "bfOptions: %dx%d", bfOptions.outWidth, bfOptions.outHeight);
			
			if (bfOptions.outHeight > 0 && bfOptions.outWidth > 0) {
				scaleFactor = calculateScaleFactor(bfOptions.outWidth, bfOptions.outHeight, dstWidth, dstHeight, centerCrop, square);
				Log.d(LOGTAG, "decodePhoto: Scale factor: %f", scaleFactor);
				bfOptions.inSampleSize = calculateSampleSize(scaleFactor, centerCrop);
				Log.d(LOGTAG, "decodePhoto: inSampleSize: %d", bfOptions.inSampleSize);
			}
		}
		
		bfOptions.inJustDecodeBounds = false;
		
		Log.d(LOGTAG, "bfOptions: %dx%d", bfOptions.outWidth, bfOptions.outHeight);
		
		final int scaledHeight = Math.min(Math.round(bfOptions.outHeight * scaleFactor), dstHeight);
		final int scaledWidth  = Math.min(Math.round(bfOptions.outWidth * scaleFactor), dstWidth);
		
		Log.d(LOGTAG, "Scale: %f\tscaledHeight: %d\tscaledWidth: %d", scaleFactor, scaledHeight, scaledWidth);
		
		Bitmap bitmap = null;
		try {
			// attempt to decode the bitmap
			bitmap = data != null
					? BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions)
					: BitmapFactory.decodeStream(stream, null, bfOptions);
		
			if(bitmap == null){
				return null;
			}
			// the semantics assumed here is that dstWidth/dstHeight refer to the final returned bitmap
			// so if 'square' is passed in, the expectation is that the args passed also represent
			// dimensions as a square
			
			// now move to step two, if the bitmap is not already small enough
			if (centerCrop) {
				bitmap = cropCenterAndRecycle(bitmap, scaledWidth, scaledHeight);
			}
			else {
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();
				
				if (dstWidth > 0 && dstHeight > 0 && (w > dstWidth || h > dstHeight)) {
					// let's do the fit in case of decoder rounding errors
					final float factor = calculateScaleFactor(w, h, dstWidth, dstHeight, false, square);
					
					bitmap = scaleAndRecycle(bitmap, factor, factor);
				}
			}
			
			// if after all those bitmaps we want a square, make it square
			if (square) {
				// again, *roughly* maintain sizes equal to inputs; squares can get bloated quickly
				final int l = Math.min(Math.min(scaledWidth, scaledHeight), Math.min(bfOptions.outWidth, bfOptions.outHeight));

				bitmap = cropCenterAndRecycle(bitmap, l, l);
			}
			else {
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();

				if (dstWidth > 0 && dstHeight > 0 && (w > dstWidth || h > dstHeight)) {
					// let's do the fit in case of decoder rounding errors
					final float factor = calculateScaleFactor(w, h, dstWidth, dstHeight, false, square);
					
					bitmap = scaleAndRecycle(bitmap, factor, factor);
				}
			}
			
			if (bitmap != null)
				Log.d(LOGTAG, "Got bitmap %dw x %dh", bitmap.getWidth(), bitmap.getHeight());
		}
		catch (final OutOfMemoryError e) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			return null;
		}
		
		return bitmap;
	}
	
	private static byte[] readFully(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
	
	private static Bitmap scaleAndRecycle(final Bitmap bmp, final float x, final float y) {
		final Bitmap scaledBitmap = scaleBitmap(bmp, x, y);
		// createBitmap with a matrix can hand back the source itself, for example for an identity
		// transform. Recycling it then would destroy the result.
		if (bmp != scaledBitmap)
			bmp.recycle(); // whack the old if need be
		
		return scaledBitmap;
	}
	
	public static Bitmap rotateAndRecycle(final Bitmap bmp, final int orientation)
	{
		Bitmap rotatedBitmap = rotateBitmap(bmp, orientation);
		if (bmp != rotatedBitmap)
			bmp.recycle(); // whack the old if need be
		
		return rotatedBitmap;
	}
	
	/**
	 * A width or height of 0 returns the bitmap untouched. Only sides larger than the target are
	 * cropped. 400x300 to 200x200 uses offset (100,50) and gives 200x200, but 150x300 gives
	 * 150x200, which is not square.
	 */
	public static Bitmap cropCenterAndRecycle(Bitmap bmp, int newWidth, int newHeight)
	{
		if (newWidth == 0 || newHeight == 0)
			return bmp;
		
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		
		int offsetX = 0;
		if (w > newWidth) {
			offsetX = (w - newWidth) / 2;
		}
		int offsetY = 0;
		if (h > newHeight) {
			offsetY = (h - newHeight) / 2;
		}
		
		Log.d(LOGTAG, "Center crop from %dx%d to %dx%d", w, h, newWidth, newHeight);
		Log.d(LOGTAG, "Offset: (%d, %d)", offsetX, offsetY);
		
		// any crop necessary?
		if (offsetX != 0 || offsetY != 0) {
			final Bitmap ret = Bitmap.createBitmap(bmp, offsetX, offsetY, Math.min(w, newWidth), Math.min(h, newHeight));
			if (bmp != ret)
				bmp.recycle();
			
			return ret;
		}
		
		return bmp;
	}
	
	/**
	 * postRotate appends to whatever transform m already holds. A null m starts from identity.
	 */
	public static Matrix rotate(int orientation, Matrix m) {
		if (m == null) 
			m = new Matrix();
		
		m.postRotate(orientation);
		return m;
	}
	
	/**
	 * postScale is applied after any transform already in m. A null m starts from identity.
	 */
	public static Matrix scale(float xScale, float yScale, Matrix m) {
		if (m == null)
			m = new Matrix();
		
		m.postScale(xScale, yScale);
		
		return m;
	}
	
	
	public static Bitmap rotateBitmap(Bitmap src, int orientation)
	{
		final Matrix m = rotate(orientation, null);
		
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), 
			m, true);
	}
	
	public static Bitmap scaleBitmap(Bitmap src, float xScale, float yScale)
	{
		final Matrix m = scale(xScale, yScale, null);
		
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), 
			m, true);
	}
	
	/**
	 * Scales a bitmap to the desired width and height.
	 * @param useExactDimensions use <b>exactly</b> the given width and height, clipping any overflow as needed.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, boolean useExactDimensions) {                 
		
		final int width  = bitmap.getWidth();
		final int height = bitmap.getHeight();
		
		//
		// Use calcScaleFactor to define factor
		//
		float scaleFactor = 1.0f;
		// With useExactDimensions the cover factor is used, so the scaled image is at least the
		// target size and the overflow is cropped evenly. 400x200 to 100x100 scales to 200x100,
		// takes offset 50, and gives 100x100.
		scaleFactor = calculateScaleFactor(width, height, newWidth, newHeight, useExactDimensions, false);
		
	    
	    final int scaledHeight = (int)(height * scaleFactor);
	    final int scaledWidth  = (int)(width * scaleFactor);
	    
	    if (!useExactDimensions) {
	    	// Without exact dimensions the fit factor keeps the whole image inside the target. One
	    	// side may come out smaller.
	    	return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
	    }
	    // useExactDimensions is true
	    
	    // scale bitmap to the actual dimensions specified (and clip overflow if needed)
	    final int xDif = scaledWidth - newWidth; 
	    final int widthOffset = xDif <= 0 ? 0 : xDif / 2;
	    
	    final int yDif = scaledHeight - newHeight; 
	    final int heightOffset = yDif <= 0 ? 0 : yDif / 2;

        final Bitmap b = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
	    return Bitmap.createBitmap(b, widthOffset, heightOffset, newWidth, newHeight
	      );
	}
	
	/**
	 * Returns the rotation angle if any should the photo be shown in it's natural orientation.
	 * @return 0, 90, 180 or 270
	 */
	public static int getRotationAngle(final ExifInterface exifData) {
		if (exifData == null)
			return 0;
		
		final String orientation = exifData.getAttribute(ExifInterface.TAG_ORIENTATION);
		if (TextUtils.isEmpty(orientation))
			return 0;
		
		int orientationParsed = 0;
		try {
			orientationParsed = Integer.parseInt(orientation);
		}
		catch (final NumberFormatException ignored) { return 0; }
		
		// exif is rotation relative to the phones angle
		switch(orientationParsed) {
		case ExifInterface.ORIENTATION_NORMAL:
			return 0;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		}
		
		return 0;
	}
	
	/**
	 * Base method for calculating scale factor. Concrete prescribed dimensions are
	 * only suggestions, final dimensions depend on this factor, result is:
	 * SCALED = BASE * FACTOR
	 * @param srcWidth width of original object
	 * @param srcHeight height of original object
	 * @param prescribedWidth desired scaled width
	 * @param prescribedHeight desired scaled height
	 * @param crop if true, expand to fit one dimension rather than fit
	 * @param square result object should have equal width and height
	 * @return The new factor to scale base dimensions with. <b>ALWAYS</b> returns a non-negative, positive value.
	 */
	public static float calculateScaleFactor(
			final float srcWidth, final float srcHeight, 
			final float prescribedWidth, final float prescribedHeight, 
			final boolean crop,
			final boolean square) {
		
		// Non-positive sizes are rejected up front, so the returned factor is always positive and
		// finite.
		if (srcWidth <= 0 || srcHeight <= 0 || prescribedWidth <= 0 || prescribedHeight <= 0)
			throw new IllegalArgumentException(String.format("Invalid input arguments: w: %f\th: %f\ttw: %f\tth: %f", srcWidth, srcHeight, prescribedWidth, prescribedHeight));

		// if both the source and the prescribed dimensions are square, implies 1:1 aspect match, don't evaluate further
	    if(srcWidth == srcHeight && prescribedWidth == prescribedHeight)
	    	return prescribedWidth / srcWidth;

		final float widthRatio = prescribedWidth / srcWidth;
		final float heightRatio = prescribedHeight / srcHeight;
		
		float factor = 1.0f;
		// Every combination except fit-without-square uses max, so the scaled image covers the
		// target in both dimensions. For 400x200 into 100x100, max is 0.5 and gives 200x100, while
		// min is 0.25 and gives 100x50.
		if (crop && square) /* a rectangle being expanded + crop result is always square */ {
			factor = Math.max(widthRatio, heightRatio);
			
			Log.d(LOGTAG, "width ratio: %f\theight ratio: %f\tfactor: %f\tcrop: %s", widthRatio, heightRatio, factor, crop);
		}
		else if (crop && !square) /* will retain aspect */ {
			factor = Math.max(widthRatio, heightRatio);
			
			Log.d(LOGTAG, "width ratio: %f\theight ratio: %f\tfactor: %f\tcrop: %s", widthRatio, heightRatio, factor, crop);
		}
		else if (!crop && square) /* scale to fill one side exactly */ {
			factor = Math.max(widthRatio, heightRatio);
			
			Log.d(LOGTAG, "width ratio: %f\theight ratio: %f\tfactor: %f\tcrop: %s", widthRatio, heightRatio, factor, crop);
		}
		else if (!crop && !square) /* scale to fit */ {
			factor = Math.min(widthRatio, heightRatio);
			
			Log.d(LOGTAG, "width ratio: %f\theight ratio: %f\tfactor: %f\tcrop: %s", widthRatio, heightRatio, factor, crop);
		}
		
		// dimensions must change proportionally, what is applied to width should be applied to height
		// which is why I maKe the preemptive choice between scale width vs height and then just take
		// ALL proportional dimensions changes using the same multiplier
		return factor;
	}
	
	/**
	 * Calculate a power-of-2 subsampling factor: 1 when no downscaling is needed,
	 * otherwise the power of two nearest to 1 / scaleFactor.
	 */
	static int calculateSampleSize(final float scaleFactor, final boolean useExactDimensions) {
		if (scaleFactor >= 1)
			return 1;
		
		// scaleFactor is below 1 here, so the divisor is at least 1. With 0.3, 1/0.3 floors to 3,
		// which gives a sample size of 2. With 0.14 it floors to 7, which rounds up to 8, so the
		// decoded bitmap can come out smaller than the target.
		final int divisor = (int)Math.floor(1 / scaleFactor);
		
		//
		// attempt at sane result that doesn't have to be exact
		// honestly, I'm only trying to save on memory, not pretty everything
		return nearestPowerOf2(divisor);
	}
	
	/**
	 * A 0 limit means no limit. Only an image that already matches one side while fitting the
	 * other is left alone. A 100x100 image against 200x200 still reports true.
	 */
	public static boolean scaleNeeded(final Bitmap bitmap, final int dstWidth, final int dstHeight) {
		if (dstWidth == 0 || dstHeight == 0)
			return false;
		
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();

		// no scaling when one side matches exactly and the other already fits
		if (w == dstWidth && h <= dstHeight)
			return false;
		
		if (h == dstHeight && w <= dstWidth)
			return false;
		
		return true;
	}
	
	/**
	 * Rounds x up to a power of two, then takes whichever neighbour is closer, with ties going to
	 * the lower one. For x=6, pow=3, giving 4 and 8, and the tie picks 4. For x=7 it picks 8, and
	 * x=1 gives 1. x=0 yields 0, but calculateSampleSize never passes it.
	 */
	static int nearestPowerOf2(final int x) {
		// So we 'ceiling' the number to the nearest power of two,
		// but then check if we are 'closer' to the lower power of two
		// or the upper power of two
		
		final int pow = x == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(x - 1);
		final double lower = Math.pow(2, pow - 1);
		final double upper = Math.pow(2, pow);
		
		return (int)((x - lower > upper - x) ? upper : lower);
	}
	
	/**
	 * Shortcut method to extract (readonly) EXIF data.
	 */
	public static ExifInterface getExifData(final File f) {
		return ImageUtils.getExifData(f.getAbsolutePath());
	}
	
	/**
	 * Shortcut method to extract (readonly) EXIF data.
	 * @return the EXIF data, or null if the file could not be read
	 */
	public static ExifInterface getExifData(final String path) {
		try {
			final ExifInterface exifData = new ExifInterface(path);
			return exifData;		
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the number of bytes a bitmap consumes.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getByteSize(final Bitmap image) {
        // getByteCount exists only from this API level. Older devices compute the size from config
        // and dimensions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) 
        {
            return image.getByteCount();
        } 
        else
        {
            return getByteSize(image.getConfig(),
                    image.getWidth(),
                    image.getHeight());
        }
    }
	
	/**
	 * Returns the number of bytes a bitmap <b>would</b> consume if the supplied 
	 * dimensions and config were used to decode it.
	 */
	public static int getByteSize(Bitmap.Config cfg, final int width, final int height) {
		final int px = width * height;
		
        // Switching on a null config throws NullPointerException. Any config not listed throws
        // IllegalArgumentException. 100x100 in ARGB_8888 is 40000 bytes.
        switch (cfg)
        {
            case ALPHA_8:
                return px;
            case ARGB_4444:
            case RGB_565:
                return 2 * px;                
            case ARGB_8888:
                return 4 * px;
            default:
            	throw new IllegalArgumentException(String.format("%s is not a recognized value", cfg.name()));
        }
	}
	
    /**
     * Stores an image into the Android Media database as a 
	 * JPEG entry.
	 * @param ctx context used to obtain the content resolver
	 * @param imagePath
	 * @param title
	 * @param description
	 * @param dateTaken in milliseconds; stored as date taken, and in seconds as date added and modified
	 * @param orientation
	 * @param location optional location of the image
	 * @return the uri of the inserted entry
	 */
	public static Uri saveMediaEntry(final Context ctx,
            final String imagePath,
            final String title,
            final String description,
            final long dateTaken,
            final int orientation,
            final Location location) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        final File imageFile = new File(imagePath);
        final File parentFile = imageFile.getParentFile();
        // Images in the same folder share a bucket regardless of path case, because the id is the
        // hash of the lowercased parent path. imagePath must have a parent directory.
        final String parentPath = parentFile.toString().toLowerCase(Locale.ENGLISH);
        final String name = parentFile.getName().toLowerCase(Locale.ENGLISH);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, parentPath.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        // File.length gives 0 when the file does not exist, so the size is recorded as 0.
        values.put(MediaStore.Images.Media.SIZE, imageFile.length());
        if(location != null){
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }
        values.put(MediaStore.Images.Media.DATA, imagePath);

        return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

    }
}
