package com.jaldelor.hookt.util;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * View helpers of the older generation. The set... helpers return false when the view is null
 * and true when the change was made.
 */
public class airGView {

	private airGView() {}

	/** VISIBLE or GONE. */
	public static boolean setViewVisibility(final View view, final boolean visible) {
		if (view == null)
			return false;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return true;
	}

	public static void setViewEnabled(final View view, final boolean enabled) {
		if (view != null)
			view.setEnabled(enabled);
	}

	/** Gives the view the focus, or takes it away. */
	public static void setFocus(final View view, final boolean focus) {
		if (view == null)
			return;
		if (focus)
			view.requestFocus();
		else
			view.clearFocus();
	}

	public static boolean setImageViewResource(final ImageView view, final int resId) {
		if (view == null)
			return false;
		view.setImageResource(resId);
		return true;
	}

	public static boolean setTextViewText(final TextView view, final String text) {
		if (view == null)
			return false;
		view.setText(text);
		return true;
	}

	/** color is a color resource id when fromResource, else the color itself. */
	public static boolean setTextViewTextColor(final Activity activity, final TextView view, final int color,
			final boolean fromResource) {
		if (view == null)
			return false;
		view.setTextColor(fromResource ? activity.getResources().getColor(color) : color);
		return true;
	}

	public static boolean setViewClickListener(final View view, final View.OnClickListener listener) {
		if (view == null)
			return false;
		view.setOnClickListener(listener);
		return true;
	}

	/** Sets the view's width and height in pixels. */
	public static boolean setViewDimensions(final View view, final int width, final int height) {
		if (view == null)
			return false;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
		return true;
	}

	/** Sets the view's width and height given in dips. */
	public static boolean setViewDimensions(final Activity activity, final View view, final int widthDips,
			final int heightDips) {
		return setViewDimensions(view, dipsToPixels(activity, widthDips), dipsToPixels(activity, heightDips));
	}

	public static void setMenuItemVisibility(final MenuItem item, final boolean visible) {
		if (item != null)
			item.setVisible(visible);
	}

	/** Replaces the field's length limit; its other input filters stay. */
	public static void setEditTextMaxLength(final EditText editText, final int maxLength) {
		if (editText == null)
			return;
		final ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		final InputFilter[] current = editText.getFilters();
		if (current != null)
			for (InputFilter filter : current)
				if (!(filter instanceof InputFilter.LengthFilter))
					filters.add(filter);
		filters.add(new InputFilter.LengthFilter(maxLength));
		editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
	}

	/** Takes the view out of its parent; returns the layout params it had there. */
	public static ViewGroup.LayoutParams removeFromParent(final View view) {
		if (view == null)
			return null;
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		final ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(view);
		return params;
	}

	public static void showSoftKeyboard(final View view, final Context context) {
		showSoftKeyboard(view, context, InputMethodManager.SHOW_IMPLICIT);
	}

	/** flags: InputMethodManager.SHOW_* */
	public static void showSoftKeyboard(final View view, final Context context, final int flags) {
		final InputMethodManager imm = inputMethodManager(context);
		if (view != null && imm != null)
			imm.showSoftInput(view, flags);
	}

	public static void hideSoftKeyboard(final View view, final Context context) {
		hideSoftKeyboard(view, context, 0);
	}

	/** flags: InputMethodManager.HIDE_* (0 for none) */
	public static void hideSoftKeyboard(final View view, final Context context, final int flags) {
		final InputMethodManager imm = inputMethodManager(context);
		if (view != null && imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
	}

	private static InputMethodManager inputMethodManager(final Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private static int dipsToPixels(final Context context, final int dips) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
				context.getResources().getDisplayMetrics()));
	}
}
