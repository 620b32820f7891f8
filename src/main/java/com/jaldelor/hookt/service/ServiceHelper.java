/*
 * Static helpers for CommunicationService that send Bundle-based messages to client Messengers,
 * and that set or cancel the AlarmManager alarms that ServiceBroadcastReceiver handles. Each alarm
 * is a broadcast PendingIntent built from an action with request code 0. The set and cancel
 * methods build equal intents, so they act on the same alarm, and every setter cancels first so
 * only one instance stays pending. A reply that fails with RemoteException unregisters that
 * client. forwardAuthErrorMessage tells the main messenger that the session is gone.
 */
package com.jaldelor.hookt.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.notification.BackgroundDataOffNotification;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import java.util.ArrayList;
import java.util.Random;

public class ServiceHelper 
{
	/**
	 * Shared source of the random spread in the period-check interval.
	 */
	public static final Random sRandom = new Random();

	/**
	 * Sends data to all registered messengers.
	 */
	public static void broadcastMessage(CommunicationService commServ, int type, Bundle data)
	{
		// Broadcasts always report success with the generic response code.
		broadcast(commServ.getRegisteredMessengers(), type, data, true, R.integer.message_response_code_generic);
	}
	
	public static Exception replyMessage(CommunicationService commServ, Messenger messenger, int type,
			Bundle data, boolean success, int responseCode)
	{
		// A RemoteException means the client is unreachable. It is unregistered and the exception
		// is dropped, so callers see only other failures.
		Exception exc = airGMessage.reply(messenger, type, data, success, responseCode);
		
		if (exc instanceof RemoteException) {
			commServ.unregisterMessenger(messenger);
			exc = null;
		}
		
		return exc;
	}
	
	public static Exception replySuccessMessage(CommunicationService commServ, Messenger messenger, int type,
			Bundle data)
	{
		return replyMessage(commServ, messenger, type, data, true, R.integer.message_response_code_generic);
	}
	
	public static void broadcast(ArrayList<Messenger> messengers, int type,
			Bundle data, boolean success, int responseCode) 
	{
		Message msg;
		
		if (messengers != null) {
			// Sending from a copy keeps the loop independent of changes made to the registered
			// list while messages go out.
			ArrayList<Messenger> copy = new ArrayList<Messenger>(messengers);

			if (data == null) {
				data = new Bundle();
			}

			// Type, success and code are written once into the one Bundle that every Message
			// shares.
			airGMessage.initMessageData(data, type, success, responseCode);
			
			for (Messenger mess : copy) {
				if (mess != null) {
					// Each receiver needs its own Message object, since one Message cannot be
					// queued twice.
					msg = Message.obtain(null, type);
					msg.setData(data);
					
					try {
						mess.send(msg);
					} 
					catch (RemoteException ex) {
						// A failed send is only logged and the loop moves on. Unlike replyMessage,
						// the messenger is not unregistered here.
						airGLogger.w(ex.toString());
					}
				}
			}
		}
	}
	
	public static void setPeriodCheckAlarm(CommunicationService commService)
	{
		long recheckTime = 0;
		int recheckTimeRandomBase = 0;
		// If bg data is disabled, notify the user and skip the alarm unless reminders are turned off
		if (!commService.backgroundDataEnabled()){
			// With reminders on, the user is notified and no alarm is set. With reminders off,
			// scheduling goes ahead even though background data is disabled.
			if (!SessionPreferences.getDoNotRemindBgDatOff(commService)) {
				BackgroundDataOffNotification notification = new BackgroundDataOffNotification();
				commService.getNotificationManager().notify(notification);
				
				airGLogger.v("========setPeriodCheckAlarm, bgData is disabled, do not set alarm =======", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger.logToInternalDebugFile(commService, "========setPeriodCheckAlarm, bgData is disabled, do not set alarm =======");
				return;
			}
			else
				airGLogger.logToInternalDebugFile(commService, "========setPeriodCheckAlarm, getDoNotRemindBgDatOff is True =======");
		}
		else
			airGLogger.logToInternalDebugFile(commService, "========setPeriodCheckAlarm, backgroundDataEnabled is True =======");
		
		// set recheck alarm
		Intent recheckIntent;
		PendingIntent recheckPendingIntent;
		AlarmManager am;

		recheckIntent = new Intent(ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_PERIOD_CHECK);
		recheckPendingIntent = PendingIntent.getBroadcast(commService, 0, recheckIntent, 0); 

		am = (AlarmManager)commService.getSystemService(Context.ALARM_SERVICE);
		// Clears any earlier period-check alarm so that only the new interval stays active.
		am.cancel(recheckPendingIntent);
		
		if (SessionPreferences.hasPostedC2DMId(commService)) {
			// With push registered, poll less often
			// Base time range
			recheckTimeRandomBase = (int)AlarmManager.INTERVAL_HOUR;
		} else {
			recheckTimeRandomBase = 4*60*1000; // 4 minutes
		}

		airGLogger.v("recheckTimeRandomBase min  " + recheckTimeRandomBase / 60000, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		// recheckTime range in (base, base * 3)  
		recheckTime = recheckTimeRandomBase + sRandom.nextInt(recheckTimeRandomBase * 2);
		airGLogger.v("recheckTime min = " + recheckTime / 60000L, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		
		if (airGConfig.Debug()) {
			if (SessionPreferences.hasPostedC2DMId(commService)) {
				airGLogger.logToInternalDebugFile(commService, "setPeriodCheckAlarm:: PUSH is ON");
			} else {
				airGLogger.logToInternalDebugFile(commService, "setPeriodCheckAlarm:: PUSH is OFF");
			}
			
			airGLogger.logToInternalDebugFile(commService, "Scheduling peroid check alarm " + recheckTime / 1000.0f / 60.0f);
			airGLogger.v("Scheduling peroid check alarm " + recheckTime / 1000.0f / 60.0f, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logVIIToFileWithTimeStamp("Scheduling peroid check alarm " + recheckTime / 1000.0f / 60.0f);
		}
		// The first delay and the repeat interval are the same value, fixed until this method runs
		// again. A WAKEUP alarm wakes the device when it fires.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + recheckTime, recheckTime, recheckPendingIntent);
	}
	
	/**
	 * Uses ELAPSED_REALTIME without wakeup, so if the device is asleep the 3-second alarm is
	 * delivered only once it wakes.
	 */
	public static void setDelayedSyncAlarm(Context context)
	{
		Intent syncIntent = new Intent(ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_SYNC);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		airGLogger.logToInternalDebugFile(context, "=== setDelayedSyncAlarm ====");
		airGLogger.v("=== setDelayedSyncAlarm ====", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		// a delay of 3 seconds
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3*1000, pendingIntent);
	}
	
	public static void cancelDelayedSyncAlarm(Context context){
		airGLogger.v("========cancelDelayedSyncAlarm =======", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		Intent syncIntent = new Intent(ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_SYNC);
		// An intent equal to the one in setDelayedSyncAlarm yields a PendingIntent matching that
		// alarm, which is what lets cancel find it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	public static void canclePeriodCheckAlarm(Context context){
		airGLogger.v("========canclePeriodCheckAlarm =======", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		Intent syncIntent = new Intent(ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_PERIOD_CHECK);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Unlike the delayed sync, this alarm wakes the device when it fires.
	 */
	public static void setDelayedConnectivityChangedAlarm(Context context){
		Intent connectivityChangedIntent = new Intent(ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_CONNECTIVITY);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, connectivityChangedIntent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		airGLogger.logToInternalDebugFile(context, "=== setDelayedConnectivityChangedAlarm ====");
		airGLogger.v("=== setDelayedConnectivityChangedAlarm ====", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		// a delay of 7 seconds
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 7*1000, pendingIntent);
	}
	
	/**
	 * Sends an error message to the main view letting it know there is no active session
	 */
	public static void forwardAuthErrorMessage(CommunicationService commServ)
	{
		// The "authError" flag sent with MSG_SIGN_OUT separates a lost session from an ordinary
		// sign-out.
		Bundle data = new Bundle();
		data.putBoolean("authError", true);
		AppHelper.forwardMessage(commServ.getMainMessageIn(), GlobalMessage.MSG_SIGN_OUT, data);
	}
	
	
}
