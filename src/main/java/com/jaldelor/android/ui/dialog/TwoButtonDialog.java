package com.jaldelor.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A collection of common methods for preparing dialog boxes
 */
public final class TwoButtonDialog {

	/**
	 * Build a dialog box with the options of 'OK' and 'Cancel'
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveListener Listener for when the user taps 'OK'. See {@link DialogInterface.OnClickListener}
	 * @param negativeListener Listener for when the user taps 'Cancel'. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final int message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		// Fills in the platform OK and Cancel strings and defers to the resource-based overload,
		// so -1 still means no title.
		return create(ctx, title, message, android.R.string.ok, positiveListener, android.R.string.cancel, negativeListener, cancelable);
	}
	
	/**
	 * Build AND SHOW a dialog box with the options of 'OK' and 'Cancel'
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveListener Listener for when the user taps 'OK'. See {@link DialogInterface.OnClickListener}
	 * @param negativeListener Listener for when the user taps 'Cancel'. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final int title, final int message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		// Shown at once; the dialog is not returned.
		create(ctx, title, message, positiveListener, negativeListener, cancelable).show();
	}
	
	/**
	 * Build a dialog box with the options of 'OK' and 'Cancel' with parameter formatting.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title
	 * @param positiveListener Listener for when the user taps 'OK'. See {@link DialogInterface.OnClickListener}
	 * @param negativeListener Listener for when the user taps 'Cancel'. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 * @param msgResId The string resource of the message
	 * @param formatArgs The list of arguments, if any.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean cancelable, final int msgResId, Object... formatArgs) {
		// The title id is resolved here, so -1 is not accepted on this path: getString(-1) throws
		// Resources.NotFoundException. The message is formatted even with no args, so a literal %
		// must be written %%. The title is then compared by identity with STR_NO_TITLE.
		return create(ctx, ctx.getString(title), ctx.getString(msgResId, formatArgs), android.R.string.ok, positiveListener, android.R.string.cancel, negativeListener, cancelable);
	}
	
	/**
	 * Build AND SHOW a dialog box with the options of 'OK' and 'Cancel' with parameter formatting.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title
	 * @param positiveListener Listener for when the user taps 'OK'. See {@link DialogInterface.OnClickListener}
	 * @param negativeListener Listener for when the user taps 'Cancel'. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 * @param msgResId The string resource of the message
	 * @param formatArgs The list of arguments, if any.
	 */
	public static void show(final Context ctx, final int title, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean cancelable, final int msgResId, Object... formatArgs) {
		create(ctx, title, positiveListener, negativeListener, cancelable, msgResId, formatArgs).show();
	}
	
	/**
	 * Build a dialog box with the TWO button
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener Listener for when the user taps the positive button. See {@link DialogInterface.OnClickListener}
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener Listener for when the user taps the negative button. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 * @param msgResId The string resource of the message
	 * @param formatArgs The list of arguments, if any.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable, final int msgResId, Object... formatArgs) {
		// This path resolves strings the same way as the OK/Cancel variant. The title must be a
		// real resource, and the message always goes through formatting.
		return create(ctx, ctx.getString(title), ctx.getString(msgResId, formatArgs), positiveText, positiveListener, negativeText, negativeListener, cancelable);
	}
	
	/**
	 * Build AND SHOW a dialog box with the TWO button
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener Listener for when the user taps the positive button. See {@link DialogInterface.OnClickListener}
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener Listener for when the user taps the negative button. See {@link DialogInterface.OnClickListener}
	 * @param cancelable true if the dialog is cancelable.
	 * @param msgResId The string resource of the message
	 * @param formatArgs The list of arguments, if any.
	 */
	public static void show(final Context ctx, final int title, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable, final int msgResId, Object... formatArgs) {
		// As with create, the title must be a real resource, not -1.
		create(ctx, title, positiveText, positiveListener, negativeText, negativeListener, cancelable, msgResId, formatArgs).show();
	}
	
	/**
	 * Builds a dialog box with the use of string resources as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, 
			final int title, final int message, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);             
        // Only -1 skips the title; other values go to setTitle as resource ids.
        if( title != -1 )
        	builder.setTitle(title);
        // The message is a resource id and is not formatted, so a % needs no escaping here.
        builder.setMessage(message);           
        
        // This flag governs back-key cancellation only. Outside-touch behaviour is not set here,
        // unlike ListDialog.
        builder.setCancelable(cancelable);
        // The call order of the two buttons does not affect layout, since each setter fills its
        // own slot. The reversed order in the CharSequence overloads gives the same dialog.
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        
        // Returned unshown; the show overloads call show() on this result.
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with the use of string resources as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, 
			final int title, final int message, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		create(ctx, title, message, positiveText, positiveListener, negativeText, negativeListener, cancelable).show();
	}

	/**
	 * Builds a dialog box with the use of char sequences as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, 
			final CharSequence title, final CharSequence message, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        // This is a reference comparison, not equals(). Only the STR_NO_TITLE object itself
        // suppresses the title; equal text held in another object is shown.
        if( title != DialogConstants.STR_NO_TITLE ) {
        	builder.setTitle(title);
        }
        builder.setMessage(message);        
        
        builder.setCancelable(cancelable);
        // Types are mixed here: the title and message are CharSequences, while the button labels
        // are resource ids.
        builder.setNegativeButton(negativeText, negativeListener);
        builder.setPositiveButton(positiveText, positiveListener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with the use of char sequences as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText The string resource of the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, 
			final CharSequence title, final CharSequence message, final int positiveText, final DialogInterface.OnClickListener positiveListener, final int negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		// Shown at once and the reference is dropped, so dismissing it later requires create
		// instead.
		create(ctx, title, message, positiveText, positiveListener, negativeText, negativeListener, cancelable).show();
	}
	
	
	/**
	 * Builds a dialog box with the use of char sequences as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText To set the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText To set the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final CharSequence title, final CharSequence message, final CharSequence positiveText, final DialogInterface.OnClickListener positiveListener, final CharSequence negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {		
        // Builds directly rather than through the resource overload, so no resource lookup happens
        // and any text can be used.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        // The same identity test applies. A title built at runtime is shown unless it is that
        // exact object.
        if( title != DialogConstants.STR_NO_TITLE ) {
        	builder.setTitle(title);
        }
        builder.setMessage(message);        
        
        builder.setCancelable(cancelable);
        // All four texts are CharSequences here, so the labels can be built at runtime, for
        // example with a count.
        builder.setNegativeButton(negativeText, negativeListener);
        builder.setPositiveButton(positiveText, positiveListener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with the use of char sequences as properties
	 * 
	 * @param ctx The calling context 
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText To set the positive/ok button's text
	 * @param positiveListener The listener when the positive/ok button is clicked
	 * @param negativeText To set the negative/cancel button's text
	 * @param negativeListener The listener when the negative/cancel button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final CharSequence title, final CharSequence message, final CharSequence positiveText, final DialogInterface.OnClickListener positiveListener, final CharSequence negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		// Shown at once; the dialog is not returned to the caller.
		create(ctx, title, message, positiveText, positiveListener, negativeText, negativeListener, cancelable).show();
	}
}
