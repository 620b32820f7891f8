/*
 * Shows a single-button dialog about a missing Google account, with a message chosen by the
 * caller. instantiate stores the message resource id in the fragment arguments, and onCreateDialog
 * reads it back from there, so the message survives re-creation of the fragment.
 */
package com.jaldelor.hookt.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.R;

public final class GoogleAccountsMissingDialog extends DialogFragment {
	private static final String EXTRA_MESSAGE = "message";
	
	public static GoogleAccountsMissingDialog instantiate(final int messageId) {
		final GoogleAccountsMissingDialog dialog = new GoogleAccountsMissingDialog();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MESSAGE, messageId);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();
		return SingleButtonDialog.create(getActivity(), R.string.no_google_account_title, args.getInt(EXTRA_MESSAGE), false);
	}
}
