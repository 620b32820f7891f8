package com.jaldelor.hookt.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Client to the Android media scanner.
 * 
 * To scan a file:
 * 
 * 		new MediaScannerClient(context).scan("...");
 *
 */
public class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient
{
	/**
	 * Only one path is held. A second scan() before the connection is made replaces it, and only
	 * the latest path is scanned.
	 */
	private String mPath;
	private MediaScannerConnection mConnection;
	
	public MediaScannerClient(Context ctx) {
		// The application context keeps the connection from holding an activity.
		mConnection = new MediaScannerConnection(ctx.getApplicationContext(), this);
	}
	
    /**
     * Scan a path.
     * 
     * This uses {@link MediaScannerConnection} which for new files results in them
     * magically appearing in the gallery.
     * 
     * @param path - The full path to the file to scan.
     */
    public void scan(String path) {
    	if (!airGString.isDefined(path)) {
    		airGLogger.e("****NULL scan path****");
    	}
    	else {
    		mPath = path;	
    		// When connected, the scan starts at once. Otherwise, onMediaScannerConnected scans
    		// whatever mPath holds at that moment.
    		if (mConnection.isConnected()) {
                mConnection.scanFile(mPath, "*/*");
    		}
    		else
    			mConnection.connect();
    	}
    }

    /** (non-Javadoc)
     * @see android.media.MediaScannerConnection.MediaScannerConnectionClient#onMediaScannerConnected()
     */
    public void onMediaScannerConnected()
    {
		// Runs once the connect() in scan() completes.
		mConnection.scanFile(mPath, "*/*");
    }

    /** (non-Javadoc)
     * @see android.media.MediaScannerConnection.MediaScannerConnectionClient#onScanCompleted(java.lang.String, android.net.Uri)
     */
    public void onScanCompleted(String path, Uri uri) {
    	// A null uri means the scan failed. It is only logged.
    	if (uri == null) {
    		airGLogger.w("************************************************************");
    		airGLogger.e("**************media scan faled");
    		airGLogger.w("************************************************************");
    	}
    	mConnection.disconnect();
    }

}
