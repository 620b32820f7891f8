/*
 * Turns a choice from a contact options dialog into the matching action on one contact. The
 * constructor takes the dialog's item list and the contact's id, display name, helper and block
 * state. onClick looks up the chosen item's string id and runs the action for it: delete, rename,
 * start a chat, block after a confirmation dialog, unblock, or open the profile screen for a
 * result. Most actions go through AppHelper.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jaldelor.hookt.activity.BaseActivityHelper;
import com.jaldelor.hookt.activity.ContactProfile;
import com.jaldelor.hookt.util.airGDialog;

class ContactOptionsListener implements DialogInterface.OnClickListener {
	/**
	 * String resource ids in the order the dialog shows them, so a clicked position maps straight
	 * to one action.
	 */
	private final int[] items;
	private final Activity activity;
    private final String contactId;
    private final String displayName;
    private final BaseActivityHelper baseHelper;
    private final boolean isBlocked;
	
	ContactOptionsListener(final int[] items, final Activity activity, final String contactId,
			final String displayName, final BaseActivityHelper baseHelper, final boolean isBlocked) {
		super();
		this.items = items;
		this.activity = activity;
		this.contactId = contactId;
		this.displayName = displayName;
		this.baseHelper = baseHelper;
		this.isBlocked = isBlocked;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// which must be a valid index into items; an id with no matching case does nothing, as the
		// switch has no default.
		final int strId = items[which];
		switch(strId)
        {
	        case R.string.delete:
	        	// The contact is marked blocked before it is deleted, using the same call the
	        	// block action makes.
	        	AppHelper.setContactBlockedState(contactId, displayName, baseHelper, true, false);
	        	AppHelper.deleteContact(activity, baseHelper, contactId, displayName, true);
	            break;
	        case R.string.rename_friend:
	              AppHelper.setContactDisplayName(activity, baseHelper, contactId, displayName); 
	        	break;
	        case R.string.start_chat:
	        	AppHelper.startChat(activity, contactId, displayName, baseHelper, isBlocked);
	        	break;
	        case R.string.block_friend:
                // Blocking waits for confirmation: only the dialog's positive button sets the
                // contact to blocked, and any other button leaves it unchanged.
                final DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface blockDialog, final int button) {
						if(DialogInterface.BUTTON_POSITIVE == button) {
							AppHelper.setContactBlockedState(contactId, displayName, baseHelper, true, false);
						}
					}
                };
                
                airGDialog.buildDialog(activity, R.string.block_q, R.string.will_delete_one_one_chats, R.string.block, blockListener, true, false, true);
	        	break;
	        case R.string.unblock_friend:
	        	AppHelper.setContactBlockedState(contactId, displayName, baseHelper, false, false);
	        	break;
	        case R.string.view_profile:
	              final Bundle data = new Bundle();
	              // ContactProfile receives the contact id under the key "contactId".
	              data.putString("contactId", contactId);
	              
	              /* Call the contact profile interface */
	              BaseActivityHelper.startActivityForResult(activity, ContactProfile.class, data, R.integer.request_view_contact_profile);
	        	break;
        }
	}
	
	
}
