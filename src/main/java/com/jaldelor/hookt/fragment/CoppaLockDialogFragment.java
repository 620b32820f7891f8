/*
 * Shows a full-screen alert that cannot be cancelled, whose only button opens the COPPA
 * information link in a viewing activity. start() hands this class to the base dialog fragment's
 * generic launcher. onCreate sets the style before onCreateDialog builds the alert, and the
 * fragment itself listens for the button.
 */
package com.jaldelor.hookt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jaldelor.hookt.Constants;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.base.BaseHooktDialogFragment;

public class CoppaLockDialogFragment extends BaseHooktDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Factory method to start dialog instance
	 */
	public static void start(BaseHooktFragmentActivity activity) {
		start(CoppaLockDialogFragment.class, activity);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_hookt_full_screen_dialog);
		// Back presses and outside taps do not dismiss the dialog.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		
		return new AlertDialog.Builder(activity).setTitle(R.string.coppa_title).
				setMessage(R.string.coppa_message).setPositiveButton(R.string.more_info, this).
				create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is registered, so the button id in which is not checked.
		startActivity(new Intent(Intent.ACTION_VIEW, Constants.COPPA_URL));
	}
}
