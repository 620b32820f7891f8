package com.jaldelor.hookt.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.activity.util.AsyncTaskResult;
import com.jaldelor.hookt.graphics.BitmapRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Resizes a bitmap into a temporary JPEG file
 */
public abstract class AsyncResizeBitmap extends AsyncTaskResult<Activity, BitmapRequest> {
	private final ContentResolver contentResolver;
	private final Uri uri, uriDst;
	private final int maxWidth, maxHeight;
	
	/**
	 * Defaults to a 1280x1280 bound.
	 */
	protected AsyncResizeBitmap(Activity activity, Uri photo) {
		this(activity,photo,1280,1280);
	}
	
	protected AsyncResizeBitmap(Activity activity, Uri photo, int maxWidth, int maxHeight) {
		super(activity);
		// The destination file is created here in the constructor. It is null if no cache folder
		// or file could be made.
		this.uriDst = getTempFileUri(activity, ".jpg");
		this.contentResolver = activity.getContentResolver();
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.uri = photo;
	}

	@Override
	protected final BitmapRequest inBackground() throws Exception {
		Bitmap bmp = null;
		
		try {
			//create the bitmap for the attached image. It will also scale
			// it if necessary, but not below the dimensions target. In Picasso's terms
			// downscale with dimension resize preserving the aspect ratio.  
			bmp = loadBitmap(this.uri, Math.min(maxWidth, maxHeight));
			
			writeBitmapToFile(contentResolver, bmp, this.uriDst);
			
		} catch (Exception x) {
			x.printStackTrace();
			if (this.uriDst != null) {
				throw x;
			}
		} finally {
			// Recycled in finally so the bitmap memory is released whether or not the write
			// succeeded.
			if (bmp != null) {
				bmp.recycle();
			}
		}
				
		return (this.uriDst == null) ? BitmapRequest.NULL : 
			BitmapRequest.fromContentUri(this.uriDst, maxWidth, maxHeight);
	}

	/**
	 * Loads bitmap from a given uri
	 * 
	 * @param uri
	 * @param maxWidth
	 * @return bitmap
	 * @throws IOException
	 */
	public static Bitmap loadBitmap(final Uri uri, int maxWidth) throws IOException {
		// onlyScaleDown keeps images that are smaller than the box at their own size. centerInside
		// keeps the aspect ratio, so neither side exceeds maxWidth.
		return PicassoUtil.drawable().load(uri).resize(maxWidth, maxWidth).onlyScaleDown().centerInside().get();
	}
	
	/**
	 * Writes bitmap to a given {@link Uri}
	 * 
	 * @param cr
	 * @param bmp
	 * @param uri
	 * @throws IOException
	 */
	public static void writeBitmapToFile(final ContentResolver cr, final Bitmap bmp, Uri uri) throws IOException {
		//Compress the bitmap as JPEG into the target location
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(cr.openOutputStream(uri));
			// JPEG at quality 70. compress signals failure by returning false, and this is turned
			// into an exception.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 70, os)) {
				throw new RuntimeException("Unable to compress bitmap");
			}
			
			os.flush();
		} catch (IOException e) {
			// I/O errors are logged and passed on, as is the RuntimeException from a failed
			// compress.
			e.printStackTrace();
			throw e;
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * Writes bitmap to a given {@link File}
	 * 
	 * @param bmp
	 * @param file
	 * @throws IOException
	 */
	public static void writeBitmapToFile(final Bitmap bmp, final File file) throws IOException {
		final OutputStream os;
		
		//Compress the bitmap as JPEG into the target file
		os = new FileOutputStream(file);
		try {
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 70, os)) {
				throw new RuntimeException("Unable to compress bitmap");
			}
			os.flush();
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * Uri to a temp file in the cache folder
	 */
	private Uri getTempFileUri(Context ctx, String ext) {
		// Returns null when no cache folder is available or the file cannot be created.
		final File cacheDir = getCacheFolder(ctx);
		if (cacheDir == null) { return null; }
		
		File file = null;
		
		try {
			file = Config.getNewFile(cacheDir, "tmp", ext);
        } catch (IOException e) {
	        e.printStackTrace();
        } 
		
		return (file != null) ? Uri.fromFile(file) : null;
	}
	
    private static File getCacheFolder(Context ctx) {
    	final File ret;
    	
        // prefer the external cache dir, otherwise fall back to the app's folder on external storage
        ret = ctx.getExternalCacheDir();

        if (null != ret) return ret;

        // Locale.ENGLISH keeps the formatted path independent of the device locale.
        final String cachePath = String.format(Locale.ENGLISH, "Android/data/%s/cache", ctx.getPackageName());
        final File cacheDir = new File(Environment.getExternalStorageDirectory(), cachePath);
        
        try {
        	// If the fallback folder cannot be ensured, null means there is no cache folder.
        	Device.ensureFileExists(cacheDir);
        } catch (IOException e) {
        	e.printStackTrace();
        	return null;
        }
        
        return cacheDir;        
    }
}
