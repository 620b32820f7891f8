/*
 * Shows the first meaction tutorial page in the layout the capture step also uses, filling its
 * title, text and example picture, and keeps a single button that tells the attached wizard the
 * step is complete.
 */
package com.jaldelor.hookt.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;

/**
 * First page of the meaction tutorial: tells what a meaction is, with an example. Its button goes
 * on to OnboardingMeactionFragment, where the user takes one.
 */
public class OnboardingMeactionTutorialFragment extends BaseHooktFragment implements OnboardingWizardStep {
	protected OnboardingWizardActivity wizard = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same layout as OnboardingMeactionFragment, which hides the title and message that
		// this page fills in.
		return inflater.inflate(R.layout.onboarding_meaction_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) view.findViewById(android.R.id.title)).setText(R.string.meaction_card_title);
		((TextView) view.findViewById(android.R.id.message)).setText(R.string.meaction_card_text);
		((ImageView) view.findViewById(android.R.id.icon)).setImageResource(R.drawable.onboarding_fake_example_meaction1);
		// The second button is the capture step's done button; this page needs only the one that
		// goes on.
		view.findViewById(android.R.id.button2).setVisibility(View.GONE);

		final Button next = (Button) view.findViewById(android.R.id.button1);
		next.setText(R.string.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// wizard is set in onAttach and cleared in onDetach, so this click relies on the
				// fragment being attached.
				wizard.stepComplete();
			}
		});
	}

	@Override
	public synchronized void onAttach(Activity activity) {
		// The button completes the step through the wizard.
		if (!(activity instanceof OnboardingWizardActivity)) {
			throw new IllegalArgumentException("activity is not an instance of OnboardingWizardActivity");
		}

		wizard = (OnboardingWizardActivity) activity;

		super.onAttach(activity);
	}

	@Override
	public synchronized void onDetach() {
		// Cleared so a detached fragment keeps no reference to the activity.
		wizard = null;
		super.onDetach();
	}

	@Override
	public boolean onWizardNext() {
		// Nothing has to be done on this page, so the wizard may always move on.
		return true;
	}

	/**
	 * Leaving here exits the meaction card on its first page.
	 */
	@Override
	public boolean onBackPressed() {
		Analytics.cardMeaction(1);
		return true;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}
}
