/*
 * Shows one contact's profile: the name and code in the header, the photo, the status text, and
 * checkboxes for status notifications and blocking. The contact id and an optional status come
 * from intent extras, and loadContactInfo then fills fields and widgets from ContactDataHelper.
 * User actions (chat, rename, block, unblock, delete, notification toggle) go out as GlobalMessage
 * requests through AppHelper.sendMessage, usually behind a progress dialog keyed by the message
 * type. handleIncomingMessage receives the replies, hides that dialog and refreshes state.
 * mBlocked decides between block and unblock requests, and drives the menu items, header color and
 * overlay.
 */
package com.jaldelor.hookt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.ListDialog;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.net.URI;

@SuppressLint( { "ResourceAsColor", "ResourceAsColor" })
public class ContactProfile extends BaseActivity {	
	
	protected static final int DEFAULT_PROFILE_PHOTO_SIZE = 500;
	
	// Null when setProfileName got an undefined name; used as the rename dialog's starting text
	// and as displayName in block and delete requests.
	protected String mProfileName;
	
	protected float start_x;
	protected float start_y;
	
	// Passed both as isBlock to toggleStatusNotifications and as startChatAfterUnblock to
	// blockUnblockContact; in the latter, IS_BLOCK means start a chat once the unblock reply
	// arrives.
	private static final boolean IS_BLOCK = true;
	private static final boolean IS_NOT_BLOCK = false;
	
	// Static, so shared by every instance of this activity; refreshed from the stored contact in
	// loadContactInfo and from block or unblock replies, never when a request is sent.
	private static boolean mBlocked;
	// Set from the contact's code in loadContactInfo and shown as the header subtitle by
	// setProfileName.
	private static String mHooktId = null; 
	// Kept so setPhotoBitmap can reapply the photo after a configuration change without decoding
	// again; null means the default image.
	private static Bitmap mBitmap;
	private String mStatus;

	// The smaller display dimension, used as both decode bounds and the enlarged photo height; a
	// 480x800 display gives 480.
	private int mMaxPhotoSize;
	private int mPhotoHeight;
	private int mWindowHeight;
	
	private ImageView mImageView;
	private ViewGroup mPhotoLabelContainerView;
	private Button mChatButton;
	private TextView mStatusView;
	private View mStatusNotch;
	private MenuItem mMenuItemBlockFriend;
	private MenuItem mMenuItemUnblockFriend;
	private CheckBox mCheckBoxNotifications;
	private CheckBox mCheckBoxBlock;
	private View mBlockedOverlay;
	
	// Set as soon as the user toggles, then overwritten from storage by loadContactInfo;
	// onConfigurationChanged reapplies it to the new checkbox.
	private boolean mStatusNotifications;
	// Stays null without a contactId extra; loadContactInfo then does nothing and the chat and
	// notification handlers return early.
	private String mContactId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_profile_screen);
		// Must be found before init, because init may call setStatus, which writes to this view.
		this.mStatusView = (TextView) findViewById(R.id.status);
		init();
		// Runs after init because it writes to the checkboxes and overlay that init looks up.
		loadContactInfo();
	}

	// Binds every view field and listener; onConfigurationChanged calls it again on a fresh
	// layout, so each field must be looked up here rather than once.
	private void init() {		
		initProfilePhoto();
		// Looked up before the extras are read, because setStatus below changes its visibility.
		mStatusNotch = findViewById(R.id.status_notch);
		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.containsKey("contactId")) {
				mContactId = data.getString("contactId");
			}
			if (data.containsKey("status")) {
				// The extra is only displayed; mStatus, which the copy action uses, is set only by
				// loadContactInfo.
				setStatus(data.getString("status"));
			}
		}
		mBlockedOverlay = findViewById(R.id.profileScreenPhotoImage_blockedOverlay);
		mChatButton = (Button) findViewById(R.id.btnChat);
		mChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleStartChat();
			}
		});

		mCheckBoxNotifications = (CheckBox) findViewById(R.id.status_notifications);
		mCheckBoxNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleToggleStatusNotifications(mCheckBoxNotifications.isChecked());
			}
		});
		
		mCheckBoxBlock = (CheckBox) findViewById(R.id.block);
		mCheckBoxBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBlockUnblockClicked();
			}
		});
		
		mStatusView.setOnLongClickListener(copyHookIdListener());

	}
	
	private View.OnLongClickListener copyHookIdListener() {
		return new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog();				
				return true;
			}
		};
	}
	
	// Offers a one-item list; picking it copies mStatus, the stored status, and confirms with a
	// short toast.
	private void showCopyDialog() {						
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppHelper.copyToClipboard(ContactProfile.this, mStatus);
				Toast.makeText(ContactProfile.this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();				
			}
		};
		
		ListDialog.show(this, R.string.copy_to_clipboard, new int[]{R.string.copy}, listener, true);
	}

	// Does nothing without a contact id; otherwise either asks to unblock first or sends the
	// change directly.
	protected void handleToggleStatusNotifications(final boolean isChecked) {
		if ((mContactId == null) || (mContactId.length() == 0)) {
			return;
		}
		// A blocked contact cannot get status notifications, so checking the box first asks to
		// unblock. On confirm, an unblock request (BG_APP_MSG_UNBLOCK_CONTACT) and a notification
		// request (BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS) are both sent.
		if (this.mBlocked && isChecked) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					blockUnblockContact(IS_NOT_BLOCK);
					toggleStatusNotifications(isChecked, IS_NOT_BLOCK);
				}				
			};
			
			airGDialog.buildDialog(ContactProfile.this, 
					R.string.unblock_friend, 
					R.string.status_unblock, 
					android.R.string.ok, 
					listener,
					true, 
					true, 
					true);
			
			// This undoes the click until the user confirms. The
			// BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS reply later reloads the contact and sets the box
			// from stored data.
			mCheckBoxNotifications.setChecked((isChecked ? false : true));			
		} else {
			toggleStatusNotifications(isChecked, IS_NOT_BLOCK);
		}
	}
	
	// Records the new choice, logs a mute or subscribe analytics event for it, and sends the
	// contactId and flag; the reply is handled in handleIncomingMessage, which reloads the
	// contact.
	private void toggleStatusNotifications(boolean isChecked, boolean isBlock) {
		this.mStatusNotifications = isChecked;

		// isBlock is true only when this runs as part of blocking. The block progress dialog is
		// already showing, so no second one is opened. The BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS
		// request is still sent.
		if (!isBlock) {
			int msgId = this.mStatusNotifications?R.string.status_individual_notifications_enabled:R.string.status_individual_notifications_disabled;
			// BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS: set status notifications
			mBaseActivityHelper.showProgressDialog(msgId, GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS);
		}
		
		Bundle msgBundle = new Bundle();
		msgBundle.putString("contactId", this.mContactId);
		msgBundle.putBoolean("statusNotifications", this.mStatusNotifications);
		
		if (!isChecked) {
			Flurry.muteStatus();
		} else {
			Flurry.subscribeStatus();
		}
		
		AppHelper.sendMessage(this.mBaseActivityHelper, GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS, msgBundle);
	}

	@Override
	public void initHeader() {
		super.initHeader();
		// mProfileName may be null here, which setProfileName shows as an empty title.
		setProfileName(this.mProfileName);
	}

	// Rebuilds the whole layout in place; init rebinds every view, then cached bitmap, blocked
	// state and checkbox values are reapplied without reading storage.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mBaseActivityHelper.clearContentView();
		setContentView(R.layout.contact_profile_screen);
		this.mStatusView = (TextView) findViewById(R.id.status);
		init();
		setPhotoBitmap();
		setProfileLayoutBlocked();
		mCheckBoxNotifications.setChecked(mStatusNotifications);
		mCheckBoxBlock.setChecked(mBlocked);
	}

	@Override
	public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger) {
		return super.onServiceConnected(name, service, registerMessenger);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_profile_screen, menu);

		this.mMenuItemBlockFriend = menu.findItem(R.id.menuBlockFriend);
		this.mMenuItemUnblockFriend = menu.findItem(R.id.menuUnblockFriend);
		// The block and unblock items exist only from here on; applying mBlocked now leaves
		// exactly one of them visible.
		setProfileContextMenuBlocked(mBlocked);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuStartChat:
			handleStartChat();
			break;
		case R.id.menuRenameFriend:
			handleRenameContact();
			break;
		// Both items share one handler, because handleBlockUnblockClicked picks the direction from
		// mBlocked.
		case R.id.menuBlockFriend:
		case R.id.menuUnblockFriend:
			handleBlockUnblockClicked();
			break;
		case R.id.menuDeleteFriend:
			handleDeleteContact();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	// Records display size and enlarges the photo view; for a 720x1280 display the photo becomes
	// 720 high.
	private void initProfilePhoto() {
		WindowManager wm = getWindow().getWindowManager();
		Display d = wm.getDefaultDisplay();
		mWindowHeight = d.getHeight();
		mMaxPhotoSize = Math.min(d.getWidth(), d.getHeight());

		mImageView = (ImageView) findViewById(R.id.display_picture);
		toggleImageSize(mImageView, true);
	}


	// Enlarging stores the current height in mPhotoHeight before setting mMaxPhotoSize, and does
	// nothing if the height is already the maximum; shrinking restores mPhotoHeight only from the
	// maximum. Example: height 300, max 480 gives mPhotoHeight 300 and height 480, and a second
	// enlarge leaves both unchanged.
	private void toggleImageSize(View v, boolean increase) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp.height == mMaxPhotoSize && increase == false) {
			lp.height = mPhotoHeight;
		} else if (lp.height != mMaxPhotoSize && increase) {
			mPhotoHeight = lp.height;
			lp.height = mMaxPhotoSize;
		}

		v.setLayoutParams(lp);
	}


	// Reads the stored contact and pushes each field to the screen; a missing id or contact leaves
	// everything as it was.
	private void loadContactInfo() {
		if (mContactId != null) {
			HooktContact contact = ContactDataHelper.getInstance(this).getHooktContactById(mContactId);
			if (contact != null) {
				// Set before setProfileName because the header subtitle is taken from mHooktId.
				mHooktId = contact.getHooktCode();
				setProfileName(contact.getDisplayName(airGConstant.getDefaultDisplayName(this)));
				setPhoto(contact.getLocalPhotoUri());
				mStatus = contact.getStatus().getText();
				setStatus(mStatus);
				mBlocked = contact.isBlocked();
				setProfileLayoutBlocked();
				mStatusNotifications = contact.hasStatusNotifications();
				// setChecked does not fire the OnClickListeners set in init, so reloading never
				// sends a request.
				mCheckBoxNotifications.setChecked(mStatusNotifications);
				mCheckBoxBlock.setChecked(mBlocked);
			}
		}
	}
	
	// Returns false for unknown types so the caller can handle them; each request type hides the
	// progress dialog that was opened under its own type.
	@Override
	public boolean handleIncomingMessage(airGMessage msg, Bundle data) {
		boolean handled = true;

		switch (msg.getType()) {
		case GlobalMessage.BG_APP_MSG_UPDATE_CONTACT: // rename contact
			if (msg.isSuccess()) {
				String renamedDisplayName = data.getString("display");
				if (renamedDisplayName != null) {
					setProfileName(renamedDisplayName);
				}
			} else {
				airGDialog.buildSimpleDialog(this, 
						R.string.rename_failed, 
						R.string.cant_rename_contact_try_later, 
						true, 
						true);
			}
			// Runs on both outcomes with the reply's code.
			AppHelper.validateMaxContactsAdded(this, msg.getCode());
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_UPDATE_CONTACT);
			break;
		case GlobalMessage.BG_APP_MSG_BLOCK_CONTACT: // block contact
			if (msg.isSuccess()) {
				handleBlockUnblockSuccess(data);
			} else {
				airGDialog.buildSimpleDialog(this, 
						R.string.block_failed, 
						R.string.cant_block_contact_retry_later, 
						true, 
						true);
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_BLOCK_CONTACT);
			break;
		case GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT: // unblock contact
			if (msg.isSuccess()) {
				handleBlockUnblockSuccess(data);
			} else {
				airGDialog.buildSimpleDialog(this, 
						R.string.unblock_failed,
						R.string.cant_unblock_contact_retry_later, 
						true, 
						true);
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT);
			break;
		case GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT: // delete contact
			if (msg.isSuccess()) {
				// A successful delete returns RESULT_OK to the caller and closes this screen.
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				String displayName = data.getString("displayName");
				AppHelper.showDeleteContactFailedToast(this, displayName);
			}
			break;
		case GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS: // set status notifications
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS);
			// Reloads on both outcomes, so after a failure the checkbox shows the stored value
			// again.
			loadContactInfo();
			if (!msg.isSuccess()) {
				Toast.makeText(this, R.string.status_notification_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case GlobalMessage.MSG_CONTACT_PROFILE_UPDATED: // profile data changed
			if (msg.isSuccess()) {
				String[] ids = data.getStringArray("contactId");
				// Reloads only when this contact is among the changed ids.
				setProfileData(ids);
			}
			break;
		case GlobalMessage.MSG_CONTACT_PROFILE_PHOTO_READY: // profile photo changed
			if (msg.isSuccess()) {
				String id = data.getString("contactId");
				String localPath = data.getString("localPhotoUri");
				// Photos for other contacts are ignored.
				if (this.mContactId.equals(id)) {
					setPhoto(localPath);
				}
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	// When blocked, OK in the confirm dialog unblocks with startChatAfterUnblock set, so the chat
	// begins in handleBlockUnblockSuccess once the reply arrives.
	private void handleStartChat() {

		if ((this.mContactId == null) || (this.mContactId.length() == 0)) {
			return;
		}

		if (mBlocked) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					blockUnblockContact(IS_BLOCK);
				}				
			};
			
			airGDialog.buildDialog(ContactProfile.this, 
					R.string.unblock_q, 
					R.string.unblock_friend_before_chat, 
					android.R.string.ok, 
					listener,
					true, 
					false, 
					true);
		} else {
			startChat();
		}
	}

	// The new state comes from the reply's blocked flag, false if absent; the result code tells
	// the caller whether the contact ended blocked or unblocked.
	private void handleBlockUnblockSuccess(Bundle data) {
		mBlocked = data.getBoolean("blocked");
		setProfileLayoutBlocked();
		setResult(mBlocked?R.integer.result_blocked_user:R.integer.result_unblocked_user);

		// blockUnblockContact puts this key only into unblock requests made from the chat path.
		boolean startChatAfterUnblock = data.getBoolean("startChatAfterUnblock", false);

		if (startChatAfterUnblock) {
			startChat();
		}
	}

	// With the notification extra true, Conversation starts directly with a one-element contactId
	// array; otherwise that array goes back to the caller with result_start_conversation and this
	// screen finishes.
	private void startChat() {
		boolean launchedFromNotification = getIntent().getBooleanExtra("notification", false);

		if (launchedFromNotification) {
			Bundle data = new Bundle();
			String[] contactIds = new String[1];
			contactIds[0] = mContactId; 
			data.putStringArray("contactId", contactIds);
			BaseActivityHelper.startActivity(this, Conversation.class, data);
		} else {
			Intent intent = new Intent();
			String[] contactIds = new String[1];
			contactIds[0] = mContactId; 

			intent.putExtra("contactId", contactIds);
			setResult(R.integer.result_start_conversation, intent);
			finish();
		}
	}

	// Opens a 24-character input dialog prefilled with the current name, cursor at the end; an
	// invalid or unchanged name sends nothing and opens no progress dialog.
	private void handleRenameContact() {
		DialogInterface.OnClickListener renameClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = validateRenameContact((Dialog) dialog);
				if (newName != null && !newName.equals(mProfileName)) {
					sendRenameContactMessage(newName);
					mBaseActivityHelper.showProgressDialog(R.string.renaming_friend, GlobalMessage.BG_APP_MSG_UPDATE_CONTACT);
				}
			}
		};

		Dialog dialog = airGDialog.buildInputDialog(this, 
				R.string.rename_friend, 
				-1, 
				-1, 
				InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 
				24, 
				R.string.done, 
				renameClickListener, 
				true, 
				false, 
				true);

		EditText inputField = (EditText) dialog.findViewById(R.id.inputDialogInputField);

		inputField.setText(this.mProfileName);
		inputField.setSelection(inputField.getText().length());
	}

	// Blocking asks first, warning that one-to-one chats are deleted; unblocking goes straight
	// through; neither path starts a chat afterwards.
	private void handleBlockUnblockClicked() {
		if (!mBlocked) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					blockUnblockContact(IS_NOT_BLOCK);
				}				
			};
			
			airGDialog.buildDialog(ContactProfile.this, 
					R.string.block_q, 
					R.string.will_delete_one_one_chats, 
					R.string.block, 
					listener,
					true, 
					false, 
					true);
		} else {
			blockUnblockContact(IS_NOT_BLOCK);
		}
	}

	private void handleDeleteContact() {
		Bundle data = new Bundle();
		data.putString("contactId",  this.mContactId);
		data.putString("displayName", this.mProfileName);
		// A block request (BG_APP_MSG_BLOCK_CONTACT) is sent before the delete request.
		AppHelper.sendMessage(this.mBaseActivityHelper, GlobalMessage.BG_APP_MSG_BLOCK_CONTACT, data);
		AppHelper.deleteContact(this, this.mBaseActivityHelper, this.mContactId, this.mProfileName, true);
	}

	// Direction comes from the current mBlocked. Example: mBlocked false sends
	// BG_APP_MSG_BLOCK_CONTACT under the blocking_friend progress text with no chat flag, then
	// turns notifications off; mBlocked true sends the unblock request.
	private void blockUnblockContact(boolean startChatAfterUnblock) {
		// BG_APP_MSG_UNBLOCK_CONTACT: unblock contact, BG_APP_MSG_BLOCK_CONTACT: block contact
		int msgId = (mBlocked?GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT:GlobalMessage.BG_APP_MSG_BLOCK_CONTACT);
		int msgText = (mBlocked?R.string.unblocking_friend:R.string.blocking_friend);

		mBaseActivityHelper.showProgressDialog(msgText, msgId);

		Bundle data = new Bundle();
		data.putString("contactId", this.mContactId);
		data.putString("displayName", this.mProfileName);

		if (mBlocked && startChatAfterUnblock) {
			data.putBoolean("startChatAfterUnblock", true);
		}		

		AppHelper.sendMessage(this.mBaseActivityHelper, msgId, data);
		
		// mBlocked still holds the value from before the request here, so this branch runs only
		// when blocking, and notifications are switched off without a second dialog.
		if (!this.mBlocked) {
			toggleStatusNotifications(false, IS_BLOCK);
		}
	}	

	// Keeps menu items, header title color and photo overlay in step with mBlocked; called after
	// loading, after block replies and after configuration changes.
	private void setProfileLayoutBlocked() {
		setProfileContextMenuBlocked(mBlocked);
		if (mBlocked) {
		    mBaseActivityHelper.setHeaderTitleTextColor(R.color.ContactListBlockedTextColor, true);
		    mBlockedOverlay.setBackgroundResource(R.drawable.blocked_overlay);
		} else {
		    mBaseActivityHelper.setHeaderTitleTextColor(R.color.HeaderTextColor, true);
		    // A fully transparent color hides the overlay.
		    mBlockedOverlay.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void setProfileContextMenuBlocked(boolean blocked) {
		airGView.setMenuItemVisibility(mMenuItemBlockFriend, !blocked);
		airGView.setMenuItemVisibility(mMenuItemUnblockFriend, blocked);
	}

	// A null array is ignored; the contact reloads at most once, on the first matching id.
	private void setProfileData(String[] contactIds) {
		if (contactIds != null) {
			int count = contactIds.length;
			for (int i=0; i<count; i++) {
				String id = contactIds[i];

				if (this.mContactId.equals(id)) {
					this.loadContactInfo();
					return;
				}
			}
		}
	}
	
	// Null or empty hides both the text and its notch; otherwise the text is shown with web,
	// email, phone and map links made clickable.
	private void setStatus(String status) {
		if (status != null && status.length() > 0) {
			mStatusView.setVisibility(View.VISIBLE);
			mStatusNotch.setVisibility(View.VISIBLE);
			mStatusView.setText(status);
			airGString.addLinks(mStatusView, Linkify.ALL);
		} else {
			mStatusView.setVisibility(View.GONE);
			mStatusNotch.setVisibility(View.GONE);
		}
	}

	private void sendRenameContactMessage(String newName) {
		if (newName != null) {
			Bundle data = new Bundle();
			// Trimmed again here before it is sent; a null name sends nothing.
			data.putString("display", newName.trim());
			data.putString("contactId", this.mContactId);
			AppHelper.sendMessage(this.mBaseActivityHelper, GlobalMessage.BG_APP_MSG_UPDATE_CONTACT, data);
		}
	}

	// Returns the trimmed name, or null when the dialog or field is missing or the name fails
	// AppHelper.isValidDisplayName. A failing length outside 2 to 24 shows the length message with
	// those bounds, so "A" gets it; a failing name of valid length gets the characters message.
	private String validateRenameContact(Dialog dialog) {
		String newName = null;

		if (dialog != null) {
			EditText inputField = (EditText) dialog.findViewById(R.id.inputDialogInputField);
			if (inputField != null) {
				newName = airGString.trimString(inputField.getText().toString());            		

				if (!AppHelper.isValidDisplayName(newName)) {
					int len = newName.length();
					if (len > 24 || len < 2) {
						airGDialog.buildSimpleDialog(this, 
								R.string.invalid_nickname, 
								R.string.display_name_validation_length, 
								new String[] {"2", "24"}, 
								true, 
								true);
					} else {
						airGDialog.buildSimpleDialog(this, 
								R.string.invalid_nickname, 
								R.string.display_name_validation_chars, 
								true, 
								true);
					}
					newName = null;
				}
			}               
		}

		return newName;
	}

	// An undefined name shows an empty title and sets mProfileName to null; the subtitle is always
	// mHooktId.
	protected void setProfileName(String profileName) {
		if (!airGString.isDefined(profileName)) {
			profileName = "";
			this.mProfileName = null;
		} else {
			this.mProfileName = profileName;
		}

		mBaseActivityHelper.setHeaderTitleAndSubtitleText(profileName, mHooktId);
	}

	// mBitmap is cleared first; with a null view or URI the image view is left unchanged,
	// otherwise the photo is decoded within mMaxPhotoSize on both sides.
	protected void setPhoto(String profilePhotoUri) {
		mBitmap = null;
		if (mImageView != null && profilePhotoUri != null) {
			URI profilePhotoURI = null;

			try {
				// If the URI is malformed, it is only logged. mBitmap then stays null, so the
				// default image is applied below.
				profilePhotoURI = URI.create(profilePhotoUri);
			} catch (Exception ex) {
				airGLogger.e(ex.toString(), (Exception)null);
			}

			if (profilePhotoURI != null) {
				mBitmap = airGImage.safeDecodePhoto(profilePhotoURI, mMaxPhotoSize, mMaxPhotoSize);
			}

			setPhotoBitmap();
		}
	}	

	// A null bitmap shows the large default profile image.
	private void setPhotoBitmap() {
		if (mBitmap == null) {
			airGView.setImageViewResource(mImageView, R.drawable.default_profile_image_large);
		} else {
			mImageView.setImageBitmap(mBitmap);
		}
	}

	// A visible container becomes hidden; an invisible or gone one becomes visible.
	protected void toggleProfileScreenPhotoLabelContainerView() {
		boolean visible = this.mPhotoLabelContainerView.getVisibility() != View.VISIBLE;
		airGView.setViewVisibility(mPhotoLabelContainerView, visible);
	}

}
