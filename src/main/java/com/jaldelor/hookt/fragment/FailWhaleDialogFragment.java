/*
 * Shows a full-screen dialog that cannot be cancelled, with a TextView inflated from a layout as
 * its body. isFailWhaleRequested tests a response's status and error codes. start() launches the
 * dialog through the base class's generic launcher.
 */
package com.jaldelor.hookt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.base.BaseHooktDialogFragment;

import org.apache.http.HttpStatus;

/**
 * Displays the Hookt Fail Whale
 *
 */
public class FailWhaleDialogFragment extends BaseHooktDialogFragment {
	/**
	 * Factory method to start dialog instance
	 */
	public static void start(BaseHooktFragmentActivity activity) {
		start(FailWhaleDialogFragment.class, activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_hookt_full_screen_dialog);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final TextView fwTex = (TextView)getActivity().getLayoutInflater().inflate(R.layout.fail_whale_dialog, null, false);
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.fail_whale_title).
				setView(fwTex).create();
		
		// On API level 10 (Gingerbread MR1) and lower, the text is set to white. Newer levels keep
		// the layout's own color.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			fwTex.setTextColor(Color.WHITE);
		
		return dialog;
	}
	
	/**
	 * Return whether we should display a fail whale for the supplied status and error codes
	 */
	public static boolean isFailWhaleRequested(int statusCode, int errorCode) {
		// True only for HTTP 503 paired with error code -4. For example, 503 with any other error
		// code, or 500 with -4, returns false.
		return statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE && errorCode == -4;
	}
}
