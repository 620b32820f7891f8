package com.jaldelor.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Methods for common single-button dialogs
 */
public final class SingleButtonDialog {

	/**
	 * Builds a dialog box with a single button with the text 'OK'
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the dialog message
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final int message, final boolean cancelable) {
		// The OK button only closes the dialog; no caller code runs on the tap.
		return create(ctx, title, message, android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, cancelable);
	}

	/**
	 * Builds and shows a dialog box with a single button with the text 'OK'
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the dialog message
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final int title, final int message, final boolean cancelable) {
		// The dialog is shown at once and the reference is dropped, so the caller cannot dismiss
		// it later. Use create for that.
		create(ctx, title, message, cancelable).show();
	}

	
	/**
	 * Builds a dialog box with a single button.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final int message,
			final int positiveText, final DialogInterface.OnClickListener listener,
			final boolean cancelable) {
		
        // Nothing is shown here. Every create returns an unshown dialog and leaves show() to the
        // caller or the matching show method.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);             
        // Only -1 means no title. Any other value, 0 included, is passed to setTitle as a resource
        // id.
        if( title != -1 )
        	builder.setTitle(title);
        builder.setMessage(message);          
        // This flag controls back-key cancellation only. Outside touches keep the platform
        // default, unlike ListDialog.
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, listener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with a single button.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final int title, final int message,
			final int positiveText, final DialogInterface.OnClickListener listener,
			final boolean cancelable) {
		// Shown at once and nothing is returned, so only the listener can react to the tap.
		create(ctx, title, message, positiveText, listener, cancelable).show();
	}
	
	/**
	 * Builds a dialog box with the 'OK' button in positive button area.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param listener The listener when positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final int title, final int message, final DialogInterface.OnClickListener listener, final boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);   
        
        // The same -1 rule applies. The button text is fixed to the platform OK string.
        if( title != -1 )
        	builder.setTitle(title);
        
        builder.setMessage(message);
        
        builder.setCancelable(cancelable);
        // The caller's listener gets the tap. Unlike the overload without a listener, this one
        // does not call dismiss() itself.
        builder.setPositiveButton(android.R.string.ok, listener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with the 'OK' button in positive button area.
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param message The string resource of the message
	 * @param listener The listener when positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final int title, final int message, final DialogInterface.OnClickListener listener, final boolean cancelable) {
		create(ctx, title, message, listener, cancelable).show();
	}
	
	/**
	 * Builds a dialog box with a single 'OK' button that dismisses it, with the use of char sequences as properties
	 *  
	 * @param ctx The calling context
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final CharSequence title, final CharSequence message, final boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        // This is a reference comparison, not equals(). Only the exact STR_NO_TITLE object
        // suppresses the title; equal text held in another object is shown as the title.
        if( title != DialogConstants.STR_NO_TITLE ) {
        	builder.setTitle(title);
        }
        builder.setMessage(message);        
        
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss is explicit, so this overload closes on OK without any caller listener.
				dialog.dismiss();
			}});
        
        return builder.create();
	}
	
	/**
	 * Builds with create(Context, CharSequence, CharSequence, boolean) and shows the dialog at
	 * once; no reference is kept.
	 */
	public static void show(final Context ctx, final CharSequence title, final CharSequence message, final boolean cancelable) {
		create(ctx, title, message, cancelable).show();
	}
	
	/**
	 * Builds a dialog box with a single 'OK' button with the use of char sequences as properties
	 *  
	 * @param ctx The calling context
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, final CharSequence title, final CharSequence message,
			final DialogInterface.OnClickListener listener, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        // The same identity test as the OK-only overload applies. Equal text in a different object
        // still sets a title.
        if( title != DialogConstants.STR_NO_TITLE ) {
        	builder.setTitle(title);
        }
        builder.setMessage(message);
        
        builder.setCancelable(cancelable);
        // Only the caller's listener runs here; this class does not call dismiss().
        builder.setPositiveButton(android.R.string.ok, listener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with a single 'OK' button with the use of char sequences as properties
	 *  
	 * @param ctx The calling context
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, final CharSequence title, final CharSequence message,
			final DialogInterface.OnClickListener listener, boolean cancelable) {
		create(ctx, title, message, listener, cancelable).show();
	}
	
	/**
	 * Creates a dialog with simple formatting of text
	 * @param resCtx The context that contains the resource strings (ie: Activity)
	 * @param title The title resource of the dialog or -1, otherwise.
	 * @param cancelable true if the dialog is cancelable.
	 * @param message The message resource of the dialog
	 * @param formatArgs The list of arguments, if any.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context resCtx, 
			final int title, final boolean cancelable, final int message,
			Object...formatArgs) {
		
        // Parameter order tells the overloads apart. (title, cancelable, message, args...) lands
        // here, while (title, message, cancelable) picks the fixed OK-only overload.
        final AlertDialog.Builder builder = new AlertDialog.Builder(resCtx);             
        if( title != -1 )
        	builder.setTitle(title);        
        // The message is formatted once, at creation. It goes through formatting even when
        // formatArgs is empty, so a literal % in the resource must be written %%.
        builder.setMessage(resCtx.getString(message, formatArgs));  
        
        builder.setCancelable(cancelable);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}});
        
        return builder.create();
	}
	
	/**
	 * Creates and shows a dialog with simple formatting of text
	 * @param resCtx The context that contains the resource strings (ie: Activity)
	 * @param title The title resource of the dialog or -1, otherwise.
	 * @param cancelable true if the dialog is cancelable.
	 * @param message The message resource of the dialog
	 * @param formatArgs The list of arguments, if any.
	 */
	public static void show(final Context resCtx, 
			final int title, final boolean cancelable, final int message,
			Object...formatArgs) {
		// The varargs array is passed through as it is, so the format arguments reach getString
		// unchanged.
		create(resCtx, title, cancelable, message, formatArgs).show();
	}
	
	
	
	
	
	/**
	 * Builds a dialog box with a single button.
	 * 
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @param message The message resource of the dialog
	 * @param formatArgs The list of arguments, if any.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, 
			final int title, final int positiveText, final boolean cancelable, final DialogInterface.OnClickListener listener, final int message,
			Object...formatArgs) {
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The -1 title rule applies. The message is a format resource, while positiveText stays a
        // plain resource id.
        if( title != -1 )
        	builder.setTitle(title);
        // Formatting happens even with no args, so a % in the message resource must be written %%.
        builder.setMessage(ctx.getString(message, formatArgs));         
        
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, listener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with a single button.
	 * 
	 * 
	 * @param ctx The calling context
	 * @param title The string resource of the title or -1, otherwise.
	 * @param positiveText The string resource of the positive/ok button's text
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @param message The message resource of the dialog
	 * @param formatArgs The list of arguments, if any.
	 */
	public static void show(final Context ctx,
			final int title, final int positiveText, final boolean cancelable, final DialogInterface.OnClickListener listener, final int message,
			Object...formatArgs) {
		create(ctx, title, positiveText, cancelable, listener, message, formatArgs).show();
	}

	/**
	 * Builds a dialog box with a single button with the use of char sequences as properties
	 * 
	 * @param ctx The calling context
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText The text  of the positive button
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 * @return The dialog, not yet shown
	 */
	public static Dialog create(final Context ctx, 
			final CharSequence title, final CharSequence message, final CharSequence positiveText,
			final DialogInterface.OnClickListener listener,
			boolean cancelable) {
			
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        
        // Identity test on STR_NO_TITLE. Here the button text is any CharSequence rather than a
        // resource id.
        if( title != DialogConstants.STR_NO_TITLE ) {
        	builder.setTitle(title);
        }
        builder.setMessage(message);        
        
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, listener);
        
        return builder.create();
	}
	
	/**
	 * Builds and shows a dialog box with a single button with the use of char sequences as properties
	 * 
	 * @param ctx The calling context
	 * @param title The title of the dialog ({@link DialogConstants#STR_NO_TITLE} if no title)
	 * @param message The message of the dialog
	 * @param positiveText The text  of the positive button
	 * @param listener The listener when the positive button is clicked
	 * @param cancelable true if the dialog is cancelable.
	 */
	public static void show(final Context ctx, 
			final CharSequence title, final CharSequence message, final CharSequence positiveText,
			final DialogInterface.OnClickListener listener,
			boolean cancelable) {
		create(ctx, title, message, positiveText, listener, cancelable).show();
	}
	
	
}
