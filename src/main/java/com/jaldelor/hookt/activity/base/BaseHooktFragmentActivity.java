package com.jaldelor.hookt.activity.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jaldelor.android.ui.dialog.CommonDialogs;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.MeactionSharePreviewActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.async.Listener;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.emotics.MeactionCreator;
import com.jaldelor.hookt.fragment.VerificationOverlayFragment;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.util.DialogUtils;

/**
 * Base of the app's screens. While resumed it is on the event bus and shows the server event
 * dialogs; the action bar's home button goes back. It also hosts the meaction drawer's actions.
 */
public abstract class BaseHooktFragmentActivity extends AppCompatActivity implements MeactionCreator {

	/**
	 * Names the meaction that the meaction tutorial started by replace() is to replace.
	 */
	public static final String EXTRA_REPLACE_MEACTION = "replace";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screens that must not lead back turn this off again.
		final ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.sessionStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HooktApplication.BUS.register(this);
		ServerEventsReceiver.get().register(this);

		if (requiresNetwork()) {
			// Without a network the screen is useless: say so and close it.
			DialogUtils.isNetworkConnected(this, R.string.error_network_message_generic, new CommonDialogs.Callbacks() {
				@Override
				public void onPositiveResponse(final DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		ServerEventsReceiver.get().unregister(this);
		HooktApplication.BUS.unregister(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Analytics.sessionEnd(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			onHomeAction();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The action bar's home button. Goes back, so an open drawer or overlay closes first.
	 */
	public void onHomeAction() {
		onBackPressed();
	}

	/**
	 * Screens that cannot work offline return true; they close after a "no network" dialog.
	 */
	public boolean requiresNetwork() {
		return false;
	}

	public Fragment getFragment(final int id) {
		return getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Runs action at once when the account is verified. Otherwise the verification overlay is
	 * shown, and action runs once the user has verified; cancelling drops it. action may be null.
	 */
	public void ensureVerified(final VerificationTrigger trigger, final Runnable action) {
		if (AccountProvider.isVerified()) {
			if (null != action)
				action.run();
			return;
		}

		VerificationOverlayFragment.start(this, trigger, true).completed(Executors.UI_THREAD, new Listener<User.AccountInfo>() {
			@Override
			public void done(final User.AccountInfo result) {
				if (null != action)
					action.run();
			}

			@Override
			public void failed(final Exception cause) {}
		});
	}

	/**
	 * A new meaction is made in the meaction tutorial.
	 */
	@Override
	public void create() {
		startActivity(meactionTutorial());
	}

	@Override
	public void replace(final String meactionName) {
		startActivity(meactionTutorial().putExtra(EXTRA_REPLACE_MEACTION, meactionName));
	}

	/**
	 * Shares a collage of the meactions.
	 */
	@Override
	public void publish() {
		startActivity(new Intent(this, MeactionSharePreviewActivity.class));
	}

	private Intent meactionTutorial() {
		return new Intent(this, OnboardingWizardActivity.class)
				.setAction(OnboardingWizardActivity.ACTION_MEACTION_TUTORIAL);
	}
}
