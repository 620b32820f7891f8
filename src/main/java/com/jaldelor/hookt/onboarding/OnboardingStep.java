/*
 * Ordered onboarding wizard steps. Each step holds a title string resource, a next-button label
 * resource, an optional fragment class and a visibility flag. The no-argument constructor gives 0,
 * null and false. The three-argument constructor defaults the label to R.string.next.
 * Introduction, Verification and Exit have no fragment, so isFragment() is false for them.
 */
package com.jaldelor.hookt.onboarding;

import android.support.v4.app.Fragment;

import com.jaldelor.hookt.R;

enum OnboardingStep {
	Introduction,
	Verification(R.string.wizard_title_verification, null, true),
	/**
	 * These steps pass 0 as the next-button label instead of the default.
	 */
	Reaction(R.string.react, 0, OnboardingReactionTutorialFragment.class, true),
	Meaction(R.string.wizard_title_meaction, 0, OnboardingMeactionTutorialFragment.class, true),
	Meaction2(R.string.wizard_title_meaction, 0, OnboardingMeactionFragment.class, true),
	InviteContacts(R.string.wizard_title_invite_contacts, R.string.skip, OnboardingContactsInviteFragment.class, true),
	ShareStatus(R.string.wizard_status_edit, OnboardingStatusShareFragment.class, true),
	Exit,
	;
	
	OnboardingStep() {
		this(0, null, false);
	}
	
	OnboardingStep(int title, Class<? extends Fragment> fragment, boolean visible) {
		this(title, R.string.next, fragment, visible);
	}
	
	OnboardingStep(int title, int next, Class<? extends Fragment> fragment, boolean visible) {
		this.title = title;
		this.next = next;
		this.fragment = fragment;
		this.visible = visible;
	}
	
	public final int title;
	public final int next;
	public final Class<? extends Fragment> fragment;
	public final boolean visible;
	
	public boolean isFragment() {
		return (fragment != null);
	}
}
