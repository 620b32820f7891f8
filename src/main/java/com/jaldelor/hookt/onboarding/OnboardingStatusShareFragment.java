/*
 * Acts as a wizard step that immediately hands off to another screen. If MeactionsPack has
 * prefetched items, it opens the share-preview activity; otherwise it opens the status editor,
 * passing the step title from the arguments. The activityLaunched flag is saved and restored
 * across instance state, so onStart does not launch again after a restart or recreation. When a
 * result arrives while the wizard is attached, it logs analytics and completes the step.
 */
package com.jaldelor.hookt.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jaldelor.hookt.activity.HooktStatusEditActivity;
import com.jaldelor.hookt.activity.MeactionSharePreviewActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;

public class OnboardingStatusShareFragment extends BaseHooktFragment implements OnboardingWizardStep {
	private final static String KEY_ALREADY_LAUNCHED_ACTIVITY = "OnboardingStatusShareFragment_launched";
    private OnboardingWizardActivity mWizard = null;
	private final static int MEACTION_SHARE = 1;
	private final static int STATUS_SHARE = 2;
	/**
	 * Set once the activity has been started; it is never cleared in this class.
	 */
	private boolean activityLaunched = false;
	
	@Override public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_ALREADY_LAUNCHED_ACTIVITY, activityLaunched);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		// A null bundle leaves the flag unchanged; onViewStateRestored restores it the same way.
		restoreFromBundle(savedInstance);
		super.onViewCreated(view, savedInstance);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstance) {
		restoreFromBundle(savedInstance);
		super.onViewStateRestored(savedInstance);
	}
	
	private synchronized void restoreFromBundle(Bundle savedInstance) {
		if (savedInstance == null)
			return;
		
		activityLaunched = savedInstance.getBoolean(KEY_ALREADY_LAUNCHED_ACTIVITY, false);
	}
	
    @Override
    public synchronized void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast means a host that is not the wizard fails here with ClassCastException.
        mWizard = (OnboardingWizardActivity) activity;
    }

    @Override
    public synchronized void onDetach() {
        mWizard = null;
        super.onDetach();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	if (activityLaunched)
    		return;
    	
    	FragmentActivity parent = getActivity();
    	// Requires arguments containing "step_title"; missing arguments throw.
    	final String title = getArguments().getString("step_title");
    	final MeactionsPack pack = MeactionsPack.get(parent);
    	final boolean hasPrefetchedMeactions = (pack.size() > 0);
    	
    	final Intent intent;
    	
    	if (hasPrefetchedMeactions) {
    		intent = new Intent(parent, MeactionSharePreviewActivity.class);
    	} else {
    		intent = new Intent(parent, HooktStatusEditActivity.class);
    	}
    	
    	intent.putExtra("title", title);
    	
    	// The request code records which branch was taken.
    	int requestCode = ((true == hasPrefetchedMeactions) ? MEACTION_SHARE : STATUS_SHARE);
    	
    	startActivityForResult(intent, requestCode);
    	activityLaunched = true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A result that arrives after detach is ignored, and the step is not completed.
    	if (mWizard == null)
    		return;
    	
    	// Any request code and any result code, including a cancel, count as completing the step.
    	Analytics.cardMeaction(6);
    	Analytics.cardMeactionShare(MeactionsPack.get(getActivity()).size());
    	mWizard.stepComplete();
    }
    
	@Override
	public boolean onBackPressed() {
		Analytics.cardMeaction(6);
		
		return true;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public boolean onWizardNext() {
		return false;
	}
}
