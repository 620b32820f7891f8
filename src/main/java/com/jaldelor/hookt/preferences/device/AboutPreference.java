package com.jaldelor.hookt.preferences.device;

import android.content.Context;
import android.preference.Preference;

/**
 * Overriding the default back preference behaviour to allow proprietary
 * persistence.
 */
public class AboutPreference extends Preference {
	/**
	 * Ctor
	 */
	public AboutPreference(final Context context) {
		// Persistence is disabled so nothing is ever written to shared preferences for this entry.
		super(context);
		setPersistent(false);
		setSelectable(true);
	}
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean persistBoolean(final boolean value) { return true; }
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean persistFloat(final float value) { return true; }
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean persistInt(final int value) { return true; }
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean persistLong(final long value) { return true; }
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean persistString(final String value) { return true; }
	
	/**
	 * Override 'persistance'
	 */
	@Override
	protected boolean shouldPersist() { return false; }	
	
	/**
	 * Always false, matching shouldPersist, whatever setPersistent is later given.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}	
}
