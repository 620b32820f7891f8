package com.jaldelor.hookt.onboarding;

import android.support.v4.app.Fragment;

/**
 * One wizard page as seen by OnboardingWizardActivity. The activity asks the page whether next may
 * proceed.
 */
public interface OnboardingWizardStep {
	/**
	 * Called when the user presses the wizard next button.
	 *
	 * @return True or false: can the wizard step continue (i.e., is the user allowed to continue at this point?).
	 */
	public boolean onWizardNext();

	/**
	 * Called when back is pressed.
	 *
	 * @return True or false: did the step handle back?
	 */
	public boolean onBackPressed();

	/**
	 * May return null, as the intro and verification steps do. Then nothing is placed in the
	 * wizard content area.
	 */
	public Fragment getFragment();

	/**
	 * The step title, this value is passed to the fragment via its argument bundle with this key.
	 */
	public static final String ARG_TITLE = "step_title";
	/**
	 * This is set to true via the fragment argument bundle to enable "wizard mode".
	 */
	public static final String ARG_WIZARD_MODE = "wizard_mode";
}
