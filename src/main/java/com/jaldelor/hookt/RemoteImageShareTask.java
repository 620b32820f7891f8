/*
 * Downloads one remote image to a temporary file in the background, then tells a handler on the UI
 * thread whether it worked. doInBackground stores the outcome in mSucceeded, and onPostExecute
 * uses that flag to call either onImageReady with the file's path or onDownloadFailed.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGLogger;

import java.io.File;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemoteImageShareTask extends AsyncTask<Uri, Void, File> {
	
	public static interface IRemoteImageShareHandler {
		public void onImageReady(final String path);
		public void onDownloadFailed();
	}
	
	private StorageManager mStorMgr;
	private IRemoteImageShareHandler mShareHandler;
	private Context mContext;
	/**
	 * Volatile because it is written on the background thread and read in onPostExecute.
	 */
	private volatile boolean mSucceeded;
	
	public RemoteImageShareTask(Context ctxt, final IRemoteImageShareHandler handler) {
		this.mShareHandler = handler;
		this.mContext = ctxt;
		mStorMgr = StorageManager.getInstance(mContext);
	}
	
	@Override
	protected File doInBackground(Uri... uris) {
		// Exactly one Uri is expected; with none, uris[0] throws.
		if (uris.length > 1) 
			throw new IllegalArgumentException("Too many inputs");
		File dest = mStorMgr.getTempFile();
		final HttpGet getRequest =  new HttpGet(uris[0].toString());
		final HttpClient httpClient = new DefaultHttpClient();
		URI res = AppHelper.DownloadImage(httpClient,	getRequest, dest.getParent(),	dest.getName(), true); 
		mSucceeded = (res != null);
		// The file is returned even when the download fails, so onPostExecute relies on
		// mSucceeded, not on the file.
		return dest;
	}
	
	@Override
	protected void onPostExecute(File result)
	{
		airGLogger.d("Returned: %s", result.getPath());
		if (mSucceeded) {
			mShareHandler.onImageReady(result.getAbsolutePath());
		} else
			mShareHandler.onDownloadFailed();
	}

}
