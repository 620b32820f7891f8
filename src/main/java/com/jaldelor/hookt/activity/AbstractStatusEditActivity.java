/*
 * Lets a user edit a status text of up to CHAR_LIMIT characters, optionally with a photo, and
 * sends it to the server through ServerAPI. Subclasses pass their own layout and default title,
 * and can react to a chosen photo by overriding onStatusPhotoClicked(Uri). Initial text or photos
 * arrive through intent extras or a shared ACTION_SEND intent. Photo picking uses request code
 * 1003, and its ActivityResultToken is kept across recreation. Saving from the menu or the
 * keyboard's Done action runs updateStatusMaybe, then save, then submitStatus, with
 * StatusUpdateCallback reporting the result.
 */
package com.jaldelor.hookt.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.PhotoPicker;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.DialogUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class AbstractStatusEditActivity extends
		BaseHooktFragmentActivity {

	/**
	 * Extra key for a title that replaces titleRes and hides the up button, as when the screen is
	 * opened as a wizard step.
	 */
	public static final String EXTRA_WIZARD_TITLE = "title";
	/**
	 * Maximum status length; at exactly 1000 characters saving is still allowed.
	 */
	protected static final int CHAR_LIMIT = 1000;

	/**
	 * Bundle key under which the pending photo-pick token survives activity recreation.
	 */
	private static final String KEY_STATUS_PHOTO_TOKEN = "AbstractStatusEditActivity_status_photo_token";
	protected EditText mStatus;
	protected SquarableImageView mStatusPhoto;
	private ActionBar mActionBar;
	private ProgressDialog mProgress;
	protected Uri mStatusPhotoUri;
	protected Uri mStatusPhotoChangedToUri;
	/**
	 * Pixel sizes read from dimension resources in onCreate; -1 means not yet read.
	 */
	protected int regularThumbSize = -1, mediumThumbSize = -1;
	/**
	 * True when the intent carries a "from_wall" extra; only then are Share and Cancel analytics
	 * events sent.
	 */
	protected boolean fromCard = false;
	private TextView mCount;
	private ActivityResultToken mStatusPhotoToken;
	private int normalTextColor;
	private int overLimitTextColor;
	private MenuItem mSaveIcon;
	private final int layoutId, titleRes;

	protected static final String EXTRA_STATUS_PHOTO = "status_photo";

	/**
	 * Subclasses supply the content layout and the title shown when no EXTRA_WIZARD_TITLE is
	 * given.
	 */
	protected AbstractStatusEditActivity(int layoutId, int titleRes) {
		super();
		this.layoutId = layoutId;
		this.titleRes = titleRes;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources r = getResources();
		regularThumbSize = r.getDimensionPixelSize(R.dimen.thumbnail_size);
		mediumThumbSize = r.getDimensionPixelSize(R.dimen.medium_thumbnail_size);

		normalTextColor = r.getColor(R.color.text_normal);
		overLimitTextColor = r.getColor(R.color.text_limit_exceeded);

		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_action_edit);

		// The token is read here and again in onRestoreInstanceState; both reads yield null if
		// onSaveInstanceState stored none.
		if (savedInstanceState != null) {
			mStatusPhotoToken = savedInstanceState
					.getParcelable(KEY_STATUS_PHOTO_TOKEN);
		}

		setContentView(layoutId);

		final Intent i = getIntent();

		final Bundle extras = i.getExtras();

		final String actionbarTitle = (extras == null) ? null : extras
				.getString(EXTRA_WIZARD_TITLE);

		if (i.hasExtra("from_wall")) {
			fromCard = true;
		}

		if (!TextUtils.isEmpty(actionbarTitle)) {
			mActionBar.setTitle(actionbarTitle);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false); // no way back from
			// wizard

		} else {
			mActionBar.setTitle(titleRes);
		}

		mStatus = (EditText) findViewById(R.id.status);
		mCount = (TextView) this.findViewById(R.id.letter_count);
		mStatusPhoto = (SquarableImageView) this.findViewById(R.id.status_photo);

		// Updates the counter after each edit, so text set in code later in onCreate also
		// refreshes it.
		mStatus.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				// Remaining characters; for example, 1003 characters gives -3, shown in the
				// over-limit colour with save disabled, while 10 characters gives 990 with the
				// counter hidden.
				final int len = CHAR_LIMIT - editable.length();

				if (len >= 0) {
					mCount.setTextColor(normalTextColor);
					mCount.setVisibility(View.INVISIBLE);

					// The save item is null until onCreateOptionsMenu has run, so edits before
					// that leave it untouched.
					if (mSaveIcon != null) {
						mSaveIcon.setEnabled(true);
					}

				} else {
					mCount.setTextColor(overLimitTextColor);
					mCount.setVisibility(View.VISIBLE);

					if (mSaveIcon != null) {
						mSaveIcon.setEnabled(false);
					}
				}

				mCount.setText("" + len);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// The Done key goes through the same length check as the save menu item.
		mStatus.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				final boolean handled;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateStatusMaybe();
					handled = true;

				} else {
					handled = false;
				}

				return handled;
			}
		});

		// A photo URI passed by the caller is handed to the subclass hook right away.
		if (extras != null) {
			mStatusPhotoUri = (Uri) extras.getParcelable(EXTRA_STATUS_PHOTO);
		} else {
			mStatusPhotoUri = null;
		}

		if (mStatusPhotoUri != null) {
			onStatusPhotoClicked(mStatusPhotoUri);
		}

		final String action = i.getAction();
		final String type = i.getType();

		// Handles content shared from other apps: plain text fills the editor, and an image's
		// stream URI is passed to the photo hook.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				mStatus.setText(i.getStringExtra(Intent.EXTRA_TEXT));

			} else if (type.startsWith("image/")) {
				final Uri mStatusPhotoUri;
				mStatusPhotoUri = (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
				onStatusPhotoClicked(mStatusPhotoUri);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a pick still in progress is saved.
		if (mStatusPhotoToken != null) {
			outState.putParcelable(KEY_STATUS_PHOTO_TOKEN, mStatusPhotoToken);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mStatusPhotoToken = savedInstanceState
				.getParcelable(KEY_STATUS_PHOTO_TOKEN);
	}

	/**
	 * Click handler for the photo view; it starts the picker only when the network check passes,
	 * and keeps the token for onActivityResult.
	 */
	public void onStatusPhotoClicked(View v) {
		if (DialogUtils.isNetworkConnected(this,
				R.string.error_network_message_profile_msg)) {
			mStatusPhotoToken = PhotoPicker.start(this,
					1003,
					R.string.choose_status_photo);
		}
	}

	/**
	 * Hook that does nothing here; subclasses override it to show or record the chosen photo URI.
	 */
	public void onStatusPhotoClicked(Uri scrubbedPhotoUri) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// 1003 is the request code used when picking the status photo
		if (1003 != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);

		} else {
			// Only when the picker accepts this result does the token change state; a done pick
			// goes to the hook, a faulted one shows an error, and the token is then dropped so a
			// new pick can start.
			if (PhotoPicker.tryCompletion(mStatusPhotoToken, requestCode,
					resultCode, data)) {
				if (mStatusPhotoToken.isDone()) {
					onStatusPhotoClicked(mStatusPhotoToken.getData());

				} else if (mStatusPhotoToken.isFaulted()) {
					showPhotoLoadErrorDialog();
				}

				mStatusPhotoToken = null;
			}
		}
	}

	private void showPhotoLoadErrorDialog() {
		SingleButtonDialog.show(this, R.string.cannot_update_status,
				R.string.unknown_error_retry_later, true);
	}

	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.status_edit_menu, menu);
		// Takes the first item of status_edit_menu as the save item enabled or disabled by the
		// text watcher.
		mSaveIcon = menu.getItem(0);

		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_save:
			updateStatusMaybe();
			handled = true;
			break;
		// Falls through to default after logging, so the base class still performs the up
		// navigation.
		case android.R.id.home:
			if (fromCard) {
				Analytics.cardStatus("Cancel");
			}
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	private void updateStatusMaybe() {
		final int len = mStatus.length();
		// Blocks saving past the limit, since the disabled menu item does not stop the Done key.
		if (CHAR_LIMIT < len) {
			return;
		}

		Keyboard.close(this);
		save(true);
	}

	@Override
	protected void onPause() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}

		super.onPause();
	}

	/**
	 * Shows the progress callback first, then hides it again if submitStatus sends nothing because
	 * both text and new photo are empty.
	 */
	protected void save(boolean close) {
		if (fromCard) {
			Analytics.cardStatus("Share");
		}

		final StatusUpdateCallback callback = new StatusUpdateCallback(close);

		callback.show();
		if (!submitStatus(callback)) {
			callback.hide();
		}
	}

	@Override
	public void onBackPressed() {
		if (fromCard) {
			Analytics.cardStatus("Cancel");
		}

		super.onBackPressed();
	}

	/**
	 * Server callback for a status update; it shows the progress dialog through its base class and
	 * reports the outcome with a toast.
	 */
	class StatusUpdateCallback extends ProgressDialogApiServerCallback {

		final boolean finishWhenDone;

		public StatusUpdateCallback(boolean finishWhenDone) {
			super(AbstractStatusEditActivity.this, R.string.status_updating, null, true);
			this.finishWhenDone = finishWhenDone;
		}
		
		HttpUriRequest mRequest;

		@Override
		protected void processSuccess(Object... args) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mProgress != null) {
						mProgress.dismiss();
					}

					Toaster.confirm(AbstractStatusEditActivity.this,
							R.string.status_updated);
				}
			});

			// With finishWhenDone true the activity closes after a successful update; a failure
			// keeps it open so the user can retry.
			if (finishWhenDone) {
				AbstractStatusEditActivity.this.finish();
			}
		}

		@Override
		protected void processFailure(int code,
				int reason, Object... details) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mProgress != null) {
						mProgress.dismiss();
					}

					Toaster.alert(AbstractStatusEditActivity.this,
							R.string.failed_to_save);
				}
			});
		}
	}

	/**
	 * 
	 * @param callback
	 *            ServerAPI callback
	 * @return always true if callback accepted, or false if callback not made
	 */
	protected final boolean submitStatus(IServerAPICallback callback) {
		final String status = mStatus.getText().toString();

		// Sends when there is text or a changed photo; with empty text and no new photo it returns
		// false and makes no call.
		if (!StringUtils.isEmpty(status) || mStatusPhotoChangedToUri != null) {
			// The photo is sent as a File built from the changed URI's path, or null when no new
			// photo was chosen.
			ServerAPI.get().updateStatus(callback, status,
					(mStatusPhotoChangedToUri == null) ? null
							: new File(mStatusPhotoChangedToUri.getPath()));
			return true;
		}
		return false;
	}

	/**
	 * Prefills the editor with the user's own stored status from the content provider and sets the
	 * counter; an empty stored status leaves both unchanged.
	 */
	void loadStatusInfo() {
		final ContentResolver cr = getContentResolver();

		Cursor c = null;

		try {
			c = Queries.getSelfProfile(cr, UserColumns.PROJECTION);

			if (c != null && c.moveToFirst()) {
				// column IDX_STATUS of UserColumns.PROJECTION holds the status text
				final String status = c.getString(UserColumns.IDX_STATUS);

				if (!TextUtils.isEmpty(status)) {
					mStatus.setText(status);
					mCount.setText(String.valueOf(CHAR_LIMIT - status.length()));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
