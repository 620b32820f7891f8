package com.jaldelor.hookt.onboarding;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.fragment.AbstractInviteFromAddressbookFragment;

/**
 * The invite step: the address book invite list. Sending the invites completes the step; the
 * wizard's next button, labelled skip, goes on without sending.
 */
public final class OnboardingContactsInviteFragment extends AbstractInviteFromAddressbookFragment implements OnboardingWizardStep {
	private OnboardingWizardActivity wizard = null;

	public OnboardingContactsInviteFragment() {
		super(R.string.invite);
	}

	@Override
	public synchronized void onAttach(Activity activity) {
		// Throws ClassCastException if the host is not the wizard.
		wizard = (OnboardingWizardActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public synchronized void onDetach() {
		wizard = null;
		super.onDetach();
	}

	@Override
	protected void onInvitesSent(int invitesSentToSMS, int invitesSentToEmail, int invitesSentToHookt) {
		Analytics.sentOnboardingInvites(false, invitesSentToHookt, invitesSentToSMS, invitesSentToEmail);

		// Invites that finish after detach do not complete the step.
		if (wizard != null)
			wizard.stepComplete();
	}

	/**
	 * The base class has already told the user; the step stays open for another try or skip.
	 */
	@Override
	protected void onInvitesFailed() {
	}

	@Override
	public boolean onWizardNext() {
		Analytics.sentOnboardingInvites(true, 0, 0, 0);
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}
}
