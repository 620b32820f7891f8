/*
 * Shows one contact's profile, fetched from a background service and refreshed by the service's
 * later messages. Once the service connects, a download request for mContactId is sent; the
 * successful reply fills in the name, photo, phone, email and IMID labels and the blocked state,
 * and only then reveals the photo. Options-menu items and a three-column option grid both route to
 * the same handlers. Each handler sends a service message and shows a progress dialog keyed to
 * that message type, and the reply arrives in handleIncomingMessage. mBlocked is the shared state
 * that decides block versus unblock, which menu items show, and whether chat must wait for an
 * unblock. Outcomes go back to the calling activity through setResult before finish.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.ui.MenuGrid;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * The photo container, label container, overlay views, profile name and mBaseActivityHelper used
 * here are inherited, not declared in this class.
 */
public class ContactProfileScreen extends ProfilePhotoScreen
{
	// Constants
	//

	// Below this photo height the photo label is shown in a dialog instead.
	private static final int MIN_PROFILE_PHOTO_HEIGHT = 320;
	/**
	 * initMenuOptions adds exactly three options, so they fill one row, matching the 1x3
	 * backgrounds chosen in setProfileLayoutBlocked.
	 */
	private static final int NUM_MENU_GRID_COLUMNS = 3;

	/**
	 * Each grid option view carries one of these values as its tag, and the shared click listener
	 * switches on it.
	 */
	private enum MenuActionType
	{
		START_CHAT,
		RENAME_CONTACT,
		BLOCK_CONTACT
	}

	/**
	 * Selects which label setProfilePhotoLabel writes; INVALID matches no case there, so passing
	 * it changes nothing.
	 */
	private enum ProfilePhotoLabelType
	{
		INVALID,
		PHONE,
		EMAIL,
		IMID
	}

	
	// Member Variables
	//

	private String mContactId;

	/**
	 * Both items are kept so their visibility can be swapped on block or unblock; they stay null
	 * until onCreateOptionsMenu runs.
	 */
	private MenuItem mMenuItemBlockFriend;
	private MenuItem mMenuItemUnblockFriend;

	/**
	 * Inflated once and moved between the inline label container and mProfilePhotoLabelDialog, so
	 * the three value views below stay valid in either place.
	 */
	private View mProfilePhotoLabelContainerView;
	private TextView mProfilePhotoLabelPhoneView;
	private TextView mProfilePhotoLabelEmailView;
	private TextView mProfilePhotoLabelIMIDView;

	private View mBlockedOverlay;

	private MenuGrid mMenuOptionsView;

	private TextView mBlockContactMenuOptionLabelView;
	private ImageView mBlockContactMenuOptionIconView;

	// Set once the contact's profile has been downloaded, so it isn't
	// requested again when the service reconnects.
	private boolean mIsProfileDownloaded = false;

	/**
	 * mProfilePhotoLabelAttached is true while the label sits inline. The layout params are saved
	 * on detach so a later attach restores them. mProfilePhotoLabelVisible is the toggle state of
	 * the info button.
	 */
	private Dialog mProfilePhotoLabelDialog;
	private boolean mProfilePhotoLabelAttached;
	private ViewGroup.LayoutParams mProfilePhotoLabelAttachedLayoutParams;
	private boolean mProfilePhotoLabelVisible;

	/**
	 * Written only by setProfileLayoutBlocked, so it changes when a download, block or unblock
	 * reply arrives, never when the request is sent.
	 */
	private boolean mBlocked;


	// Activity Lifecycle
	//

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initProfilePhoto();

		// The extra is optional. Without it mContactId stays null and sendDownloadProfileMessage
		// sends nothing, so the photo is never revealed.
		Bundle intentData = getIntent().getExtras();
		if ((intentData != null) && intentData.containsKey("contactId"))
			mContactId = intentData.getString("contactId");

		// Looked up before any reply can arrive, because setProfileLayoutBlocked swaps this
		// overlay's background.
		mBlockedOverlay = findViewById(R.id.profileScreenPhotoImage_blockedOverlay);
		
		initMenuOptions();
	}

	
	@Override
	public void onStart()
	{
		super.onStart();

		// REPEAT tiles the bitmap instead of stretching it. It is reapplied at start and after
		// each configuration change.
		enforceTileMode();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		enforceTileMode();
	}

	private void enforceTileMode()
	{
		Drawable bgDrawable = mBaseActivityHelper.getContentBackground();

		// Backgrounds that are not bitmaps are left unchanged.
		if (bgDrawable instanceof BitmapDrawable)
			((BitmapDrawable)bgDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	@Override
	public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger)
	{
		// When the superclass reports failure, no download is requested.
		if (!super.onServiceConnected(name, service, registerMessenger))
			return false;

		// The flag is set only after a successful download reply, so a later reconnect does not
		// fetch the profile again.
		if (!mIsProfileDownloaded)
			sendDownloadProfileMessage();

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_profile_screen, menu);

		mMenuItemBlockFriend = menu.findItem(R.id.menuBlockFriend);
		mMenuItemUnblockFriend = menu.findItem(R.id.menuUnblockFriend);

		// The menu items are null until this point, so the current blocked state is applied now
		// that they exist.
		setProfileContextMenuBlocked(mBlocked);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuStartChat:
				handleStartChat();
				break;

			case R.id.menuRenameFriend:
				handleRenameContact();
				break;

			// Both items go to one handler; whether it blocks or unblocks depends on mBlocked, not
			// on which item was tapped.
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


	// UI Event Handlers
	//

	private void initMenuOptions()
	{
		mMenuOptionsView = (MenuGrid)findViewById(R.id.contactProfileScreenMenuOptions);
		mMenuOptionsView.setNumColumns(NUM_MENU_GRID_COLUMNS);

		View.OnClickListener menuOptionClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object menuActionType = v.getTag();

				// Views whose tag is not a MenuActionType are ignored.
				if (menuActionType instanceof MenuActionType)
				{
					switch ((MenuActionType)menuActionType)
					{
						case START_CHAT:
							handleStartChat();
							break;

						case RENAME_CONTACT:
							handleRenameContact();
							break;

						case BLOCK_CONTACT:
							handleBlockUnblockClicked();
							break;

						default:
							airGLogger.d("Unhandled menu option: %s", menuActionType.toString());
							break;
					}
				}
			}
		};

		LayoutInflater layoutInflater = airGAndroidOS.getLayoutInflater(this);

		// The MenuActionType given here is the value the shared listener expects to read back from
		// the view's tag.
		View startChatMenuOptionView = AppHelper.createMenuOptionView(layoutInflater, MenuActionType.START_CHAT, R.string.start_chat, R.drawable.menu_option_icon_chat, menuOptionClickListener);
		View renameContactMenuOptionView = AppHelper.createMenuOptionView(layoutInflater, MenuActionType.RENAME_CONTACT, R.string.rename_friend, R.drawable.menu_option_icon_rename, menuOptionClickListener);
		View blockContactMenuOptionView = AppHelper.createMenuOptionView(layoutInflater, MenuActionType.BLOCK_CONTACT, R.string.block_friend, R.drawable.menu_option_icon_block, menuOptionClickListener);

		mMenuOptionsView.addMenuItem(startChatMenuOptionView);
		mMenuOptionsView.addMenuItem(renameContactMenuOptionView);
		mMenuOptionsView.addMenuItem(blockContactMenuOptionView);

		// Store references to the block option menu views so we can update them on block/unblock.
		mBlockContactMenuOptionLabelView = (TextView)blockContactMenuOptionView.findViewById(R.id.menuOptionLabel);
		mBlockContactMenuOptionIconView = (ImageView)blockContactMenuOptionView.findViewById(R.id.menuOptionIcon);
	}

	/**
	 * Builds the phone, email and IMID label and makes the overlay button a show/hide toggle for
	 * it. The dialog must exist before attachProfilePhotoLabel, because detaching moves the label
	 * into it. The label starts inline and hidden.
	 */
	private void initProfilePhoto()
	{
		// Hide the profile photo for now. It is shown once the profile has been downloaded.
		airGView.setViewVisibility(mProfileScreenPhotoContainerView, false);

		// A contact's profile photo can't be changed from here, so the photo frame
		// isn't clickable; the info overlay below handles clicks instead.
		mProfileScreenPhotoFrame.setClickable(false);

		// Inflated with no parent so it can later be added to either the inline container or the
		// dialog.
		mProfilePhotoLabelContainerView = (View)airGAndroidOS.getLayoutInflater(this).inflate(R.layout.contact_profile_photo_label, null);

		// Each value view is found inside its own row container in the inflated label.
		mProfilePhotoLabelPhoneView = (TextView)((ViewGroup)mProfilePhotoLabelContainerView.findViewById(R.id.contactProfilePhotoLabelPhoneContainer)).findViewById(R.id.contactProfilePhotoLabelPhoneValue);
		mProfilePhotoLabelEmailView = (TextView)((ViewGroup)mProfilePhotoLabelContainerView.findViewById(R.id.contactProfilePhotoLabelEmailContainer)).findViewById(R.id.contactProfilePhotoLabelEmailValue);
		mProfilePhotoLabelIMIDView = (TextView)((ViewGroup)mProfilePhotoLabelContainerView.findViewById(R.id.contactProfilePhotoLabelIMIDContainer)).findViewById(R.id.contactProfilePhotoLabelIMIDValue);

		initProfilePhotoLabelDialog();
		attachProfilePhotoLabel(true);
		showProfilePhotoLabel(false);

		mProfilePhotoContextOverlayImageView.setImageResource(R.drawable.selector_profile_info_btn);
		mProfilePhotoContextOverlayImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the tracked flag rather than a view's visibility, because the label may be
				// inside the dialog instead of inline.
				showProfilePhotoLabel(!mProfilePhotoLabelVisible);
			}
		});
		airGView.setViewVisibility(mProfilePhotoContextOverlayImageView, true);
	}

	/**
	 * Touching outside cancels the dialog, and the cancel listener clears
	 * mProfilePhotoLabelVisible so the next tap on the info button shows the label again.
	 */
	private void initProfilePhotoLabelDialog()
	{
		mProfilePhotoLabelDialog = new Dialog(this);
		mProfilePhotoLabelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProfilePhotoLabelDialog.setCanceledOnTouchOutside(true);
		mProfilePhotoLabelDialog.setOnCancelListener(new Dialog.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mProfilePhotoLabelVisible = false;
			}
		});
	}

	/**
	 * Returns true for each message type handled below, and false for any other type so the caller
	 * can deal with it.
	 */
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData)
	{
		switch (message.getType())
		{
			// Reply to the rename request sent with this type. On success the name changes only if
			// the reply carries "display". validateMaxContactsAdded runs on the reply code whether
			// or not the rename succeeded.
			case 309:
				if (message.isSuccess())
				{
					String derrivedName = messageData.getString("display");
					if (derrivedName != null)
						setProfileName(derrivedName);
				}
				else
				{
					airGDialog.buildSimpleDialog(this, R.string.rename_failed, R.string.cant_rename_contact_try_later, true, true);
				}

				AppHelper.validateMaxContactsAdded(this, message.getCode());

				break;

			// Reply to the profile download. Absent phone, email or IMID values show as "-". The
			// photo container becomes visible only on success. On failure the dialog's button
			// finishes the screen.
			case 311:
				if (message.isSuccess())
				{
					setProfileName(messageData.getString("display"));
					setProfilePhoto(messageData.getString("photoUri"));

					setProfilePhotoLabel(ProfilePhotoLabelType.PHONE, messageData.getString("phonenumber"));
					setProfilePhotoLabel(ProfilePhotoLabelType.EMAIL, messageData.getString("email"));
					setProfilePhotoLabel(ProfilePhotoLabelType.IMID, messageData.getString("hookId"));

					setProfileLayoutBlocked(messageData.getBoolean("blocked"));
					
					airGView.setViewVisibility(mProfileScreenPhotoContainerView, true);

					mIsProfileDownloaded = true;
				}
				else
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					};
					airGDialog.buildDialog(this, R.string.load_failed, R.string.cant_load_friend_profile, android.R.string.ok, dialogClickListener, true, true, true);
				}
				
				break;

			// Block and unblock replies share one success path; the reply's own "blocked" value,
			// not the request, decides the new layout.
			case 312:
				if (message.isSuccess())
					handleBlockUnblockSuccess(messageData);
				else
					airGDialog.buildSimpleDialog(this, R.string.block_failed, R.string.cant_block_contact_retry_later, true, true);
				break;

			case 313:
				if (message.isSuccess())
					handleBlockUnblockSuccess(messageData);
				else
					airGDialog.buildSimpleDialog(this, R.string.unblock_failed, R.string.cant_unblock_contact_retry_later, true, true);
				break;

			// Success returns RESULT_OK and closes the screen. Failure shows a toast naming the
			// contact with the reply's "displayName".
			case 315:
				if (message.isSuccess())
				{
					setResult(Activity.RESULT_OK);

					finish();
				}
				else
				{
					AppHelper.showDeleteContactFailedToast(this, messageData.getString("displayName"));
				}

				break;

			// The reply carries an array of contact ids; the name and IMID are re-read from local
			// data only if this contact is among them.
			case 722:
				if (message.isSuccess())
				{
					String[] contactIds = messageData.getStringArray("contactId");
					setProfileData(contactIds);
				}
				break;

			// Photo updates for other contacts are ignored.
			case 723:
				if (message.isSuccess())
				{
					String contactId = messageData.getString("contactId");
					String photoUri = messageData.getString("localPhotoUri");

					if (mContactId.equals(contactId))
						setProfilePhoto(photoUri);
				}
				break;

			default:
				return false;
		}

		return true;
	}

	/**
	 * Does nothing for a null or empty id. For a blocked contact, the dialog's button sends an
	 * unblock flagged startChatAfterUnblock, and the chat starts only when the successful unblock
	 * reply reaches handleBlockUnblockSuccess.
	 */
	private void handleStartChat()
	{
		if ((mContactId != null) && (mContactId.length() != 0))
		{
			if (mBlocked)
			{
				DialogInterface.OnClickListener unblockListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						blockUnblockContact(true);
					}
				};

				airGDialog.buildDialog(this, -1, R.string.unblock_friend_before_chat, android.R.string.ok, unblockListener, true, false, true);
			}
			else
			{
				startChat();
			}
		}
	}

	private void handleBlockUnblockSuccess(Bundle responseData)
	{
		boolean blocked = responseData.getBoolean("blocked");
		setProfileLayoutBlocked(blocked);

		// Tells the caller whether the contact ended up blocked or unblocked.
		setResult(blocked ?
				  R.integer.result_blocked_user : R.integer.result_unblocked_user);

		// The request flag is read back from the reply and defaults to false, so a plain unblock
		// does not open a chat.
		boolean startChat = responseData.getBoolean("startChatAfterUnblock", false);
		if (startChat)
			startChat();
	}

	/**
	 * Returns the id as a one-element array under "contactId" with the start-conversation result
	 * code, then closes this screen.
	 */
	private void startChat()
	{
		Intent dataIntent = new Intent();
		dataIntent.putExtra("contactId", new String[] { mContactId });
		setResult(R.integer.result_start_conversation, dataIntent);

		finish();
	}

	/**
	 * Opens an input dialog prefilled with the current name, with the cursor at its end. On done,
	 * a validated name is sent only if it differs from mProfileName; for example, confirming "Sam"
	 * unchanged sends nothing and shows no progress. The 24 passed to the dialog equals the upper
	 * length bound in validateRenameContact.
	 */
	private void handleRenameContact()
	{
		DialogInterface.OnClickListener renameClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String newName = validateRenameContact((Dialog)dialog);

				if ((newName != null) && !newName.equals(mProfileName))
				{
					sendRenameContactMessage(newName);
					mBaseActivityHelper.showProgressDialog(R.string.renaming_friend, 309);
				}
			}
		};

		Dialog renameContactDialog = airGDialog.buildInputDialog(this, R.string.rename_friend, -1, -1, InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 24, R.string.done, renameClickListener, true, false, true);

		EditText editText = (EditText)renameContactDialog.findViewById(R.id.inputDialogInputField);
		editText.setText(mProfileName);
		editText.setSelection(editText.getText().length());
	}

	private void handleBlockUnblockClicked()
	{
		// If the user is unblocking the contact or has no one on one chats then go
		// ahead and immediately send the block or unblock message. Otherwise, warn
		// the user that we're deleting their one on one chats and ask them if they
		// still want to continue.
		if (mBlocked || (IMSessionsDataHelper.getInstance(ContactProfileScreen.this).getOneOneChatForContact(mContactId).size() <= 0))
		{
			blockUnblockContact(false);
		}
		else
		{
			// Ask the user to confirm blocking since their 1 on 1 chats will be deleted
			DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					blockUnblockContact(false);
				}
			};

			airGDialog.buildDialog(this, -1, R.string.will_delete_one_one_chats, R.string.block, blockListener, true, false, true);
		}
	}

	private void handleDeleteContact()
	{
		AppHelper.deleteContact(this, mBaseActivityHelper, mContactId, mProfileName, mBlocked);
	}

	/**
	 * Picks the request from the current state: when blocked it sends 313 with the unblocking
	 * text, otherwise 312 with the blocking text. mBlocked is left as is until the reply arrives.
	 * The progress dialog is keyed to the same type.
	 */
	private void blockUnblockContact(boolean startChatAfterUnblock)
	{
		int message = mBlocked ?
					  313 : 312;

		int progressStringResId = mBlocked ?
								  R.string.unblocking_friend : R.string.blocking_friend;

		Bundle data = new Bundle();
		data.putString("contactId", mContactId);
		data.putString("displayName", mProfileName);

		// The start-chat flag is added only to unblock requests, so handleBlockUnblockSuccess
		// never starts a chat after a block.
		if (mBlocked && startChatAfterUnblock)
			data.putBoolean("startChatAfterUnblock", true);

		AppHelper.sendMessage(mBaseActivityHelper, message, data);

		mBaseActivityHelper.showProgressDialog(progressStringResId, message);
	}


	// Overridables
	//

	@Override
	public int getContentBackgroundResId()
	{
		return R.drawable.carbon_tile_bg;
	}

	@Override
	protected int getContentViewResId()
	{
		return R.layout.contact_profile_screen;
	}

	@Override
	protected int getProfileLoadingStringResId()
	{
		return R.string.loading;
	}


	// Helpers
	//

	private void setProfilePhotoLabel(ProfilePhotoLabelType type, String value)
	{
		// A null type returns before any label is touched.
		if (type == null)
			return;

		// Undefined values become "-" so text from an earlier profile is overwritten. For phone,
		// "-" still passes through the number formatter.
		if (!airGString.isDefined(value))
			value = "-";

		switch (type)
		{
			case PHONE:
				String formattedValue = AppHelper.getFormattedPhoneNumber(this, value);
				mProfilePhotoLabelPhoneView.setText(formattedValue);
				airGString.addLinks(mProfilePhotoLabelPhoneView, Linkify.PHONE_NUMBERS);
				break;

			case EMAIL:
				mProfilePhotoLabelEmailView.setText(value);
				airGString.addLinks(mProfilePhotoLabelEmailView, Linkify.EMAIL_ADDRESSES);
				break;

			case IMID:
				mProfilePhotoLabelIMIDView.setText(value);
				break;
		}
	}

	/**
	 * Applies the blocked state to everything it affects: stored state, menu items, header colour,
	 * grid background, the block option's label and icon, and the photo overlay. Unblocking clears
	 * the overlay to transparent rather than removing it. requestLayout follows the background and
	 * text changes.
	 */
	private void setProfileLayoutBlocked(boolean blocked)
	{
		mBlocked = blocked;
		
		setProfileContextMenuBlocked(mBlocked);

		int blockContactMenuOptionLabelResId;
		int blockContactMenuOptionIconResId;

		if (mBlocked)
		{
			blockContactMenuOptionLabelResId = R.string.unblock_friend;
			blockContactMenuOptionIconResId = R.drawable.menu_option_icon_unblock;

			mBaseActivityHelper.setHeaderTitleTextColor(R.color.ContactListBlockedTextColor, true);
			mMenuOptionsView.setBackgroundResource(R.drawable.menu_options_bg_1x3_blocked);

			mBlockedOverlay.setBackgroundResource(R.drawable.blocked_overlay);
		}
		else
		{
			blockContactMenuOptionLabelResId = R.string.block_friend;
			blockContactMenuOptionIconResId = R.drawable.menu_option_icon_block;

			mBaseActivityHelper.setHeaderTitleTextColor(R.color.HeaderTextColor, true);
			mMenuOptionsView.setBackgroundResource(R.drawable.menu_options_bg_1x3);

			mBlockedOverlay.setBackgroundColor(Color.TRANSPARENT);
		}

		mBlockContactMenuOptionLabelView.setText(blockContactMenuOptionLabelResId);
		mBlockContactMenuOptionIconView.setImageResource(blockContactMenuOptionIconResId);

		mMenuOptionsView.requestLayout();
	}

	private void setProfileContextMenuBlocked(boolean blocked)
	{
		airGView.setMenuItemVisibility(mMenuItemBlockFriend, !blocked);
		airGView.setMenuItemVisibility(mMenuItemUnblockFriend, blocked);
	}

	/**
	 * Example: ids {"a","b"} with mContactId "b" skips "a", reads "b" from local data, then stops.
	 * If its cursor is empty, the name is set to null and the IMID shows "-". The cursor is closed
	 * before the UI is updated.
	 */
	private void setProfileData(String[] contactIds)
	{
		if (contactIds != null)
		{
			int numContactIds = contactIds.length;
			ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);

			for (int contactIdIndex = 0; contactIdIndex < numContactIds; ++contactIdIndex)
			{
				String contactId = contactIds[contactIdIndex];

				if (mContactId.equals(contactId))
				{
					Cursor contact = contactDataHelper.getContactById(contactId);
					String displayName = null;
					String imId = null;

					if (contact.moveToFirst())
					{
						displayName = contactDataHelper.getDerivedName(contact);
						imId = airGCursor.getStringFromCursor(contact, "imid");
					}

					airGCursor.CloseCursor(contact);

					setProfileName(displayName);

					setProfilePhotoLabel(ProfilePhotoLabelType.IMID, imId);

					break;
				}
			}
		}
	}

	/**
	 * The name is trimmed again before sending; a null name sends nothing.
	 */
	private void sendRenameContactMessage(String newDisplayName)
	{
		if (newDisplayName != null)
		{
			Bundle data = new Bundle();
			data.putString("display", newDisplayName.trim());
			data.putString("contactId", mContactId);

			AppHelper.sendMessage(mBaseActivityHelper, 309, data);
		}
	}

	/**
	 * Returns false and sends nothing when there is no id. Otherwise the progress dialog keyed to
	 * 311 is shown before the request goes out.
	 */
	private boolean sendDownloadProfileMessage()
	{
		if (mContactId == null)
			return false;

		mBaseActivityHelper.showProgressDialog(getProfileLoadingStringResId(), 311);

		Bundle data = new Bundle();
		data.putString("contactId", mContactId);

		AppHelper.sendMessage(mBaseActivityHelper, 311, data);

		return true;
	}

	/**
	 * Returns the trimmed name, or null if there is no dialog, no field, or the name is rejected.
	 * A rejected name shows a reason: if it is shorter than 2 or longer than 24 characters the
	 * length message is shown with those bounds, otherwise the characters message. For example, "
	 * A " trims to "A" (length 1), so a rejection shows the length message.
	 */
	private String validateRenameContact(Dialog inputDialog)
	{
		if (inputDialog == null)
			return null;

		EditText editText = (EditText)inputDialog.findViewById(R.id.inputDialogInputField);
		if (editText == null)
			return null;

		String displayName = airGString.trimString(editText.getText().toString());
		if (!AppHelper.isValidDisplayName(displayName))
		{
			int displayNameLen = displayName.length();
			if ((displayNameLen > 24) || (displayNameLen < 2))
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname, R.string.display_name_validation_length, new String[] { "2", "24" }, true, true);
			else
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname, R.string.display_name_validation_chars, true, true);

			return null;
		}

		return displayName;
	}

	/**
	 * Repeated calls in the same direction return early through the flag. Detaching saves the
	 * params that removeFromParent returns and makes the label the dialog's content. Attaching
	 * removes it from the dialog and restores those params; on the first attach none are saved, so
	 * the view keeps the ones it has.
	 */
	private void attachProfilePhotoLabel(boolean attach)
	{
		if (attach)
		{
			if (mProfilePhotoLabelAttached)
				return;

			airGView.removeFromParent(mProfilePhotoLabelContainerView);

			if (mProfilePhotoLabelAttachedLayoutParams != null)
				mProfilePhotoLabelContainerView.setLayoutParams(mProfilePhotoLabelAttachedLayoutParams);

			mProfileScreenPhotoLabelContainerView.addView(mProfilePhotoLabelContainerView);
		}
		else
		{
			if (!mProfilePhotoLabelAttached)
				return;

			mProfilePhotoLabelAttachedLayoutParams = airGView.removeFromParent(mProfilePhotoLabelContainerView);
			mProfilePhotoLabelDialog.setContentView(mProfilePhotoLabelContainerView);
		}

		mProfilePhotoLabelAttached = attach;
	}

	private void showProfilePhotoLabel(boolean show)
	{
		// When the photo is too short to hold the label, show the label in a dialog instead.
		if (show)
		{
			// Example: a 240-pixel-high container is below 320, so the inline container is hidden
			// and the label moves into the shown dialog; at 400 pixels the dialog is hidden, the
			// label moves back and the container is revealed. Visibility is checked before each
			// toggle call so the toggle runs only when the state must change.
			if (mProfileScreenPhotoContainerView.getHeight() < MIN_PROFILE_PHOTO_HEIGHT)
			{
				if (mProfileScreenPhotoLabelContainerView.getVisibility() == View.VISIBLE)
					toggleProfileScreenPhotoLabelContainerView();

				attachProfilePhotoLabel(false);

				if (!mProfilePhotoLabelDialog.isShowing())
					mProfilePhotoLabelDialog.show();
			}
			else
			{
				// hide() rather than dismiss(), so the same dialog can be shown again later.
				if (mProfilePhotoLabelDialog.isShowing())
					mProfilePhotoLabelDialog.hide();

				attachProfilePhotoLabel(true);

				if (mProfileScreenPhotoLabelContainerView.getVisibility() != View.VISIBLE)
					toggleProfileScreenPhotoLabelContainerView();
			}
		}
		else
		{
			// Hiding affects only the inline container; a dialog that is showing is not closed
			// here.
			if (mProfileScreenPhotoLabelContainerView.getVisibility() == View.VISIBLE)
				toggleProfileScreenPhotoLabelContainerView();
		}

		mProfilePhotoLabelVisible = show;
	}
}
