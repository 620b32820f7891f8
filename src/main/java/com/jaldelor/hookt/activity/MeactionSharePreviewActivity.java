/*
 * Has the server build a meaction collage, downloads it into the app's external pictures folder,
 * and previews it under a caption prefilled from PreferenceStore. On create,
 * AsyncCreateAndDownloadCollage blocks its worker thread on an OperationLock until the server
 * returns a photo id, then fetches and saves the jpeg; if this fails, a retry dialog appears.
 * Saving asks the server for a share URL for the caption, then shares natively, after first
 * posting the status to Hookt when the checkbox is set. The inherited mStatusPhotoChangedToUri
 * holds the local file and gates the photo click.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.OperationLock;
import com.jaldelor.hookt.util.PicassoUtil;
import com.jaldelor.hookt.util.ViralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Activity lets user edit a caption, preview the meaction collage and optionally share to hookt
 * 
 */
public class MeactionSharePreviewActivity extends AbstractStatusEditActivity {
	public static final String EXTRA_RESTORE = "restore";
	
	private final Log.Tagged LOG = Log.tag("MeactionShare");
	private CheckBox shareToHookt;

	public MeactionSharePreviewActivity() {
		super(R.layout.activity_share_meactions, R.string.preview_);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shareToHookt = (CheckBox) findViewById(R.id.share_to_hookt);
		
		// The caption starts from the stored share string, and the user can edit it.
		mStatus.setText(PreferenceStore.getMeactionShareString(this));
		
		new AsyncCreateAndDownloadCollage().execute();
	}
	
	@Override
	public void onStatusPhotoClicked(View v) {
		// The uri is set only after a successful download and is cleared on cancel; until then
		// taps do nothing.
		if(mStatusPhotoChangedToUri == null) {
			return;
		}

		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setDataAndType(mStatusPhotoChangedToUri, "image/jpeg");
	    startActivity(intent);
	}
	
	@Override
	protected void save(final boolean shareNatively) {
		final String statusText = mStatus.getText().toString();
		
		//
		// the collage photo is already downloaded but we only need the shareable url of the photo
		// so we will ask the server for a shareable url re-using the caption provided by the user
		//
		
		final ProgressDialogApiServerCallback callback = new ProgressDialogApiServerCallback(this, R.string.preparing_to_share_meaction_collage, false) {

			@Override
			protected void processSuccess(Object... return_values) {
				// A missing or empty reply counts as failure, the same as a server error.
				if(return_values == null || return_values.length == 0) {
					LOG.e("Did not receive share URL");
					failed();
				} else {
					final String share_url = (String)return_values[0];
					doShare(statusText, share_url);
				}
			}
			
			@Override
			protected void processFailure(int rc, int hrc, Object... return_values) {
				LOG.e("Failed (%d/%d)", rc, hrc);
				failed();
			}
			
			void failed() {
				Toaster.alert(MeactionSharePreviewActivity.this, R.string.meaction_share_failed);
			}
		};
		
		callback.show();
		
		ServerAPI.get().getMeactionShareUrl(callback, statusText);
	}
	
	private void nativeShareOnly(String shareString) {
		ViralUtils.nativeShareStatus(this, shareString, (File)null, false);
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	private void doShare(final String shareString, final String shareUrl) {
		
		// Example: caption "Look" with URL u gives "Look: u".
		final String msg = String.format(Locale.ENGLISH, "%s: %s", shareString, shareUrl);
		
		if(!shareToHookt.isChecked()) {
			nativeShareOnly(msg);
		} else {
			// The native share runs only after the status post succeeds, so a failed post leaves
			// the activity open.
			final StatusUpdateCallback callback = new StatusUpdateCallback(false) {
				
				@Override
				protected void processSuccess(Object... return_values) {
					super.processSuccess(return_values);
					nativeShareOnly(msg);
				}
			};
			
			callback.show();
			// A false return means nothing was submitted, so the dialog shown just before is
			// hidden again.
			if(!submitStatus(callback)) {
				callback.hide();
			}
		}
	}
	
	/**
	 * Async task to have the server create the collage, then download the file.
	 *
	 */
	private class AsyncCreateAndDownloadCollage extends AsyncTask<Void, Void, File> implements DialogInterface.OnCancelListener {
		
		private ProgressDialog progress;
		
		@Override
		protected File doInBackground(Void... params) {
			//
			// first, cause server to create collage and await server's reply
			//
			LOG.d("Creating collage...");
			// This call blocks the worker thread until the server callback reports success or
			// failure.
			final String photoId = createCollage();
			
			//
			// now should be able to download the file
			//
			if(TextUtils.isEmpty(photoId)) {
				return null;
			}
			
			// A null uri, like an empty photo id, ends the task with null, which leads to the
			// retry dialog.
			final Uri serverUri = ImageServerUriBuilder.jpg(photoId);
			
			if(serverUri == null) {
				return null;
			}
			
			LOG.d("Downloading collage...");
			return downloadMeactionCollage(serverUri, getFileName(photoId));
		}
		
		private String createCollage() {
			// setStarted runs before the request is issued, so the wait loop below already sees
			// the call as in progress.
			final OperationLock l = new OperationLock(true);
			l.setStarted();
			
			final BaseServerApiCallback callback = new BaseServerApiCallback() {

				@Override
				public void onSuccess(Object... return_values) {
					LOG.d("success");
					// An empty reply and an empty photo id both finish the lock as failed with a
					// null result.
					if(return_values == null || return_values.length == 0) {
						l.setFinished(false, null);
					} else {
						final String photoId = (String)return_values[0];
						
						if(TextUtils.isEmpty(photoId)) {
							l.setFinished(false, null);
						} else {
							l.setFinished(true, photoId);
						}
					}
				}

				@Override
				public void onFailure(int rc, int hrc, Object... return_values) {
					LOG.d("failed");
					l.setFinished(false, null);
				}
			};
			
			//
			// we will wait until either failure or success then we will cue the download of the collage
			//
			ServerAPI.get().getMeactionSharePhoto(callback);

			// wait requires holding l's monitor. The loop rechecks inProgress after every wake-up,
			// and an interrupt is logged while the loop keeps waiting.
			synchronized (l) {
				while(l.inProgress()) {
					LOG.d("Awaiting photo id");
					try {
						l.wait();
					} catch (InterruptedException e) {
						LOG.d("Interrupted");
						e.printStackTrace();
					}
				}
			}
			
			if(l.didSucceed()) {
				return (String)l.result();
			}
			
			LOG.d("Failed to get a collage photo id");
			
			return null;
		}
		
		/**
		 * Save meactions collage to the app's external pictures location.
		 * 
		 * @param uri uri to download - should be the server image API
		 * @param fileName local file name
		 * @return File to the local jpeg file or null if failed
		 */
		private File downloadMeactionCollage(Uri uri, String fileName) {
			if(TextUtils.isEmpty(fileName)) {
				return null;
			}
			
			// getExternalFilesDir returns null when external storage is unavailable.
			final File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if(dir == null) {
				return null;
			}
			final File file = new File(dir.getAbsolutePath(), fileName);
			
			// An old file with the same name is removed first, so a failed download does not leave
			// a stale collage behind.
			if(file.exists()) {
				file.delete();
			}
			
			try {
				// get() blocks until the bitmap loads, which is allowed here only because this
				// runs in doInBackground.
				final Bitmap b = PicassoUtil.posts(uri).get();
				
				if(b == null) {
					return null;
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// JPEG at quality 70; the stream is closed in finally even if compress throws.
					b.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				} finally {
					fos.close();
				}
				
				// Registers the new file with the media scanner so it appears in gallery apps.
				MediaScannerConnection.scanFile(MeactionSharePreviewActivity.this, new String[] { file.getAbsolutePath() }, null, null);
				
				return file;
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		private String getFileName(String photoId) {
			//
			// the local filename only uses the part of the photo id after the last slash
			//
			final int slash = photoId.lastIndexOf(File.separatorChar);
			
			if(slash < 0) {
				return String.format(Locale.ENGLISH, "%s%s", photoId, ".jpg");
			}
			
			return String.format(Locale.ENGLISH, "%s%s", photoId.substring(slash + 1), ".jpg");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is cancelable with this task as its cancel listener, so backing out runs
			// onCancel.
			progress = ProgressDialog.show(MeactionSharePreviewActivity.this, null, getString(R.string.creating_meaction_collage), true, true, this);
		}
		
		@Override
		protected void onPostExecute(File result) {
			dismiss();
			
			if(result == null) {
				showError();
			} else {
				// Stored so onStatusPhotoClicked can open the downloaded file.
				mStatusPhotoChangedToUri = Uri.fromFile(result);
				
				// The preview is decoded at 1280 by 1280 with a center crop.
				PicassoUtil.posts(mStatusPhotoChangedToUri).
					resize(1280, 1280).
					centerCrop().
					into(mStatusPhoto);
				
				mStatusPhoto.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancelled AsyncTask does not call onPostExecute, so the dialog is closed and the
			// activity finished here instead.
			cancel(true);
			dismiss();
			mStatusPhotoChangedToUri = null;
			finish();
		}
		
		private void dismiss() {
			// The null check lets both onPostExecute and onCancel call this without dismissing
			// twice.
			if(progress == null) {
				return;
			}
			
			progress.dismiss();
			progress = null;
		}
	}

	private void showError() {
		// Retry starts a new task because an AsyncTask instance can execute only once; Cancel
		// closes the dialog and finishes the activity.
		TwoButtonDialog.show(this,
				R.string.image_failed,
				R.string.meaction_failed_to_save_retry,
				R.string.retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncCreateAndDownloadCollage().execute();
					}},
				R.string.cancel,  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}}, true);
	}
}
