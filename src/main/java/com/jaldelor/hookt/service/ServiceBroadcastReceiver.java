/*
 * Routes system and alarm broadcasts either to the communication service, which it starts with an
 * action string, or to alarm scheduling in ServiceHelper. A period-check alarm, or background data
 * being switched on, is followed by a timed partial wake lock if the screen is off. Connectivity
 * changes are handled in two steps: a connected network schedules a delayed alarm, and that
 * alarm's broadcast is what starts the service with "connectivityChanged". An account change
 * starts the service with "registerC2dm".
 */
package com.jaldelor.hookt.service;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.util.airGLogger;

public class ServiceBroadcastReceiver extends BroadcastReceiver 
{
	/**
	 * These actions are the ones ServiceHelper puts in its alarm PendingIntents, so they must stay
	 * equal to the strings it uses.
	 */
	public static final String SERVICE_ALARM_INTENT_ACTION_SYNC = "com.jaldelor.hookt.alarm.DELAYED_SYNC";
	public static final String SERVICE_ALARM_INTENT_ACTION_PERIOD_CHECK = "com.jaldelor.hookt.alarm.PERIODCHECK";
	public static final String SERVICE_ALARM_INTENT_ACTION_CONNECTIVITY = "com.jaldelor.hookt.alarm.CONNECTIVITY";
	
	// wake lock stuff
    private static final String WAKELOCK_KEY = "hoOKt_sERv_alarm_WAKELOCK";
    /**
     * Passed as the timeout to acquire, so the lock releases itself after 60,000 ms with no
     * explicit release.
     */
    private static final long WAKELOCK_DURATION_MS = 60*1000; // 1 minute
    /**
     * Static so the lock outlives the single receiver instance that handles one broadcast, and is
     * reused by later broadcasts in the same process.
     */
    private static PowerManager.WakeLock sWakeLock;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		/* do the task described by the intent here */
		String intentAction = intent.getAction();
		
		airGLogger.d("=== ServiceAlarmReceiver onReceive === " + intentAction, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		airGLogger.logToInternalDebugFile(context, "=== ServiceBroadcastReceiver onReceive === " + intentAction);
		
		// whether a wake lock should be held after handling the intent
		boolean holdWakeLock = false;
		
		// periodical check
		if(SERVICE_ALARM_INTENT_ACTION_PERIOD_CHECK.equals(intentAction)){
			syncApp(context);
			holdWakeLock = true;
		}
		// user changes background data
		else if(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(intentAction)){
			
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null) {
				// On, a sync is scheduled 3 seconds out. Off, both the pending sync and the
				// repeating period check are cancelled, so no polling continues.
				if (connMgr.getBackgroundDataSetting()) {
					ServiceHelper.setDelayedSyncAlarm(context);
					holdWakeLock = true;
				} else {
					ServiceHelper.cancelDelayedSyncAlarm(context);
					ServiceHelper.canclePeriodCheckAlarm(context);
				}
			}
		}
		else if(SERVICE_ALARM_INTENT_ACTION_SYNC.equals(intentAction)){
			// delayed alarm for sync
			syncApp(context);
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
         	// the currently active data network changed
			handleConnectivityChange(context);
		}
		else if (SERVICE_ALARM_INTENT_ACTION_CONNECTIVITY.equals(intentAction)) {
					// Arrives 7 seconds after a connected network was seen.
					handleDelayedConnectivityChangedAlarm(context);
		}
		else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intentAction)) {
			
			Intent service = new Intent(context, CommunicationService.class);
			service.setAction("registerC2dm");
			context.startService(service);
		}

		// Only the period check and background data being switched on set this. The lock is taken
		// after the service has been started.
		if (holdWakeLock) {
			wakeLock(context);
		}
	}
	
	private void wakeLock(Context context) {
		try {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// While the screen is on, no lock is taken.
			boolean screenIsOn = mgr.isScreenOn();
			if (!screenIsOn) {
				if (sWakeLock == null) {
					sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
				}

				sWakeLock.acquire(WAKELOCK_DURATION_MS);
				airGLogger.d("C2DMReceiver sWakeLock.acquire", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
		}
		catch (Exception ex) {
			airGLogger.e(ex.getMessage(), DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			airGLogger.logToInternalDebugFile(context, "ServiceBroadcastReceiver::wakeLock " + ex.toString());
		}
	}
	
	private void syncApp(Context context)
	{
		Intent service = new Intent(context, CommunicationService.class);
		service.setAction("syncDataWhenAppInBg");
		context.startService(service);
	}
	
	/**
	 * Handles connectivity changes.  When a network is connected
	 * the delayed connectivity alarm is scheduled.
	 */
	private void handleConnectivityChange(Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
		if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // Disconnects, or no active network, schedule nothing. Each connected event cancels
            // and re-arms the 7-second alarm, so a burst of changes ends in a single alarm 7
            // seconds after the last connected event.
            if (info != null && info.isConnected()) {
				ServiceHelper.setDelayedConnectivityChangedAlarm(context);
            }
		}
	}
	
	private void handleDelayedConnectivityChangedAlarm(Context context){
		Intent service = new Intent(context, CommunicationService.class);
		service.setAction("connectivityChanged");
		context.startService(service);
	}
	
}
