package com.jaldelor.hookt.preferences.device;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.DevicePreferences;

/**
 * Reset to defaults widget
 */
public class ResetDefaultsPreference extends DialogPreference {
	/**
	 * Ctor
	 */
	public ResetDefaultsPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Ctor
	 */
	public ResetDefaultsPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when preparing the dialog builder.  We'll build the custom dialog
	 * content here.
	 */
	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder)
	{
		// The title and message are set here. OK and cancel come from the base class, which
		// reports the choice to onDialogClosed.
		builder.setTitle(R.string.reset_defaults);
		builder.setMessage(R.string.reset_defaults_warning);
	}

	/**
	 * Called when the dialog is closed.  Resets the preferences to their defaults when confirmed.
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult)
	{
		if(positiveResult) {
			// Cancelling leaves every preference untouched.
			DevicePreferences.setDefaults(getContext());
			// Passes null as the new value so a change listener can refresh its screen. The
			// listener's return value is ignored, and the reset has already happened.
			callChangeListener(null);
		}
	}
}
