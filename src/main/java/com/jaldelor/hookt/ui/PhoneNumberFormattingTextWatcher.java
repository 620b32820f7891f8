package com.jaldelor.hookt.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats a phone number field as the user types, the way numbers are written in the given
 * country. For example, with "US" the digits 6502530000 show as "(650) 253-0000".
 */
public final class PhoneNumberFormattingTextWatcher implements TextWatcher {
	private final AsYouTypeFormatter formatter;
	/**
	 * Set while this watcher rewrites the text, so that its own change is not formatted again.
	 */
	private boolean selfChange = false;
	/**
	 * Set once the user types or deletes a single separator: from then on the field is left as
	 * typed, until it is emptied. Otherwise a deleted separator would come straight back. Longer
	 * changes, such as setText or a paste, are formatted.
	 */
	private boolean stopped = false;

	/**
	 * @param countryCode two-letter country code, e.g. "US" or "in"
	 */
	public PhoneNumberFormattingTextWatcher(String countryCode) {
		formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(
				countryCode == null ? "" : countryCode.toUpperCase(Locale.ENGLISH));
	}

	@Override
	public synchronized void afterTextChanged(Editable s) {
		if (stopped) {
			stopped = (s.length() != 0);
			return;
		}
		if (selfChange)
			return;

		// The whole number is typed into the formatter again, keeping only the dialable
		// characters; the separators it puts back replace the ones in the field.
		formatter.clear();
		String formatted = "";
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (android.telephony.PhoneNumberUtils.isNonSeparator(c))
				formatted = formatter.inputDigit(c);
		}

		if (formatted.equals(s.toString()))
			return;

		selfChange = true;
		s.replace(0, s.length(), formatted);
		selfChange = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		stopIfSeparator(s, start, count);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		stopIfSeparator(s, start, count);
	}

	private void stopIfSeparator(CharSequence s, int start, int count) {
		if (!selfChange && count == 1 && !android.telephony.PhoneNumberUtils.isNonSeparator(s.charAt(start)))
			stopped = true;
	}
}
