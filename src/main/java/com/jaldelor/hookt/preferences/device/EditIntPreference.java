package com.jaldelor.hookt.preferences.device;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose value is stored as an int, as DevicePreferences writes and reads the
 * LED durations. The text shown and typed is the number.
 */
public class EditIntPreference extends EditTextPreference {

	public EditIntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the stored int as text, or defaultReturnValue when none is stored
	 */
	@Override
	public String getPersistedString(String defaultReturnValue) {
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}

	/**
	 * Stores the text as an int; text that is not a number is not stored.
	 */
	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
