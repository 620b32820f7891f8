/*
 * Turns resource ids or plain strings into AlertDialogs. The overloads pass their arguments down
 * to a few builders that do the work: buildSimpleDialog, the ten-argument buildDialog,
 * buildTwoButtonDialog, buildInputDialog and buildListDialog. They turn ids into text through
 * text(), which calls airGString.getStringResource, and each ends in finish(). finish() applies
 * the cancel flags in a fixed order and then either shows the dialog or only creates it. Nothing
 * is kept between calls, so each call returns an independent dialog.
 */
package com.jaldelor.hookt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputFilter;
import android.widget.EditText;

import com.jaldelor.hookt.R;

import java.util.ArrayList;

/**
 * Builds the alert dialogs of the older generation. Resource ids of -1 leave out the title or the
 * message; a positive button of -1 is a plain OK button, a negative button of -1 is left out.
 * The trailing flags are: cancelable (Back closes the dialog), cancelOnTouchOutside (a touch
 * outside closes a cancelable dialog) and show (the dialog is shown before it is returned;
 * otherwise it is only created, so its views can be looked up).
 */
public class airGDialog {

	/**
	 * The -1 sentinel that the builders compare against title, message, hint and button ids;
	 * text() turns it into null, which setTexts then skips.
	 */
	private static final int NONE = -1;

	private airGDialog() {}

	// ---- simple dialogs: a message and an OK button

	public static AlertDialog buildSimpleDialog(final Context context, final CharSequence title,
			final CharSequence message, final boolean cancelable, final boolean show) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		// The cancelable flag is also passed as cancelOnTouchOutside, so a cancelable simple
		// dialog also closes on a touch outside it.
		return finish(builder, cancelable, cancelable, show);
	}

	public static AlertDialog buildSimpleDialog(final Context context, final int titleResId, final int messageResId,
			final boolean cancelable, final boolean show) {
		// Passes null titleArgs and messageArgs, so both texts are used as the resources give
		// them.
		return buildSimpleDialog(context, titleResId, null, messageResId, null, cancelable, show);
	}

	public static AlertDialog buildSimpleDialog(final Context context, final int titleResId, final int messageResId,
			final String[] messageArgs, final boolean cancelable, final boolean show) {
		return buildSimpleDialog(context, titleResId, null, messageResId, messageArgs, cancelable, show);
	}

	public static AlertDialog buildSimpleDialog(final Context context, final int titleResId, final String[] titleArgs,
			final int messageResId, final String[] messageArgs, final boolean cancelable, final boolean show) {
		final Resources res = context.getResources();
		// A -1 id comes back from text() as null, and the CharSequence overload then leaves out
		// that title or message.
		return buildSimpleDialog(context, text(res, titleResId, titleArgs), text(res, messageResId, messageArgs),
				cancelable, show);
	}

	// ---- dialogs with one or two buttons

	public static AlertDialog buildDialog(final Context context, final int titleResId, final int messageResId,
			final int buttonResId, final boolean cancelable, final boolean show) {
		// With a null listener the button only closes the dialog; touch-outside closing follows
		// cancelable, as in the simple dialogs.
		return buildDialog(context, titleResId, messageResId, buttonResId, null, cancelable, cancelable, show);
	}

	public static AlertDialog buildDialog(final Context context, final int titleResId, final int messageResId,
			final int buttonResId, final DialogInterface.OnClickListener listener, final boolean cancelable,
			final boolean cancelOnTouchOutside, final boolean show) {
		// Passing NONE as the negative id means buildTwoButtonDialog adds no negative button.
		return buildDialog(context, titleResId, messageResId, buttonResId, listener, NONE, cancelable,
				cancelOnTouchOutside, show);
	}

	/** negativeResId names a button that only closes the dialog. */
	public static AlertDialog buildDialog(final Context context, final int titleResId, final int messageResId,
			final int buttonResId, final DialogInterface.OnClickListener listener, final int negativeResId,
			final boolean cancelable, final boolean cancelOnTouchOutside, final boolean show) {
		// The negative listener is null, so the negative button only closes the dialog.
		return buildTwoButtonDialog(context, titleResId, messageResId, buttonResId, listener, negativeResId, null,
				cancelable, cancelOnTouchOutside, show);
	}

	/** Title and message are formatted with their args. */
	public static AlertDialog buildDialog(final Context context, final int titleResId, final String[] titleArgs,
			final int messageResId, final String[] messageArgs, final int buttonResId,
			final DialogInterface.OnClickListener listener, final boolean cancelable,
			final boolean cancelOnTouchOutside, final boolean show) {
		final Resources res = context.getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setTexts(builder, text(res, titleResId, titleArgs), text(res, messageResId, messageArgs));
		// A button id of -1 falls back to the platform's OK string instead of being passed to the
		// builder as an id.
		builder.setPositiveButton(buttonResId == NONE ? android.R.string.ok : buttonResId, listener);
		return finish(builder, cancelable, cancelOnTouchOutside, show);
	}

	public static AlertDialog buildTwoButtonDialog(final Context context, final int titleResId,
			final int messageResId, final int positiveResId, final DialogInterface.OnClickListener positiveListener,
			final int negativeResId, final DialogInterface.OnClickListener negativeListener,
			final boolean cancelable, final boolean cancelOnTouchOutside, final boolean show) {
		final Resources res = context.getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setTexts(builder, text(res, titleResId, null), text(res, messageResId, null));
		builder.setPositiveButton(positiveResId == NONE ? android.R.string.ok : positiveResId, positiveListener);
		// The negative button is added only for a real id; -1 leaves a dialog with one button.
		if (negativeResId != NONE)
			builder.setNegativeButton(negativeResId, negativeListener);
		return finish(builder, cancelable, cancelOnTouchOutside, show);
	}

	public static AlertDialog buildTwoButtonDialog(final Context context, final String title, final String message,
			final String positive, final DialogInterface.OnClickListener positiveListener, final String negative,
			final DialogInterface.OnClickListener negativeListener, final boolean cancelable,
			final boolean cancelOnTouchOutside, final boolean show) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setTexts(builder, title, message);
		builder.setPositiveButton(positive, positiveListener);
		// Here a null string, not -1, leaves out the negative button; the positive string is
		// passed as given.
		if (negative != null)
			builder.setNegativeButton(negative, negativeListener);
		return finish(builder, cancelable, cancelOnTouchOutside, show);
	}

	// ---- input dialog

	/**
	 * A dialog with one text field (R.id.inputDialogInputField) of the given input type,
	 * hint (-1 for none) and maximum length (0 or less for no limit).
	 */
	public static AlertDialog buildInputDialog(final Context context, final int titleResId, final int messageResId,
			final int hintResId, final int inputType, final int maxLength, final int buttonResId,
			final DialogInterface.OnClickListener listener, final boolean cancelable,
			final boolean cancelOnTouchOutside, final boolean show) {
		final Resources res = context.getResources();
		// The field is built in code and given a fixed id, so a listener can find it in the dialog
		// by R.id.inputDialogInputField and read its text.
		final EditText input = new EditText(context);
		input.setId(R.id.inputDialogInputField);
		input.setInputType(inputType);
		input.setSingleLine(true);
		if (hintResId != NONE)
			input.setHint(hintResId);
		if (maxLength > 0)
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setTexts(builder, text(res, titleResId, null), text(res, messageResId, null));
		builder.setView(input);
		builder.setPositiveButton(buttonResId == NONE ? android.R.string.ok : buttonResId, listener);
		return finish(builder, cancelable, cancelOnTouchOutside, show);
	}

	// ---- list dialogs: tapping an item calls the listener with the item's index

	/** Negative item ids are left out, so the index counts only the items shown. */
	public static AlertDialog buildListDialog(final Context context, final int titleResId, final int[] itemResIds,
			final DialogInterface.OnClickListener listener, final boolean cancelable, final boolean show) {
		return buildListDialog(context, text(context.getResources(), titleResId, null), itemResIds, listener,
				cancelable, show);
	}

	/** Negative item ids are left out, so the index counts only the items shown. */
	public static AlertDialog buildListDialog(final Context context, final String title, final int[] itemResIds,
			final DialogInterface.OnClickListener listener, final boolean cancelable, final boolean show) {
		final Resources res = context.getResources();
		// Collects only the ids that are 0 or more; e.g. ids {a, -1, b} give items [a, b], and
		// tapping b reports index 1, not 2.
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		if (itemResIds != null)
			for (final int itemResId : itemResIds)
				if (itemResId >= 0)
					items.add(res.getString(itemResId));
		// A null itemResIds gives an empty item array, so the dialog shows only its title.
		return buildListDialog(context, title, items.toArray(new CharSequence[items.size()]), listener, cancelable,
				show);
	}

	public static AlertDialog buildListDialog(final Context context, final String title, final CharSequence[] items,
			final DialogInterface.OnClickListener listener, final boolean cancelable, final boolean show) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		builder.setItems(items, listener);
		return finish(builder, cancelable, cancelable, show);
	}

	// ---- helpers

	private static String text(final Resources res, final int resId, final String[] args) {
		// args is cast to Object[] so the array itself becomes the varargs array, not one element
		// of it.
		return (resId == NONE) ? null : airGString.getStringResource(res, resId, (Object[]) args);
	}

	private static void setTexts(final AlertDialog.Builder builder, final CharSequence title,
			final CharSequence message) {
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
	}

	private static AlertDialog finish(final AlertDialog.Builder builder, final boolean cancelable,
			final boolean cancelOnTouchOutside, final boolean show) {
		// Cancelability is set on the builder before create(), because create() applies the
		// builder's settings to the new dialog.
		builder.setCancelable(cancelable);
		final AlertDialog dialog = builder.create();
		// setCanceledOnTouchOutside(true) also makes a dialog cancelable, so calling it only for
		// cancelable dialogs keeps a non-cancelable dialog open on outside touches.
		if (cancelable)
			dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		showIf(dialog, show);
		return dialog;
	}

	private static void showIf(final AlertDialog dialog, final boolean show) {
		// Creating without showing builds the content views, so callers can look up views such as
		// the input field before the dialog is shown.
		if (show)
			dialog.show();
		else
			dialog.create();
	}
}
