package com.jaldelor.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Creates list {@link AlertDialog} instances from string resources or raw strings.
 * 
 *  <br /><br />
 *  <b>Optional properties:</b><br />
 *  <br />Cancelable: <i>If true, an onCancelListener is set with an empty implementation and
 *  outside touches cancel the dialog. Otherwise does nothing</i> 
 *
 */
public final class ListDialog {

	/**
	 * Creates an {@link AlertDialog}
	 * 
	 * @param context The calling context
	 * @param title The string resource of the dialog title
	 * @param options The array of options to choose from. NOTE: for raw strings, see {@link #create(Context, CharSequence, CharSequence[], android.content.DialogInterface.OnClickListener, boolean)}
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 * @return AlertDialog
	 */
	public static Dialog create(final Context context, final int title, final int options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {
		// Delegates with null formatArgs, so the title resource is used without format arguments.
		return create(context, title, null, options, listener, cancelable);
	}
	
	/**
	 * Creates and shows the dialog
	 * 
	 * @param context The calling context
	 * @param title The string resource of the dialog title
	 * @param options The array of options to choose from. NOTE: for raw strings, see {@link #create(Context, CharSequence, CharSequence[], android.content.DialogInterface.OnClickListener, boolean)}
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 */
	public static void show(final Context context, final int title, final int options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {
		create(context, title, options, listener, cancelable).show();
	}

	/**
	 * Creates an {@link AlertDialog}
	 * 
	 * @param context The calling context
	 * @param title The string resource of the dialog title
	 * @param formatArgs The format arguments for the title, if any.
	 * @param options The array of options to choose from. Negative resource ids are skipped.
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 * @return AlertDialog
	 */
	public static Dialog create(final Context context, final int title, final Object[] formatArgs, final int options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {
		final ArrayList<String> list = new ArrayList<String>();
		// A null options array gives a dialog with no items rather than an exception.
		if( options != null ) {
			for( int opt : options ) {
				// Skipped entries shift positions. For options {a, -1, b}, tapping b passes which
				// = 1, not 2, so the listener's index refers to the filtered list.
				if( opt >= 0 )
					list.add(context.getString(opt));
			}
		}
		
		// Every int-based variant ends in the CharSequence create, so the Activity check in
		// commonDialogBuilder applies to them too.
		return create(context,
				context.getString(title, formatArgs),
				list.toArray(new CharSequence[list.size()]), listener, cancelable);
	}
	
	/**
	 * Creates and shows the dialog
	 * 
	 * @param context The calling context
	 * @param title The string resource of the dialog title
	 * @param formatArgs The format arguments for the title, if any.
	 * @param options The array of options to choose from. NOTE: for raw strings, see {@link #create(Context, CharSequence, CharSequence[], android.content.DialogInterface.OnClickListener, boolean)}
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 */
	public static void show(final Context context, final int title, final Object[] formatArgs, final int options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {
		create(context, title, formatArgs, options, listener, cancelable).show();
	}
	
	/**
	 * Creates an {@link AlertDialog}
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param options The array of options to choose from
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 * @return AlertDialog
	 */
	public static Dialog create(final Context context, final CharSequence title, final CharSequence options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
    	// The listener receives the tapped index into options.
    	builder.setItems(options, listener);

    	return commonDialogBuilder( context, builder, cancelable);
	}
	
	/**
	 * Creates and shows the dialog
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param options The array of options to choose from
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 */
	public static void show(final Context context, final CharSequence title, final CharSequence options[], final DialogInterface.OnClickListener listener, final boolean cancelable) {
		create(context, title, options, listener, cancelable).show();
	}

	/**
	 * Applies the steps shared by all dialogs of this class to the builder
	 * and creates the dialog.
	 * 
	 * @param context The calling context; must be an {@link Activity}
	 * @param builder An instance of AlertDialog.Builder
	 * @param cancelable true if the dialog is cancelable <b>as well as</b> outside touches.
	 * @return An {@link AlertDialog}.
	 */
	private static Dialog commonDialogBuilder(final Context context, final AlertDialog.Builder builder, final boolean cancelable) {
		// Thrown after the builder has been made but before create(), so no dialog exists when it
		// fails.
		if( ! (context instanceof Activity ))
			throw new IllegalArgumentException("ListDialog: Supplied context is not an Activity or sub-class");
		
		// Back-key cancellation follows this flag.
		builder.setCancelable(cancelable);
        
        if( cancelable ) {
        	// This cancel listener does nothing, so cancelling triggers no code here. Callers who
        	// need to react must set their own listener on the returned dialog.
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {}
			});        
        }
        final Dialog dialog = builder.create();
        // Outside-touch cancellation is a Dialog setting, not a Builder one, so it is applied
        // after create() and tied to the same flag. With false, outside touches do not close the
        // dialog.
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
	}
}
