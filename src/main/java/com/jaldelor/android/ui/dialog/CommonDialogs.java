package com.jaldelor.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaldelor.android.core.util.Device;

/**
 * common dialog box creation
 */
public final class CommonDialogs {
	
	/**
	 * Shows a dialog if there is no network connectivity
	 * 
	 * @param ctx The current Activity
	 * @param titleId The title of the dialog
	 * @param messageId The message of the dialog explaining the situation
	 * @param callbacks The callbacks for the dialog buttons. Can be {@link CommonDialogs#DO_NOTHING_CALLBACKS} but cannot be NULL.
	 * @return true if there is network connectivity, false it otherwise
	 */
	public static boolean checkNetworkDialog(final Context ctx, final int titleId, final int messageId, final Callbacks callbacks) {
		// When the device is connected, no dialog is built and the callbacks are never called.
		if( Device.isNetworkConnected(ctx))
			return true;
		
		// no internet connectivity
        new AlertDialog.Builder(ctx)
        .setTitle(titleId)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// Callbacks are used only when OK is tapped, so a null one fails at that tap, not
        		// when this method is called.
        		callbacks.onPositiveResponse(dialog);
        	}})
        	.show();
        
        // Returns while the dialog is still showing. The caller learns of the tap only through the
        // callbacks.
        return false;
	}
	
	/**
	 * Set of callbacks for this class
	 */
	public static class Callbacks {
		public void onPositiveResponse(DialogInterface themDialog){}
	}
	
	/** Callbacks that do nothing */
	public static final Callbacks DO_NOTHING_CALLBACKS = new Callbacks();
}
