package com.jaldelor.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaldelor.android.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Dialog} showing a list of items, each with a text and an icon.
 * 
 * The title is given as a CharSequence. Texts may be given as CharSequences
 * or as string resource ints, which are converted to CharSequences.
 *
 * <pre>
 * 		int[] textIds = {
 * 			R.string.text1,
 * 			R.string.text2,
 * 			R.string.text3,
 * 			R.string.text4
 * 		};
 * 		
 * 		int[] iconIds = {
 * 			R.drawable.icon1,
 * 			R.drawable.icon2,
 * 			R.drawable.icon3,
 * 			R.drawable.icon4
 * 		};
 * </pre>
 * 
 * Rules:
 * - text and icon arrays must be of the same length
 * - text and icon list parameters must be ordered according to the the
 *   icon to show.
 */
public final class IconListDialog {
	
	/**
	 * Creates an {@link AlertDialog}
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param texts List of text to show
	 * @param images List of icons to use. See rules
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @return AlertDialog
	 */
	public static Dialog create(final Context context, final CharSequence title, final int texts[], final int images[], final DialogInterface.OnClickListener listener) {
		// This check runs before any item is built, so a mismatch throws without touching
		// resources. A null array throws NullPointerException here.
		if( texts.length != images.length )
			throw new IllegalArgumentException("Mismatched list dimensions");
		
		final ArrayList<IconListItem> items = new ArrayList<IconListItem>();
		// Items keep array order, so the index passed to the listener is also the index into texts
		// and images.
		for( int i=0;i< texts.length;i++ ) {
			// Each id is resolved now. An unknown string id makes getString throw
			// Resources.NotFoundException.
			items.add(new IconListItem(context.getString(texts[i]), images[i]));
		}

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setAdapter(new IconListAdapter(context, items), listener)
			.create();
		
		return dialog;
	}
	
	/**
	 * Creates and shows the dialog
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param texts List of text to show
	 * @param images List of icons to use. See rules
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 */
	public static void show(final Context context, final CharSequence title, final int texts[], final int images[], final DialogInterface.OnClickListener listener) {
		create(context, title, texts, images, listener).show();
	}
	
	/**
	 * Creates an {@link AlertDialog}
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param texts List of text to show
	 * @param images List of icons to use. See rules
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 * @return AlertDialog
	 */
	public static Dialog create(final Context context, final CharSequence title, final CharSequence texts[], final int images[], final DialogInterface.OnClickListener listener) {
		if( texts.length != images.length )
			throw new IllegalArgumentException("Mismatched list dimensions");
		
		final ArrayList<IconListItem> items = new ArrayList<IconListItem>();
		for( int i=0;i< texts.length;i++ ) {
			// The given CharSequences are stored as they are, keeping any styling. A null entry
			// fails later, in toString, when its row is drawn.
			items.add(new IconListItem(texts[i], images[i]));
		}

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setAdapter(new IconListAdapter(context, items), listener)
			.create();
		
		return dialog;
	}
	
	/**
	 * Creates and shows the dialog
	 * 
	 * @param context The calling context
	 * @param title The title of the dialog
	 * @param texts List of text to show
	 * @param images List of icons to use. See rules
	 * @param listener {@link DialogInterface.OnClickListener} listener for responding to item click
	 */
	public static void show(final Context context, final CharSequence title, final CharSequence texts[], final int images[], final DialogInterface.OnClickListener listener) {
		create(context, title, texts, images, listener).show();
	}
	
	/**
	 * A composite class of text and an icon
	 */
	private static class IconListItem {
		/** The text */
		public final CharSequence text;
		
		/** The icon ID */
		public final int icon;
		
		public IconListItem(final CharSequence text, final int icon) {
			this.text = text;
			this.icon = icon;
		}
		
		@Override
		public String toString() {
			// ArrayAdapter puts this value into text1, so it must not return null.
			return this.text.toString();
		}
	}
	
	/**
	 * A specialized array adapter that carries an icon to its view
	 */
	private static class IconListAdapter extends ArrayAdapter<IconListItem> {

		public IconListAdapter(Context context,List<IconListItem> items) {
			// The base adapter fills text1 with toString(). getView looks up the same id to add
			// the icon.
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    final View view = super.getView(position, convertView, parent);
		    
		    final IconListItem iconItem = getItem(position); 	
		    final TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    // The icon is set on every call, including recycled rows, so a reused view never keeps
		    // the previous row's icon. An icon of 0 leaves the row without one.
		    textView.setCompoundDrawablesWithIntrinsicBounds(iconItem.icon, 0, 0, 0);
		    textView.setCompoundDrawablePadding(
		    		getContext().getResources().getDimensionPixelSize(R.dimen.iconlist_spacing));
		    
		    return view;
		}
	}
}
