/*
 * Opens an analytics session in onStart and ends it in onStop, so each session spans the time the
 * preference screen is visible.
 */
package com.jaldelor.hookt.activity.base;

import android.preference.PreferenceActivity;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.analytics.Analytics;

/**
 * Base of the preference screens.
 */
public abstract class BaseHooktPreferenceActivity extends PreferenceActivity {

	/**
	 * getClass() gives the runtime subclass, so each screen logs under its own simple name.
	 */
	protected final Log.Tagged LOG = Log.tag(getClass().getSimpleName());

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sessionStart(this);
	}

	@Override
	protected void onStop() {
		Analytics.sessionEnd(this);
		super.onStop();
	}
}
