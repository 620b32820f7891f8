package com.jaldelor.hookt.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.preferences.PreferenceStore;

/**
 * Encapsulates the update popup dialog including any user response behavior helpers needed for the "Update now",
 * "Upgrade Later", or acknowledge user experience.
 *
 */
public class UpgradePopupDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static interface UpdateActionsHandler {
		/**
		 * Called by the dialog implementation to initiate an update now.
		 * @param info The current update information 
		 */
		void updateNow(UpdateInfo info);
		
		/**
		 * Called by the dialog implementation to initiate an upgrade later accepted operation.
		 * The dialog implementation will update the appropriate preference.
		 */
		void updateLater();
	}
	
	private UpgradePopupDialog.UpdateActionsHandler handler;
	private UpdateInfo info;
	
	@Override
	public void onAttach(Activity activity) {
		// The handler is optional. Without it, clicks still record the popup as shown but trigger
		// no update action.
		if( activity instanceof UpdateActionsHandler ) {
			this.handler = (UpdateActionsHandler) activity;
		}
		
		// Read here so it is ready before onCreateDialog runs.
		this.info = PreferenceStore.getUpdateInfo(activity);
		
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		handler = null;
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final FragmentActivity ctx = getActivity();
		// The fragment hands its own flag on to the dialog, so it is the one that must say false.
		setCancelable(false);
		// A forced update gets only the positive button, so the user cannot choose later.
		return info.forced
				? SingleButtonDialog.create(ctx, 
					info.title, 
					info.message, 
					info.positiveLabel, 
					this, 
					false)
				: TwoButtonDialog.create(ctx, 
					info.title, 
					info.message, 
					info.positiveLabel, 
					this,
					info.negativeLabel, 
					this, 
					false);

	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentActivity ctx = getActivity();
		// After detach there is no context for storing preferences, so the click is dropped.
		if(ctx == null) {
			return;
		}
		
		// Recorded and stored before the handler runs, so the shown state is saved whichever
		// button was pressed.
		info.setPopupShown();
		
		// store record that showed
		PreferenceStore.storeUpdateInfo(ctx, info.asJSON());

		if(DialogInterface.BUTTON_POSITIVE == which) {
			if(handler != null) {
				handler.updateNow(info);
			}
		} else {
			if(handler != null) {
				handler.updateLater();
			}
		}
	}
	
}
