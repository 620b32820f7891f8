/*
 * Shows a confirmation dialog for turning off all status notifications, with this preference's own
 * title and message. Confirming it tells the user by a short toast, sends the change to the
 * communication service as a bundle, and records the action with Flurry.
 */
package com.jaldelor.hookt.preferences.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.service.GlobalMessage;

/**
 * Mute all status notifications widget
 */
public class MuteStatusPreference extends DialogPreference {
	/**
	 * Ctor
	 */
	public MuteStatusPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Ctor
	 */
	public MuteStatusPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when preparing the dialog builder.  We'll build the custom dialog
	 * content here.
	 */
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder)
	{
		builder.setTitle(R.string.status_mute_all);
		builder.setMessage(R.string.status_mute_all_msg);
		// Setting the positive button here replaces any positive button already on the builder, so
		// this listener is the one that runs when the user confirms.
		builder.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Toast.makeText(getContext(), R.string.status_mute_all_complete, Toast.LENGTH_SHORT).show();
				final Bundle data = new Bundle();
				// The new setting travels as false under the "statusNotifications" key, paired
				// with the BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS message code.
				data.putBoolean("statusNotifications", false);
				AppHelper.sendIntentMessageToCommService(getContext(), data, GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS);
				Flurry.muteAllStatus();
			}
		});
	}
}
