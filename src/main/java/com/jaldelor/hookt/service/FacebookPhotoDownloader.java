/*
 * Downloads the signed-in Facebook user's large profile picture on a background thread, decodes it
 * into a bitmap, re-encodes it as a JPEG temp file, and hands that file's absolute path to the
 * listener.
 */
package com.jaldelor.hookt.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGLogger;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FacebookPhotoDownloader extends Thread {

	public interface IFacebookPhotoDownloadListener {
		/**
		 * Invoked from run(), so it executes on the downloader thread rather than the thread that
		 * started it.
		 */
		void onFacebookProfilePicDownloaded(String filePath);
	}
	
	Context mContext;
	Facebook mFbSession;
	IFacebookPhotoDownloadListener mListener;
	
	public FacebookPhotoDownloader(Context context, Facebook fbSession, IFacebookPhotoDownloadListener listener) {
		super();
		
		mContext = context;
		mFbSession = fbSession;
		mListener = listener;
	}
	
	@Override
	public void run() {
		
		try {
			URL profilePicUrl = new URL("https://graph.facebook.com/me/picture?type=large&method=GET&access_token="+ mFbSession.getAccessToken());
			InputStream picStream = profilePicUrl.openConnection().getInputStream();
			Bitmap picture;
			try {
				picture = BitmapFactory.decodeStream(picStream);
			} finally {
				// The stream is closed even when decoding throws; undecodable data makes
				// decodeStream return null, which the check below handles.
				picStream.close();
			}
			
			if(picture != null) {
				final File pic = StorageManager.getInstance(mContext).getTempFile("fb_", ".jpg");
				
				FileOutputStream writer = new FileOutputStream(pic);
				picture.compress(Bitmap.CompressFormat.JPEG, 81, writer);
				writer.close();
				
				// The listener is called only after a picture was decoded and written; on any
				// failure it hears nothing, and the error is only logged.
				mListener.onFacebookProfilePicDownloaded(pic.getAbsolutePath());
			} else {
				airGLogger.e("Unable to get Facebook profile picture");
			}
		}
		catch(Exception e) {
			airGLogger.e(e);
			airGLogger.e("Failed to get Facebook profile picture: %s", e.getMessage());
		}
	}
}
