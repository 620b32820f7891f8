/*
 * Runs the onboarding wizard as a fragment activity. Static helpers decide whether onboarding is
 * needed and which step names go into the launch intent, and the activity turns those names, or a
 * fixed tutorial list, into an OnboardingWizard. The wizard holds the ordered step list and an
 * index into it. resume() maps the current step to an OnboardingWizardStep handler, swaps its
 * fragment into the content view and updates the title bar; onStepComplete() saves progress to
 * OnboardingPreferences, advances the index and resumes. The start button, the next button, the
 * share icon and a verified-account event all advance through onStepComplete, and a step with no
 * handler marks onboarding complete and finishes with RESULT_OK.
 */
package com.jaldelor.hookt.onboarding;

import static com.jaldelor.hookt.onboarding.OnboardingStep.Exit;
import static com.jaldelor.hookt.onboarding.OnboardingStep.Introduction;
import static com.jaldelor.hookt.onboarding.OnboardingStep.InviteContacts;
import static com.jaldelor.hookt.onboarding.OnboardingStep.Meaction;
import static com.jaldelor.hookt.onboarding.OnboardingStep.Meaction2;
import static com.jaldelor.hookt.onboarding.OnboardingStep.Reaction;
import static com.jaldelor.hookt.onboarding.OnboardingStep.ShareStatus;
import static com.jaldelor.hookt.onboarding.OnboardingStep.Verification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.fragment.VerificationOverlayFragment;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.server.api.User;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity} specific to running the onboarding wizard.
 *
 */
public final class OnboardingWizardActivity extends BaseHooktFragmentActivity implements View.OnClickListener {
	/**
	 * Log tag shared by the activity, the nested wizard and the static helpers.
	 */
	static final String LOGTAG = "Onboarding";

	/**
	 * Intent actions that run a short tutorial from a fixed step list instead of the step names in
	 * the intent extras.
	 */
	public static final String ACTION_REACTION_TUTORIAL = "com.jaldelor.hookt.ACTION_REACTION_TUTORIAL";
	public static final String ACTION_MEACTION_TUTORIAL = "com.jaldelor.hookt.ACTION_MEACTION_TUTORIAL";

	/**
	 * Version recorded when the wizard exits; shouldStart skips onboarding once the last completed
	 * version is at least this value.
	 */
	public static final int CURRENT_ONBOARDING_VERSION = 2;

	private static final String KEY_LAST_STEP = "onboarding_state_last_step";
	/**
	 * The step-names and restore keys are used both as intent extras and as saved-state keys, so a
	 * saved bundle can be fed straight to the wizard's bundle constructor.
	 */
	private static final String EXTRA_ONBOARDING_STEP_NAMES_ARRAY = "onboarding_steps_array";
	private static final String EXTRA_RESTORE = "restore";
	private static final String EXTRA_SHORTENED_ONBOARDING = "shortened_onboarding";
	/**
	 * Resource id meaning a step has no title or no next button; updateTitle hides the matching
	 * view for it.
	 */
	public static final int RES_ID_NONE = 0;

	private View background, titleBar;
	private Button start;
	private ImageView share, next;
	private User.AccountInfo accountInfo;
	private TextView title;
	private OnboardingWizard wizard;
	/**
	 * Handler of the step on screen, set by resume(); null before the first step or once no
	 * handler results, and while null the next button does nothing.
	 */
	private OnboardingWizardStep showingNowStep = null;
	private boolean shortenedOnboarding;
	/**
	 * Cleared at the start of each next-button press and set when that press completes a step;
	 * read by nextStepOrFlagForTermination during the resume that follows.
	 */
	private boolean viaNextButton;
	private final Log.Tagged LOG = Log.tag(LOGTAG);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_onboarding_wizard);
		initLayout();

		final Intent intent = getIntent();

		// Account value read once here; launchVerifyMaybe checks this value, not the one delivered
		// to when().
		accountInfo = AccountProvider.info();
		shortenedOnboarding = intent.getBooleanExtra(EXTRA_SHORTENED_ONBOARDING, false);

		// Tutorial paths: a fixed list ending in Exit, with the index forced to 0 so any saved
		// progress the constructor read is ignored.
		if (ACTION_REACTION_TUTORIAL.equals(intent.getAction())) {
			final ArrayList<OnboardingStep> tutorial = new ArrayList<>();
			tutorial.add(Reaction);
			tutorial.add(Exit);

			wizard = new OnboardingWizard(this, tutorial);
			wizard.setStep(0);

			wizard.resume();

		} else if (ACTION_MEACTION_TUTORIAL.equals(intent.getAction())) {
			final ArrayList<OnboardingStep> tutorial = new ArrayList<>();
			tutorial.add(Meaction);
			tutorial.add(Meaction2);
			tutorial.add(ShareStatus);
			tutorial.add(Exit);

			wizard = new OnboardingWizard(this, tutorial);
			wizard.setStep(0);

			wizard.resume();

		} else {
			// A fresh launch builds steps from the intent's names, with the restore flag falling
			// back to the account's restored state; a recreated activity rebuilds from the names
			// and flag saved in onSaveInstanceState.
			if (savedInstanceState == null) {
				// new wizard
				wizard = new OnboardingWizard(this,
						intent.getStringArrayExtra(EXTRA_ONBOARDING_STEP_NAMES_ARRAY),
						intent.getBooleanExtra(EXTRA_RESTORE, accountInfo.isRestored()));
			} else {
				// restore wizard
				wizard = new OnboardingWizard(this, savedInstanceState);
			}

			wizard.resume();

			if (savedInstanceState == null) {
				Analytics.onboardGetStarted(false);

			} else {
				// Runs after resume(), so it sets the index that the next onStepComplete saves and
				// advances from, without showing a different step now.
				restoreFromBundle(savedInstanceState);
			}
		}

	}

	private void initLayout() {
		background = findViewById(android.R.id.background);
		titleBar = findViewById(android.R.id.primary);
		title = (TextView) findViewById(android.R.id.title);
		share = (ImageView) findViewById(R.id.menu_share);
		next = (ImageView) findViewById(R.id.next);
		next.setOnClickListener(this);

		// The start button leaves the Introduction step: it disables itself so a second tap cannot
		// complete a further step, hides the intro background and completes the step.
		start = (Button) findViewById(android.R.id.button1);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				start.setEnabled(false);
				background.setVisibility(View.GONE);
				wizard.onStepComplete(Activity.RESULT_OK);
				Analytics.onboardGetStarted(true);
			}
		});

		// Hidden until launchIntro shows it; the wizard constructors also hide it when continuing
		// past saved progress.
		background.setVisibility(View.GONE);
	}

	/**
	 * Next-button handler: completes the shown step only if the step agrees. If no step is
	 * showing, it returns with the button still disabled.
	 */
	@Override
	public synchronized void onClick(final View v) {
		viaNextButton = false;

		// Disabled against double taps. It is re-enabled here when the step refuses to
		// continue, or once the wizard has moved on.
		next.setEnabled(false);

		if (null == showingNowStep) {
			return;
		}

		if (!showingNowStep.onWizardNext()) {
			next.setEnabled(true);
			LOG.d("Step is not complete. Will not dismiss");
			return;
		}

		// Set before stepComplete so the resume() it triggers knows this completion came from the
		// next button.
		viaNextButton = true;
		stepComplete();
		next.setEnabled(true);
	}

	public void stepComplete() {
		wizard.onStepComplete(RESULT_OK);
	}

	/**
	 * True when the launch or saved flag said restore or an earlier app version has run; tutorial
	 * wizards leave it false.
	 */
	public boolean isRestore() {
		return wizard.isRestore;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The step index, the shortened flag, the step names and the restore flag are saved here.
		outState.putInt(KEY_LAST_STEP, wizard.currentStep);
		outState.putBoolean(EXTRA_SHORTENED_ONBOARDING, shortenedOnboarding);
		// The names come from the live list, which ends in Exit; parsing drops Exit and appends it
		// once, so rebuilding does not duplicate it.
		outState.putStringArray(EXTRA_ONBOARDING_STEP_NAMES_ARRAY, toStepNames(wizard.steps.toArray(new OnboardingStep[0])));
		outState.putBoolean(EXTRA_RESTORE, wizard.isRestore);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		restoreFromBundle(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Applies the saved shortened flag and step index, defaulting to 0; a null bundle leaves the
	 * state unchanged.
	 */
	private void restoreFromBundle(final Bundle savedInstanceState) {
		if (null == savedInstanceState) {
			return;
		}

		shortenedOnboarding = savedInstanceState.getBoolean(EXTRA_SHORTENED_ONBOARDING, false);
		wizard.setStep(savedInstanceState.getInt(KEY_LAST_STEP, 0));
	}

	@Override
	public void onBackPressed() {
		if (wizard.currentStep() == Verification) {
			/*
			 * During verification let the host handle back first, then resume the wizard.
			 */
			super.onBackPressed();
			// Reruns the Verification step: launchVerifyMaybe completes it if the account is
			// verified by now, otherwise it starts the verification overlay again.
			wizard.resume();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Shows or hides the title bar and next button for the current step and returns the formatted
	 * title, or null when the step has no title. A step whose title string is empty hides the bar
	 * and returns null before the next button's visibility is touched.
	 */
	private String updateTitle() {
		final OnboardingStep step = wizard.currentStep();
		final String title;

		if (RES_ID_NONE == step.title) {
			titleBar.setVisibility(View.GONE);
			title = null;

		} else {
			final String subtitle = getString(step.title);

			if (TextUtils.isEmpty(subtitle)) {
				titleBar.setVisibility(View.GONE);
				return null;

			}

			title = getString(R.string.onboarding_wizard_title_format, subtitle);

			titleBar.setVisibility(View.VISIBLE);

			this.title.setText(title);

			// the share action completes the current step
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					stepComplete();
				}
			});
		}

		if (RES_ID_NONE == step.next) {
			// INVISIBLE keeps the button's layout space, unlike the GONE used for the title bar.
			next.setVisibility(View.INVISIBLE);
		} else {
			next.setVisibility(View.VISIBLE);
		}

		return null != title ? title.toString() : null;
	}

	public void setShareVisibility(final int visibility) {
		share.setVisibility(visibility);
	}

	/**
	 * Handler for Introduction: shows the intro background. The step has no fragment, so resume()
	 * removes any shown fragment; it always lets next continue and never handles back.
	 */
	private OnboardingWizardStep launchIntro() {
		background.setVisibility(View.VISIBLE);
		return new OnboardingWizardStep() {
			@Override
			public Fragment getFragment() {
				return null;
			}

			@Override
			public boolean onBackPressed() {
				return false;
			}

			@Override
			public boolean onWizardNext() {
				return true;
			}
		};
	}

	/**
	 * Event bus subscriber for account updates. It acts only during Verification and only once the
	 * account is verified, logging a restored or new account before completing the step; an
	 * unverified update leaves the step waiting.
	 */
	@Subscribe
	public void when(final User.AccountInfo accountInfo) {
		if (wizard.currentStep() != Verification) {
			return;
		}

		if (accountInfo.isVerified()) {
			if (accountInfo.isRestored()) {
				Analytics.onboardingVerificationExit("Restore");
			} else {
				Analytics.onboardingVerificationExit("New");
			}

			wizard.onStepComplete(Activity.RESULT_OK);

		}
	}

	/**
	 * Handler for Verification. Restored accounts are logged as a restore exit up front. An
	 * already verified account completes the step at once, which advances and resumes the next
	 * step inside this call, and null tells resume() to return without touching fragments.
	 * Otherwise the verification overlay starts and the returned handler refuses next, so only the
	 * when() event ends the step.
	 */
	private OnboardingWizardStep launchVerifyMaybe() {
		if (accountInfo.isRestored()) {
			Analytics.onboardingVerificationExit("Restore");
		}

		if (accountInfo.isVerified()) {
			LOG.i("Already verified. Skipping verification.");
			if (!accountInfo.isRestored()) {
				Analytics.onboardingVerificationExit("New");
			}
			wizard.onStepComplete(Activity.RESULT_OK);
			return null;
		}

		VerificationOverlayFragment.start(this, VerificationTrigger.ONBOARDING, true);

		return new OnboardingWizardStep() {
			@Override
			public Fragment getFragment() {
				return null;
			}

			@Override
			public boolean onBackPressed() {
				return false;
			}

			@Override
			public boolean onWizardNext() {
				return false;
			}
		};
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return false;
	}

	/**
	 * Launches onboarding for a result when shouldStart agrees and returns whether it did; the
	 * restore extra comes from AccountProvider, not from the passed accountInfo.
	 */
	public static boolean startIfNeeded(final Activity context, final User.AccountInfo accountInfo, final int requestCode)
			throws IllegalStateException {

		final boolean should = shouldStart(context, accountInfo);

		Log.d(LOGTAG, "%s onboarding with %s",
				should ? "Starting" : "Not starting", accountInfo);

		if (!should) {
			return false;
		}

		/*
		 * need to determine which onboarding experience, shortened or full.
		 *
		 * If they were restored, or if they have already seen full onboarding, give them the shorter experience.
		 *
		 * Otherwise do the full experience.
		 */
		final Intent intent = getBaseOnboardingIntent(context);
		final boolean restored = AccountProvider.isRestored();

		intent.putExtra(EXTRA_RESTORE, restored);

		if (restored || OnboardingPreferences.isComplete(context)) {
			addShortendOnboardingExperience(intent);
		} else {
			addFullOnboardingExperience(intent);
		}

		context.startActivityForResult(intent, requestCode);

		return true;
	}

	private static Intent getBaseOnboardingIntent(final Context context) {
		return new Intent(context, OnboardingWizardActivity.class);
	}

	/**
	 * Always launches the full flow and puts no restore extra, so onCreate falls back to the
	 * account's restored state.
	 */
	public static void start(final Activity context, final int requestCode) {
		final Intent intent = getBaseOnboardingIntent(context);
		addFullOnboardingExperience(intent);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Unverified accounts get Verification between Introduction and InviteContacts; Exit is
	 * appended when the names are parsed.
	 */
	private static void addFullOnboardingExperience(final Intent intent) {
		final OnboardingStep[] flow = { Introduction, InviteContacts};
		final OnboardingStep[] leadingFlow = { Introduction, Verification, InviteContacts};

		intent.putExtra(EXTRA_ONBOARDING_STEP_NAMES_ARRAY, toStepNames(!AccountProvider.isVerified() ? leadingFlow : flow) );
	}

	/**
	 * An empty name list parses to just Exit, unless preferences hold in-progress steps, which
	 * extractSteps uses instead.
	 */
	private static void addShortendOnboardingExperience(final Intent intent) {
		intent.putExtra(EXTRA_ONBOARDING_STEP_NAMES_ARRAY, toStepNames(new OnboardingStep[] {} ));
		intent.putExtra(EXTRA_SHORTENED_ONBOARDING, true);
	}

	private static String[] toStepNames(final OnboardingStep[] flow) {
		final String[] names = new String[flow.length];

		for (int i = 0; i < flow.length; i++) {
			names[i] = flow[i].name();
		}

		return names;
	}

	/**
	 * Decides whether to onboard. Missing or unregistered accounts never do, and neither does a
	 * last completed version at or above CURRENT_ONBOARDING_VERSION. Example: last version 0 with
	 * no meactions returns true through the delta check; version 0 with meactions falls through to
	 * the in-progress, completed and account-status checks.
	 */
	private static boolean shouldStart(final Context context, final User.AccountInfo info) {
		if ((null == info) || !info.isRegistered()) {
			Log.d(LOGTAG, "NO Onboarding: No account info or account info not registered");
			return false;
		}

		// migration logic

		final int lastOnboarded = OnboardingPreferences.getLastCompletedOnboardingVersion(context);

		if (CURRENT_ONBOARDING_VERSION <= lastOnboarded) {
			Log.d(LOGTAG, "NO Onboarding: current version completed");
			return false;

		} else if (isDeltaOnboardingNeeded(context, lastOnboarded)) {
			Log.d(LOGTAG, "YES Onboarding: older version completed");
			return true;
		}

		// typical logic

		if (OnboardingPreferences.inProgress(context)) {
			Log.d(LOGTAG, "YES Onboarding: previous wizard interrupted");
			return true;

		} else if (OnboardingPreferences.isComplete(context)) {
			Log.d(LOGTAG, "NO Onboarding: already complete");

			// onboard again if the device has no meactions
			return yesIfHasNoMeactions(context);

		} else {
			// The listed statuses onboard only when no meactions are stored; any other status
			// always onboards.
			switch (info.status()) {
				case NO_ACOUNT_RECOVERING:
				case NO_LOCKED_ACCOUNT:
				case YES_REASON_UNKNOWN:
				case YES_IS_AUTO_VERIFIED:
				case YES_IS_VERIFIED:
					Log.d(LOGTAG, "NO Onboarding: Account status: %s", info.status());
					return yesIfHasNoMeactions(context);
				default:
					Log.d(LOGTAG, "YES Onboarding: Account status: %s", info.status());
					return true;
			}
		}
	}

	/**
	 * Only a last version of 0 can need delta onboarding, and then only with no meactions; any
	 * other earlier version returns false and the typical checks decide.
	 */
	private static boolean isDeltaOnboardingNeeded(final Context context, final int lastOnboarded) {
		if (0 == lastOnboarded) {
			return yesIfHasNoMeactions(context);

		}

		return false;
	}

	private static boolean yesIfHasNoMeactions(final Context context) {
		return MeactionsPack.get(context).size() == 0;
	}

	public static void reset(final Context context) {
		OnboardingPreferences.reset(context);
	}

	/**
	 * Ordered step list with an index and a restore flag; the host activity drives it through
	 * resume() and onStepComplete().
	 */
	private static final class OnboardingWizard {
		private final OnboardingWizardActivity host;
		private final List<OnboardingStep> steps;
		private final Log.Tagged LOG = Log.tag(LOGTAG);
		public boolean isRestore;

		/**
		 * Number of steps marked visible, fixed at construction.
		 */
		final int totalSteps;
		private int currentStep;
		/**
		 * 0 when the list starts with Introduction, else 1, so getStepNumber numbers the first
		 * non-intro step 1 either way. Example: [Introduction, InviteContacts, Exit] at index 1
		 * gives 1; [Reaction, Exit] at index 0 gives 1.
		 */
		private final int stepOffset;

		/**
		 * Tutorial constructor: uses the given list as is, reads the saved index from preferences
		 * and leaves isRestore false.
		 */
		OnboardingWizard(final OnboardingWizardActivity host, final ArrayList<OnboardingStep> customSteps) {
			this.host = host;
			steps = customSteps;
			currentStep = OnboardingPreferences.currentStep(this.host);
			totalSteps = countVisibleSteps();

			// Preferences hold the last completed index, so a non-zero value hides the intro
			// background. Example: a saved 2 continues at index 3.
			if (0 != currentStep) {
				this.host.background.setVisibility(View.GONE);

				// continue after the last saved step
				currentStep++;
			}

			stepOffset = (Introduction == steps.get(0)) ? 0 : 1;
		}


		/**
		 * @param stepNames The full set of ordered enum step names (correspond with {@link OnboardingStep}s).
		 */
		OnboardingWizard(final OnboardingWizardActivity host, final String[] stepNames, final boolean restore) {
			// Steps come from preferences when a wizard was in progress, else from the names.
			// Unusable in-progress steps mark onboarding complete, reset the index to 0 and fall
			// back to parsing the names.
			this.host = host;
			currentStep = OnboardingPreferences.currentStep(this.host);

			final List<OnboardingStep> extractedSteps = extractSteps(this.host, stepNames);

			if (null == extractedSteps) {
				LOG.e("Unable to restore onboarding progress. Soup = not for you!");
				currentStep = 0;

				this.steps = getFullSetOnboardingSteps(stepNames);

			} else {
				this.steps = extractedSteps;
			}

			totalSteps = countVisibleSteps();
			if (0 != currentStep) {
				this.host.background.setVisibility(View.GONE);

				// continue after the last saved step
				currentStep++;
			}

			// Restore mode also holds when the last executed app version is non-zero.
			this.isRestore = restore || 0 != PreferenceStore.getLastExecutedVersion(this.host, 0);
			stepOffset = (Introduction == steps.get(0)) ? 0 : 1;
		}

		public int getStepNumber() {
			return currentStep + stepOffset;
		}

		/**
		 * Goes through the names constructor, so in-progress preferences still take precedence
		 * over the saved names and the index still comes from preferences until restoreFromBundle
		 * overrides it.
		 */
		OnboardingWizard(final OnboardingWizardActivity host, final Bundle savedState) {
			this(host, savedState.getStringArray(EXTRA_ONBOARDING_STEP_NAMES_ARRAY), savedState.getBoolean(EXTRA_RESTORE, false));
		}

		/*
		 * count the steps marked visible
		 */
		private int countVisibleSteps()  {
			int i = 0;
			for (final OnboardingStep step  : steps) {
				if (step.visible) {
					i++;
				}
			}
			return i;
		}

		/**
		 * Returns in-progress steps as an unmodifiable list, null when in progress but nothing
		 * usable is saved, or the parsed names otherwise.
		 */
		private static List<OnboardingStep> extractSteps(final Context context, final String[] fullSet) {
			if (OnboardingPreferences.inProgress(context)) {
				final List<OnboardingStep> savedSteps = OnboardingPreferences.restoreSteps(context);
				if (null !=  savedSteps && savedSteps.size() > 0) {
					return Collections.unmodifiableList(savedSteps);
				}
				/*
				 * no usable saved steps:
				 * set complete so we don't try again.
				 */
				OnboardingPreferences.setComplete(context, CURRENT_ONBOARDING_VERSION);
				return null;
			}

			return getFullSetOnboardingSteps(fullSet);
		}

		/**
		 * Parses names into steps in order, dropping unknown names and any Exit, then appends Exit
		 * once. Example: [Introduction, Bogus, Exit, InviteContacts] gives [Introduction,
		 * InviteContacts, Exit].
		 */
		private static List<OnboardingStep> getFullSetOnboardingSteps(final String[] fullSet) {
			final ArrayList<OnboardingStep> steps = new ArrayList<>();
			for (final String stepName: fullSet) {
				try {
					final OnboardingStep step = OnboardingStep.valueOf(stepName);

					// this needs to be last and is added manually
					if (Exit == step) {
						continue;
					}

						steps.add(step);

				} catch (final IllegalArgumentException wtf) {
				}
			}

			// add it since we just exercised the "skip" logic
			steps.add(OnboardingStep.Exit);

			return Collections.unmodifiableList(steps);
		}

		void setStep(final int currentStep) {
			this.currentStep = currentStep;
		}

		/**
		 * Marks onboarding complete at the current version and finishes with RESULT_OK for the
		 * startActivityForResult caller.
		 */
		private synchronized void exit() {
			OnboardingPreferences.setComplete(host, CURRENT_ONBOARDING_VERSION);
			host.setResult(Activity.RESULT_OK);
			host.finish();
		}

		/**
		 * Creates the step fragment with wizard mode set in its arguments. resume() later adds the
		 * title to this same bundle and casts the fragment to OnboardingWizardStep, so fragment
		 * steps must implement it; a null class gives null.
		 */
		public Fragment instantiate(final Class<? extends Fragment> fragment) {
			if (null == fragment ) {
				return null;
			}

			final Bundle args = new Bundle();
			args.putBoolean(OnboardingWizardStep.ARG_WIZARD_MODE, true);

			return Fragment.instantiate(host, fragment.getCanonicalName(), args);
		}

		public OnboardingStep currentStep() {
			return steps.get(currentStep);
		}

		/**
		 * Builds a handler for the current step, swaps the fragment and updates the title. If no
		 * handler results, the wizard ends, unless Verification completed at once and the wizard
		 * has already moved on. Any non-fragment step other than Introduction or
		 * Verification yields no handler.
		 */
		private void resume() {
			LOG.d("Executing %s step", currentStep);

			final OnboardingWizardStep nowShowing;
			// The filter may turn the current step into null, which ends the wizard.
			final OnboardingStep next = nextStepOrFlagForTermination(currentStep());

			if (null != next) {
				if (next.isFragment()) {
					nowShowing = (OnboardingWizardStep) instantiate(next.fragment);
				} else {
					switch (next) {
					case Introduction:
						nowShowing = host.launchIntro();
						break;

					case Verification:
						nowShowing = host.launchVerifyMaybe();
						if (null == nowShowing) {
							// already verified: the step completed and the following step is showing
							return;
						}
						break;

					default:
						nowShowing = null;
					}
				}
			} else {
				nowShowing = null;
			}

			/* Update fragment -------------------------------------------------
			 */

			final Fragment newFragment;
			final String title;

			// The title goes into the arguments bundle set by instantiate, before the transaction
			// adds the fragment.
			if (null != nowShowing) {
				newFragment = nowShowing.getFragment();
				title = host.updateTitle();

				if (null != newFragment && !TextUtils.isEmpty(title)) {
					Bundle args = newFragment.getArguments();
					args.putString(OnboardingWizardStep.ARG_TITLE, title);
					newFragment.setArguments(args);
				}
			} else {
				newFragment = null;
			}

			// The old fragment comes from the previous handler; the swap is a replace, add or
			// remove depending on which fragments exist, and two non-fragment steps in a row
			// change nothing.
			Fragment oldFragment = null;
			if (null != host.showingNowStep) {
				oldFragment = host.showingNowStep.getFragment();
			}

			final FragmentManager fm = host.getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			if (null != newFragment && null != oldFragment) {
				LOG.d("Replacing %s with %s", oldFragment.getClass().getSimpleName(),
						newFragment.getClass().getSimpleName());

				ft.replace(R.id.wizard_content, newFragment);

			} else if (null != newFragment) {
				LOG.d("Showing %s", newFragment.getClass().getSimpleName());

				ft.add(R.id.wizard_content, newFragment);

			} else if (null != oldFragment) {
				LOG.d("Removing %s", oldFragment.getClass().getSimpleName());
				ft.remove(oldFragment);
			}

			if (!ft.isEmpty()) {
				ft.commit();

			} else {
				LOG.d("Not committing empty transaction");
			}

			host.showingNowStep = nowShowing;

			if (null == host.showingNowStep) {
				exit();
			}
		}

		/**
		 * Return the next step or "null" if the wizard should terminate (e.g., regardless of previous steps).
		 *
		 * @return The next step to execute or null if the wizard should terminate.
		 */
		private OnboardingStep nextStepOrFlagForTermination(final OnboardingStep next) {

			if (null == next) {
				return null;
			}

			/*
			 * only checked if the user pressed the next button on a shortened, restored onboarding
			 * that reaches the status share step.
			 */
			if (host.viaNextButton &&
				host.shortenedOnboarding &&
				null != next.fragment &&
				next.fragment.equals(OnboardingStatusShareFragment.class) &&
				isRestore &&
				0 == MeactionsPack.get(host).size()
			) {
				// stop immediately, the user has no meactions
				return null;
			}

			return next;
		}

		/**
		 * Saves the steps and the just-completed index before advancing, so a later launch
		 * continues after it. Example: completing index 1 stores 1, moves to 2 and resumes; a
		 * relaunch reads 1 and increments it to 2. Calls can nest when an already verified
		 * Verification step calls back here from resume(); Java monitors are reentrant, so the
		 * synchronized lock allows this.
		 */
		public synchronized void onStepComplete(final int resultCode) {

			LOG.d("%s step completed", currentStep);

			OnboardingPreferences.setStep(host, steps, currentStep);

			// next step
			currentStep++;

			// execute immediately
			resume();
		}
	}
}
