/*
 * Downloads photos by id, writes them as JPEG files to public picture storage, and has the system
 * media scanner index them, reporting progress and results as notifications. savePhotos(Context,
 * ...) packs the content type and ids into an intent. onHandleIntent then runs on the service's
 * worker thread, picks the Picasso instance for that type and saves each photo. Saved paths and
 * failed ids collect in lists that are cleared for each intent. The worker then blocks on scanned
 * while ScannerClient scans the files one by one, counting completions and waking it, and only
 * then posts the completion notification.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BitmapSaveService extends IntentService {
	public final static int CONTENT_TYPE_STATUS_PHOTO = 1;
	public final static int CONTENT_TYPE_CHAT_PHOTO = 2;
    /**
     * Default for a missing content type extra; onHandleIntent rejects it with an exception.
     */
    private static final int CONTENT_TYPE_INVALID = -1;
	private final static String EXTRA_PHOTO_IDS = "photos";
	private final static String EXTRA_CONTENT_TYPE = "contentType";
	private static final String LOGTAG = "BMPSaver";

	private final Log.Tagged LOG = Log.tag(LOGTAG);
	private final AtomicInteger scanned = new AtomicInteger();
	
    public BitmapSaveService() {
        super("Hookt Photo Save Service");
    }

    /**
     * Null or empty ids are logged, and no service is started.
     */
    public static void savePhotos(final Context ctx, final int contentType, final String... photos) {
    	if ((photos == null) || (photos.length == 0)) {
    		Log.w(LOGTAG, "No photo ids specified");
    		return;
    	}
    	
    	final Intent i = new Intent(ctx, BitmapSaveService.class);
    	i.putExtra(EXTRA_CONTENT_TYPE, contentType);
    	i.putExtra(EXTRA_PHOTO_IDS, photos);
    	
    	ctx.startService(i);
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
		LOG.d("Saving reuested pictures");
		
		final int contentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, CONTENT_TYPE_INVALID);

		if (CONTENT_TYPE_INVALID == contentType) { 
			throw new IllegalArgumentException("Invalid content type "+contentType); 
		}
		
		final String[] photos = intent.getStringArrayExtra(EXTRA_PHOTO_IDS);
		
		if ((photos == null) || (photos.length <= 0)) {
			LOG.w("No photos to save");
			return;
		}
		
		Picasso picasso;
		String typeName;
		switch (contentType) {
			case CONTENT_TYPE_STATUS_PHOTO:
				picasso = PicassoUtil.posts();
				typeName = "status";
				break;
			case CONTENT_TYPE_CHAT_PHOTO:
				picasso = PicassoUtil.messages();
				typeName = "chat";
				break;
			// Any other type, such as 3, passes the invalid check above but returns here with no
			// notification at all.
			default: 
				return;
		}
		
		LOG.i("Saving %d %s photos to public storage", photos.length, typeName);
		
		savedFiles.clear();
		failedFiles.clear();
		firstSavedImageUri = null;
		savePhotos(picasso, photos);
		
		final int saved = savedFiles.size();
		
		if (saved > 0) {
			LOG.w("%d pictures saved. Invoking MediaScanner", saved);
			
			// wait for media scanner to finish
			synchronized (scanned) {
				scanned.set(0);
				// The client reads savedFiles.size() when it is constructed, so it must be created
				// after savePhotos has filled the list.
				mediaScanner = new MediaScannerConnection(this, new ScannerClient());
				mediaScanner.connect();
				
				int s = scanned.get();
				while (s < saved) {
					LOG.d("Scanned %d/%d", s, saved);
					try {
						// wait releases the monitor, which lets onScanCompleted enter its
						// synchronized block and notify; after an interrupt the count is not
						// re-read, and the loop waits again.
						scanned.wait();
						s = scanned.get();
					} catch (InterruptedException e) { 
						// no-op
					}
				} 
			}
		} else {
			LOG.w("No pictures saved. Not invoking MediaScanner");
		}
		
		// Replaces the ongoing progress notification, also when nothing was saved.
		// firstSavedImageUri is set by the scanner callback before the wait above ends.
		NotificationBuilder.notifyImageSaveComplete(this, photos.length, firstSavedImageUri, failedFiles, contentType);
	}
	
	private MediaScannerConnection mediaScanner;

	final List<String> savedFiles = new ArrayList<>();
	final List<String> failedFiles = new ArrayList<>();
	private Uri firstSavedImageUri = null;

	private class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		/**
		 * Number of files to scan, fixed when the client is built.
		 */
		private final int max = savedFiles.size();

		@Override
        public void onMediaScannerConnected() {
			if (max <= 0)
				finish();
			next();
        }

		@Override
        public void onScanCompleted(String path, final Uri uri) {
			// Scans run one at a time, so this count also indexes the next file: with three saved
			// files, completions move it to 1, 2 and 3, and the third completion disconnects.
			int s = scanned.incrementAndGet();
			if (null == firstSavedImageUri) {
				firstSavedImageUri = uri;
			}
			if (s >= max)
				finish();
			else
				next();
			
			// wake up the waiting service thread
			synchronized (scanned) {
				scanned.notifyAll();
			}
        }

		private void next() {
	        final int s = scanned.get();
			LOG.d("Scanning file %d", s);
			// The index equals the number of completed scans, so the first call scans
			// savedFiles.get(0).
			mediaScanner.scanFile(savedFiles.get(s), "image/*");
        }

		private void finish() {
			LOG.d("Disconnecting media scanner");
			mediaScanner.disconnect();
		}
	}

	private void savePhotos(final Picasso picasso, final String... photos) {
		NotificationBuilder.notifyImageSaveStart(this, photos.length);
		
		for (final String photo : photos) {
			try {
				final File file = Config.getNewPublicPictureFile(null, ".jpg");
				LOG.d("Saving photo '%s' as '%s'", photo, file.getAbsolutePath());
				save(picasso.load(ImageServerUriBuilder.jpg(photo)), file);
				LOG.d("Saved '%s'", file.getAbsolutePath());
				savedFiles.add(file.getAbsolutePath());
				final int n = savedFiles.size();
				// With three photos, progress is posted after the first and second saves but not
				// after the last, since the completion notification follows.
				if (n < photos.length) {
					NotificationBuilder.notifyUpdateImageSaveProgress(this, n, photos.length);
				}
			} catch (IOException e) {
				LOG.e("Failed to save photo %s", photo);
				LOG.e(e);
				// A failure records the photo id rather than a path, and the loop goes on with the
				// next photo.
				failedFiles.add(photo);
			}
		}
	} 
	
	/**
	 * picasso.get() loads synchronously on this thread; if it throws, the partial file is deleted
	 * so it does not remain in public storage.
	 */
	private void save(final RequestCreator picasso, final File file) throws IOException {
		final FileOutputStream out = new FileOutputStream(file);
		boolean ok = false;
		try {
			picasso.get().compress(Bitmap.CompressFormat.JPEG, 70, out);
			ok = true;
		} finally {
			out.close();
			if (!ok) {
				file.delete();
			}
		}
	}
}
