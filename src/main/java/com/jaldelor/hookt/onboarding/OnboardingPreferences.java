package com.jaldelor.hookt.onboarding;

import android.content.Context;
import android.text.TextUtils;

import com.jaldelor.hookt.preferences.SharedPreferenceWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard progress, kept in the default preferences (so PreferenceStore.freshStart clears it too):
 * the last completed onboarding version, and while a wizard runs, its steps and the index of the
 * last completed step.
 */
final class OnboardingPreferences {
	private static final String KEY_LAST_COMPLETED_VERSION = "onboarding_last_completed_version";
	private static final String KEY_COMPLETE = "onboarding_complete";
	/**
	 * Present only while a wizard is in progress. Steps are stored as their enum names joined by
	 * commas, e.g. "Introduction,InviteContacts,Exit".
	 */
	private static final String KEY_STEPS = "onboarding_steps";
	private static final String KEY_STEP = "onboarding_step";

	private OnboardingPreferences() { }

	private static SharedPreferenceWrapper getStore(final Context context) {
		return new SharedPreferenceWrapper(context);
	}

	/**
	 * 0 when no onboarding was ever completed.
	 */
	static int getLastCompletedOnboardingVersion(final Context context) {
		return getStore(context).getInt(KEY_LAST_COMPLETED_VERSION, 0);
	}

	static boolean isComplete(final Context context) {
		return getStore(context).getBoolean(KEY_COMPLETE, false);
	}

	/**
	 * Marks onboarding complete at the given version and forgets any wizard progress.
	 */
	static void setComplete(final Context context, final int version) {
		getStore(context).edit()
			.putBoolean(KEY_COMPLETE, true)
			.putInt(KEY_LAST_COMPLETED_VERSION, version)
			.remove(KEY_STEPS)
			.remove(KEY_STEP)
			.apply();
	}

	/**
	 * True from the first completed step of a wizard until it is set complete or reset.
	 */
	static boolean inProgress(final Context context) {
		return getStore(context).contains(KEY_STEPS);
	}

	/**
	 * The index of the last completed step, 0 when none was saved.
	 */
	static int currentStep(final Context context) {
		return getStore(context).getInt(KEY_STEP, 0);
	}

	/**
	 * Saves the running wizard's steps with the index of the step just completed.
	 */
	static void setStep(final Context context, final List<OnboardingStep> steps, final int step) {
		final ArrayList<String> names = new ArrayList<String>(steps.size());
		for (final OnboardingStep s : steps) {
			names.add(s.name());
		}

		getStore(context).edit()
			.putString(KEY_STEPS, TextUtils.join(",", names))
			.putInt(KEY_STEP, step)
			.apply();
	}

	/**
	 * The saved steps in order, without names no longer known, or null when none are saved.
	 */
	static List<OnboardingStep> restoreSteps(final Context context) {
		final String saved = getStore(context).getString(KEY_STEPS, null);
		if (TextUtils.isEmpty(saved)) {
			return null;
		}

		final ArrayList<OnboardingStep> steps = new ArrayList<OnboardingStep>();
		for (final String name : TextUtils.split(saved, ",")) {
			try {
				steps.add(OnboardingStep.valueOf(name));
			} catch (final IllegalArgumentException unknown) {
			}
		}
		return steps;
	}

	/**
	 * Forgets everything, so onboarding is decided again as for a new user.
	 */
	static void reset(final Context context) {
		getStore(context).edit()
			.remove(KEY_COMPLETE)
			.remove(KEY_LAST_COMPLETED_VERSION)
			.remove(KEY_STEPS)
			.remove(KEY_STEP)
			.apply();
	}
}
