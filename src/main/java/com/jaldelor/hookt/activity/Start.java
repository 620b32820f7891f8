/*
 * Bootstraps the app on launch and routes to onboarding, forced verification or the news feed.
 * After a Dexter permission request, whatever its outcome, a background StartupTasks checks or
 * starts registration or recovery, opens the user table, waits for the first inbox poll when
 * online and works out whether the installed version changed. Its result drives
 * startOnboardingOrGoHome, and goHome may run a duplicate-self sanitizer after an upgrade and show
 * an update popup before reallyGoHome opens the news feed and finishes. The flags
 * returnedFromOnboarding and triedUpgradeNow survive recreation through the saved-state bundle, so
 * onResume can carry on after the user comes back from onboarding or an update screen.
 */
package com.jaldelor.hookt.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.AuthError;
import com.jaldelor.hookt.auth.AuthListener;
import com.jaldelor.hookt.auth.RegistrationTrigger;
import com.jaldelor.hookt.dialog.UpgradePopupDialog;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.provider.UserSanitizerService;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.inbox.InboxStats;
import com.jaldelor.hookt.serverapi.inbox.PollMonitor;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Entry point that ensures account info, then routes on to onboarding or the home screen
 */
public final class Start extends BaseHooktFragmentActivity implements UpgradePopupDialog.UpdateActionsHandler {

  /**
   * Package-visible so SummaryTextUpdater can set its text; hidden in onCreate and cleared when
   * StartupTasks finishes.
   */
  TextView summary;


  /**
   * Intent extra that forces the onboarding wizard when true; the same string is reused as the
   * saved-state key for newIdentity.
   */
  public static final String EXTRA_NEW_IDENTITY = "new_identity";

  private final static String STATE_UPGRADED_FROM = "START_state_upgraded_from";
  private final static String STATE_COMPLETED_ONBOARDING = "returnedFromOnboarding";
  private final static String STATE_LAST_POLL_STATS = "state_last_poll_stats";
  private final static String STATE_TRIED_UPGRADE = "triedUpgradeNow";

  /**
   * Sentinels returned by checkUpgradedFrom; any other value is the earlier version code the app
   * was upgraded from, and goHome treats only those other values as an upgrade.
   */
  private static final int NEW_INSTALL = 0;
  private static final int SAME_VERSION = -1;

  /**
   * Starts at SAME_VERSION, so goHome skips the sanitizer unless StartupTasks or saved state
   * reports a real earlier version.
   */
  private int upgradedFrom = SAME_VERSION;

  /**
   * Guards upgradedFrom and lastPollStats, which StartupTasks writes and the save and restore
   * paths read.
   */
  private final Object stateLock = new Object();

  /**
   * Sampled once in onCreate; decides between registering or recovering and showing the
   * not-connected dialog, and whether StartupTasks waits for a poll.
   */
  private boolean hasNetwork;

  private boolean newIdentity = false;

  /**
   * Set by onActivityResult for request code 101 and consumed by onResume, which routes home.
   */
  private boolean returnedFromOnboarding;

  /**
   * Set by updateNow before the update screen opens, so onResume goes straight to the news feed on
   * return.
   */
  private boolean triedUpgradeNow;

  private User.AccountInfo accountInfo;

  private UpdateInfo updateInfo;

  /**
   * Stats from the first inbox poll, kept across recreation through the saved-state bundle.
   */
  private Parcelable lastPollStats;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);
    summary = (TextView) findViewById(android.R.id.summary);
    summary.setVisibility(View.GONE);
    // Read before restoreFromBundle, so a value from saved state overrides the intent extra.
    newIdentity = getIntent().getBooleanExtra(EXTRA_NEW_IDENTITY, false);
    returnedFromOnboarding = false;
    triedUpgradeNow = false;
    restoreFromBundle(savedInstanceState);
    hasNetwork = Device.isNetworkConnected(this);
    // Startup continues through either listener: onPermissionsChecked after the user answers, or
    // onError if Dexter itself fails.
    Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
      @Override
      public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Runs whether or not the permissions were granted, since the report is not inspected. If
        // Dexter reports an error instead, the error listener logs it and begins startup.
        new StartupTasks().execute();
      }

      @Override
      public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues without showing any rationale, so the system permission prompt appears
        // directly.
        token.continuePermissionRequest();
      }
    }).withErrorListener(new PermissionRequestErrorListener() {
      @Override
      public void onError(DexterError error) {
        Log.e("Dexter", "There was an error: " + error.toString());
        new StartupTasks().execute();
      }
    }).check();
  }

  /*
   * When returning from onboarding or from an upgrade attempt, route on to the next
   * step of bootstrapping
   */
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Returning from onboarding takes priority, and goHome clears the flag; after an update
    // attempt the popup is skipped and the news feed opens.
    if (returnedFromOnboarding) {
      goHome();
    } else if (triedUpgradeNow) {
      reallyGoHome();
    }
  }

  /**
   * Handles three account states: registered (accountInfo is cached for onboarding), recovering,
   * and neither (a new registration). When recovery or registration is started, this returns
   * before it completes, and accountInfo stays unset until authListener re-enters this method on
   * completion.
   */
  private void checkRegistration(final RegistrationTrigger trigger) {
    if (AccountProvider.isRegistered()) {
      accountInfo = AccountProvider.info();
    } else if (AccountProvider.isRecovering()) {
      if (hasNetwork) {
        // Completion is delivered on the UI thread, where authListener either loops back here or
        // shows an error dialog.
        AccountProvider.get().startRecovery().completed(Executors.UI_THREAD, authListener(trigger));
      } else {
        showNotConnectedDialog();
      }
    } else {
      // try to reg if we can
      if (hasNetwork) {
        AccountProvider.get().startRegistration(trigger).completed(Executors.UI_THREAD, authListener(trigger));
      } else {
        Analytics.skippedRegistrationBecauseNoNetwork();
        showNotConnectedDialog();
      }
    }
  }

  /**
   * Called by the older screens' CommonIncomingHandler after a network error. This Start hides no
   * controls while connecting, so there is nothing to show again.
   */
  void showControls() {
  }

  /**
   * Posted with runOnUiThread because it can be reached from StartupTasks' background thread; the
   * dialog's button dismisses it and finishes the activity, ending startup.
   */
  private void showNotConnectedDialog() {
    runOnUiThread(new Runnable() {
      public void run() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            finish();
          }
        };
        SingleButtonDialog.show(Start.this, R.string.error_network_title, R.string.error_network_message_generic, listener, false);
      }
    });
  }

  /**
   * Request code 101 must match onActivityResult. newIdentity always launches the wizard;
   * otherwise startIfNeeded decides from accountInfo and returns true when it launched.
   */
  private void startOnboardingOrGoHome() {
    if (newIdentity) {
      OnboardingWizardActivity.start(this, 101);
    } else if (OnboardingWizardActivity.startIfNeeded(this, accountInfo, 101)) {
      // Make sure we are (re)set to go to home next, in ths case
      returnedFromOnboarding = false;
    } else {
      goHome();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result for request 101 counts as a return from onboarding, whether the user completed it
    // or backed out.
    if (101 == requestCode) {
      returnedFromOnboarding = true;
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void goHome() {
    // Cleared first so a later onResume does not route home a second time.
    returnedFromOnboarding = false;
    // Forced verification replaces the rest of the flow, including the sanitizer and the update
    // popup.
    if (AccountProvider.forcedToVerify()) {
      startActivity(new Intent(this, ForceVerifyActivity.class));
      finish();
    } else {
      boolean upgraded = false;
      // For example, upgradedFrom 12 sets upgraded and passes 12 to the sanitizer, while 0
      // (NEW_INSTALL) or -1 (SAME_VERSION) skips it.
      switch (upgradedFrom) {
        case NEW_INSTALL:
        case SAME_VERSION:
          upgraded = false;
          break;
        default:
          upgraded = true;
      }

      if (upgraded) {
        write("Checking for duplicate self users");
        UserSanitizerService.selfSanitizeMaybe(this, upgradedFrom);
      }
      showUpdatePopupOrGoHome();
    }
  }

  private void showUpdatePopupOrGoHome() {
    // Read now: the update check that sign-in started may end after the first poll.
    updateInfo = PreferenceStore.getUpdateInfo(this);
    // Shows the popup only when the stored update is newer than this install and is either set to
    // repeat or has not popped up yet. This activity implements
    // UpgradePopupDialog.UpdateActionsHandler, and its updateNow and updateLater carry the flow on
    // from here.
    if (updateInfo != null && updateInfo.isNewer(this) && (updateInfo.repeat || !updateInfo.poppedUp())) {
      final UpgradePopupDialog d = new UpgradePopupDialog();
      d.show(getSupportFragmentManager(), "update_available");
    } else {
      reallyGoHome();
    }
  }

  @Override
  public void updateNow(final UpdateInfo info) {
    // Set before leaving for the update screen, so onResume on return opens the news feed.
    triedUpgradeNow = true;
    info.view(this);
  }

  @Override
  public void updateLater() {
    reallyGoHome();
  }

  private void reallyGoHome() {
    startActivity(new Intent(this, NewsFeedActivity.class));
    // Finishing removes Start from the back stack, so Back from the news feed does not rerun
    // startup.
    finish();
  }

  /**
   * On success, done re-runs checkRegistration with the same trigger, so a finished registration
   * or recovery lands in the isRegistered branch. After an error dialog, a recovery failure is
   * reported to the provider and a fresh registration is started with POST_401; any other error
   * retries with the original trigger.
   */
  private final AuthListener authListener(final RegistrationTrigger trigger) {
    return new AuthListener() {
      @Override
      protected void done() {
        checkRegistration(trigger);
      }

      @Override
      protected void error(final AuthError error) {
        error.showDialog(Start.this, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            if (AuthError.ACCOUNT_RECOVERY_FAILURE == error) {
              // just do a regular reg
              AccountProvider.get().failedRecovery();
              checkRegistration(RegistrationTrigger.POST_401);
            } else {
              checkRegistration(trigger);
            }
          }
        });
      }
    };
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // Restores the fields before the superclass restores its own state.
    restoreFromBundle(savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void restoreFromBundle(final Bundle inState) {
    // Null on a first launch, so the onCreate defaults stand.
    if (null == inState) {
      return;
    }
    synchronized (stateLock) {
      upgradedFrom = inState.getInt(STATE_UPGRADED_FROM, SAME_VERSION);
      lastPollStats = inState.getParcelable(STATE_LAST_POLL_STATS);
    }
    // Each boolean defaults to false when its key is absent.
    newIdentity = inState.getBoolean(EXTRA_NEW_IDENTITY, false);
    returnedFromOnboarding = inState.getBoolean(STATE_COMPLETED_ONBOARDING, false);
    triedUpgradeNow = inState.getBoolean(STATE_TRIED_UPGRADE, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    synchronized (stateLock) {
      outState.putInt(STATE_UPGRADED_FROM, upgradedFrom);
      // Only stored when present; on restore an absent key reads back as null.
      if (null != lastPollStats) {
        outState.putParcelable(STATE_LAST_POLL_STATS, lastPollStats);
      }
    }
    outState.putBoolean(EXTRA_NEW_IDENTITY, newIdentity);
    outState.putBoolean(STATE_COMPLETED_ONBOARDING, returnedFromOnboarding);
    outState.putBoolean(STATE_TRIED_UPGRADE, triedUpgradeNow);
    super.onSaveInstanceState(outState);
  }

  // Progress messages are not displayed
  private void write(CharSequence text) {}

  /**
   * doInBackground runs the startup steps in order off the UI thread and returns
   * checkUpgradedFrom's value; onPostExecute then stores it and routes on the UI thread.
   */
  private class StartupTasks extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... params) {
      write("Cheking registration state");
      // Returns at once if a registration or recovery is started; that finishes later through
      // authListener.
      checkRegistration(RegistrationTrigger.FIRST_TIME);
      write("Connecting TapJoy");
      write("Forcing create/upgrade of DB");
      // The query makes the content provider open its database, so any create or upgrade runs
      // here; the cursor is closed without reading rows.
      forceDBUpgradeMaybe();
      write("Awaiting first poll");
      // Blocks until PollMonitor reports the first poll's stats; skipped when offline.
      waitForPollMaybe();
      write("Checking upgrade status");
      return checkUpgradedFrom();
    }

    private void waitForPollMaybe() {
      if (!hasNetwork) {
        return;
      }
      InboxStats stats = PollMonitor.awaitFirstPollStats();
      synchronized (stateLock) {
        lastPollStats = stats;
      }
    }

    @Override
    protected void onPostExecute(Integer startedUpgradeFrom) {
      summary.setText(null);
      synchronized (stateLock) {
        upgradedFrom = startedUpgradeFrom;
      }
      // Offline with an unverified account, no routing happens and the activity stays open.
      if (!hasNetwork && !AccountProvider.isVerified()) {
        return;
      }
      startOnboardingOrGoHome();
    }

    /**
     * <pre>
     * If app just newly installed, returns {@link Start#NEW_INSTALL}
     * If app was and is the same version, returns {@link Start#SAME_VERSION}
     * If app was upgraded, returns the version code that it was upgraded from
     * </pre>
     *
     * @return int
     */
    private int checkUpgradedFrom() {
      // 0 is the fallback when a version cannot be read, and it maps to NEW_INSTALL below.
      final int currentVersion = Device.getInstalledVersionCode(Start.this, 0);
      final int lastVersion = PreferenceStore.getLastExecutedVersion(Start.this, 0);

      // Stored only on a change, so the next launch with the same build sees equal versions and
      // gets SAME_VERSION.
      if (currentVersion != lastVersion) {
        // remember the version now running
        PreferenceStore.setLastExecutedVersion(Start.this);
      }

      // Example: last 0 and current 14 gives NEW_INSTALL; last 14 and current 14 gives
      // SAME_VERSION; last 12 and current 14 returns 12.
      if (lastVersion == 0 || currentVersion == 0) {
        return NEW_INSTALL;
      } else if (lastVersion == currentVersion) {
        return SAME_VERSION;
      } else {
        // A downgrade, for example last 15 and current 14, is reported as SAME_VERSION, so no
        // sanitizer runs.
        return lastVersion < currentVersion ? lastVersion : SAME_VERSION;
      }
    }

    private void forceDBUpgradeMaybe() {
      // Selects only the _id of users flagged is_system=1.
      final Cursor c = getContentResolver().query(UserColumns.CONTENT_URI, new String[]{"_id"}, "is_system=?", new String[]{String.valueOf(1)}, null);
      if (null != c) {
        c.close();
      }
    }
  }
}
