package com.jaldelor.hookt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.OnAccountChangedListener;
import com.jaldelor.hookt.emotics.EmoticonManager;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.HooktContentProvider;
import com.jaldelor.hookt.push.PushProvider;
import com.jaldelor.hookt.server.Server;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.inbox.PollMonitor;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.jaldelor.hookt.util.PhoneNumberUtils;
import com.jaldelor.hookt.util.PicassoUtil;
import com.squareup.otto.Bus;

import org.apache.log4j.Level;

/**
 * The application: creates the process-wide singletons, tracks whether any activity is on
 * screen, and holds the per-account start and stop steps.
 */
public final class HooktApplication extends Application {
	private static final Log.Tagged LOG = Log.tag("HooktApplication");

	/** Log file size before it rolls over, once the logger is contextualized. */
	private static final long LOG_FILE_MAX_SIZE = 1024 * 1024;

	/**
	 * The one event bus. Account info is posted here; otto delivers on the main thread only.
	 */
	public static final Bus BUS = new Bus();

	private static HooktApplication sInstance;

	/**
	 * Activities between onStart and onStop. Changed on the main thread only; read from the poll
	 * threads.
	 */
	private static volatile int sStartedActivities;

	public static HooktApplication get() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		// Diagnostics survive a restart of the process: keep writing the log file.
		if (PreferenceStore.isDiagnosticsReportEnabled(this))
			contextualizeLogger();

		// Server builds its clients on ServerAPI's http client, so ServerAPI comes first.
		ServerAPI.create(this, BUS);
		Server.initialize(BUS);
		AccountProvider.create(this, BUS);
		EmoticonManager.create(this);
		PhoneNumberUtils.initialize(this);
		PicassoUtil.init(this);

		// Connectivity changes reach only receivers registered at run time.
		registerReceiver(new ConnectivityMonitor(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerActivityLifecycleCallbacks(new ForegroundTracker());

		// Last: registering hands it the stored account at once, and a registered account is
		// signed in from there.
		OnAccountChangedListener.initialize(this, BUS);
	}

	/**
	 * True while at least one activity of the app is started.
	 */
	public static boolean isOnForeground() {
		return sStartedActivities > 0;
	}

	/**
	 * The account is registered: start the inbox poll (it runs only while in the foreground).
	 */
	public static void signedIn() {
		PollService.start(get(), false);
	}

	/**
	 * Forgets the state of the account that is gone: push, pending server-event dialogs and the
	 * first-poll marker that Start waits on.
	 */
	public static void signedOut() {
		final HooktApplication app = get();
		PushProvider.get(app).stop();
		ServerEventsReceiver.reset(app);
		PollMonitor.reset();
	}

	/**
	 * Deletes everything stored for the account: the database, the preferences, the meactions
	 * and the onboarding progress.
	 */
	public static void wipe() {
		final HooktApplication app = get();
		LOG.w("Wiping all account data");
		app.getContentResolver().delete(HooktContentProvider.WIPE_CONTENT_URI, null, null);
		PreferenceStore.freshStart(app);
		SessionPreferences.freshStart(app);
		MeactionsPack.get(app).wipe();
		OnboardingWizardActivity.reset(app);
	}

	/**
	 * Fetches update info, viral level and invite strings, at most once a day.
	 */
	public static void getSystemUpdates(final Context context) {
		final long sinceLastCheck = System.currentTimeMillis() - PreferenceStore.getLastSystemCheckTime(context);
		if (sinceLastCheck < SessionPreferences.ms_per_day) {
			LOG.d("System updates checked %d ms ago", sinceLastCheck);
			return;
		}

		ServerAPI.get().getSystemUpdates(new BaseServerApiCallback());
	}

	/**
	 * Starts writing the log to a file as well, at trace level so the HTTP trace is kept.
	 */
	public static void contextualizeLogger() {
		Log.contextualize(get(), Level.TRACE, LOG_FILE_MAX_SIZE);
	}

	/**
	 * Counts started activities. Coming to the foreground restarts the inbox poll; leaving it
	 * tells the server the user is offline. A configuration change is neither.
	 */
	private static final class ForegroundTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(final Activity activity) {
			if (1 != ++sStartedActivities)
				return;

			LOG.d("In the foreground");
			PollService.start(activity.getApplicationContext(), false);
		}

		@Override
		public void onActivityStopped(final Activity activity) {
			if (0 != --sStartedActivities || activity.isChangingConfigurations())
				return;

			LOG.d("In the background");
			if (AccountProvider.isRegistered())
				ServerAPI.get().announceOffline(new BaseServerApiCallback());
		}

		@Override
		public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

		@Override
		public void onActivityResumed(final Activity activity) {}

		@Override
		public void onActivityPaused(final Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

		@Override
		public void onActivityDestroyed(final Activity activity) {}
	}
}
