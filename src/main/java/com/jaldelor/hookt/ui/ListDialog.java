package com.jaldelor.hookt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;

/**
 * Convenience helper for creating AlertDialogs with listed options.
 */
public final class ListDialog {
	
	/**
	 * Build a list dialog with non-formatted title 
	 * 
	 * @param context Android context
	 * @param titleResourceId resource id for dialog title
	 * @param itemResourceIds array of resource ids to use for list items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 * @return built dialog
	 */
	public static Dialog create(final Context context, final int titleResourceId,
			final int[] itemResourceIds,
			final DialogInterface.OnClickListener listener, final boolean cancelable) {
		// Delegates with no title bind values.
		return(create(context, titleResourceId,  null, itemResourceIds, listener, cancelable));
	}
	
	/**
	 * Show a list dialog with non-formatted title
	 * 
	 * @param context Android context
	 * @param titleResourceId resource id for dialog title
	 * @param itemResourceIds array of resource ids to use for list items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 */
	public static void show(final Context context,final   int titleResourceId,
			final int[] itemResourceIds,
			final DialogInterface.OnClickListener listener, boolean cancelable) {
		create(context, titleResourceId,
			itemResourceIds, listener, cancelable).show();
	}

	/**
	 * Build a list dialog with formatted title
	 * 
	 * @param context Android context
	 * @param titleResourceId resource id for dialog title
	 * @param titleBindValues values to bind into the title string
	 * @param itemResourceIds array of resource ids to use for list items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 * @return built dialog
	 */
	public static Dialog create(final Context context,
			final int titleResourceId, final CharSequence[] titleBindValues,
			final int[] itemResourceIds,
			final DialogInterface.OnClickListener listener, final boolean cancelable) {
		final Resources resources = context.getResources();
		
		final ArrayList<String> listItems = new ArrayList<String>();
		// A null id array yields a dialog without items.
		if (itemResourceIds != null) {
			for (final int itemResourceId : itemResourceIds) {
				// Negative ids are skipped. The listener's index then counts only the included
				// items, so later options shift down.
				if (itemResourceId >= 0) {
					listItems.add(airGString.getStringResource(resources, itemResourceId));
				}
			}
		}
		
		// The title is formatted with the bind values before building.
		return (create(context, airGString.getStringResource(resources, titleResourceId, titleBindValues),
			listItems.toArray(new CharSequence[listItems.size()]), listener, cancelable));
	}

	/**
	 * Show a list dialog with formatted title
	 * 
	 * @param context Android context
	 * @param titleResourceId resource id for dialog title
	 * @param titleBindValues values to bind into the title string
	 * @param itemResourceIds array of resource ids to use for list items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 */
	public static void show(final Context context,
			final int titleResourceId, final CharSequence[] titleBindValues,
			final int[] itemResourceIds,
			final DialogInterface.OnClickListener listener, boolean cancelable)
	{
		create(context, titleResourceId,  titleBindValues,
			itemResourceIds, listener, cancelable).show();
	}
	
	/**
	 * Build a list dialog
	 * 
	 * @param context Android context
	 * @param title dialog title
	 * @param items dialog items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 * @return built dialog
	 */
	public static Dialog create(final Context context,
			final CharSequence title, final CharSequence[] items,
			final DialogInterface.OnClickListener listener,
			final boolean cancelable) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		dialogBuilder.setTitle(title);
		// The listener receives the tapped item's index in items.
		dialogBuilder.setItems(items, listener);
		
		return (commonDialogBuilder(context, dialogBuilder, cancelable));
	}

	/**
	 * Show a list dialog
	 * 
	 * @param context Android context
	 * @param title dialog title
	 * @param items dialog items
	 * @param listener callback listener
	 * @param cancelable whether dialog is cancelable
	 */
	public static void show(final Context context,
			final CharSequence title, final CharSequence[] items,
			final DialogInterface.OnClickListener listener,
			final boolean cancelable) {
		create(context, title, items, listener, cancelable).show();
	}

	private static Dialog commonDialogBuilder(final Context context,
			final AlertDialog.Builder dialogBuilder, final boolean cancelable)
	{
		// Only an Activity context is accepted. Anything else throws IllegalArgumentException
		// before the dialog is created.
		if (context instanceof Activity == false) {
			throw new IllegalArgumentException("ListDialog: Supplied context is not an Activity or sub-class");
		}
		
		dialogBuilder.setCancelable(cancelable);

		if (cancelable) {
			// Cancelling only dismisses; this listener does nothing.
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
		}
		final Dialog dialog = dialogBuilder.create();
		// A touch outside cancels only when the dialog is cancelable.
		dialog.setCanceledOnTouchOutside(cancelable);
		
		return (dialog);
	}
}
