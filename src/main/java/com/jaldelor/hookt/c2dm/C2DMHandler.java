/*
 * Starts C2DM push registration, schedules retries with a doubling delay, and hands registration
 * IDs and unregister events to CommunicationService as Intents. registerC2DM only sends the
 * request; the result comes back later as a broadcast that C2DMReceiver handles, and that receiver
 * calls back into these static methods. Retry alarms fire the two retry actions defined in
 * C2DMReceiver. Register and post backoff delays are stored in SessionPreferences, so they grow
 * across calls and process restarts until a caller resets them.
 */
package com.jaldelor.hookt.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class C2DMHandler {
    private final static String REGISTER_EXTRA_APP = "app";
    private final static String REGISTER_EXTRA_SENDER = "sender";
    private final static String REGISTER_ACCOUNT = "push-sender@mail.example";

    /**
     * Returns true when an ID is already stored or a registration request was sent. Returns false
     * on SDK versions below FROYO or when no valid Google account email is found. A true result
     * does not mean registration succeeded.
     */
    public static boolean registerC2DM(Context context) {
        boolean result = false;
        
        // Below FROYO the method logs and returns false without touching preferences.
        if(airGAndroidOS.ANDROID_SDK_VERSION < Build.VERSION_CODES.FROYO) {
            airGLogger.v("This version does not support c2dm v=" +  airGAndroidOS.ANDROID_SDK_VERSION, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else {
        
            final String c2dmRegisterId = SessionPreferences.getC2DMId(context);
            
            // A stored ID short-circuits the request, so the retry alarm can call this method
            // safely after a registration has already arrived.
            if(airGString.isDefined(c2dmRegisterId)) {
                airGLogger.d("registerC2DM: c2dm ID exists",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                result = true; // no need to progress
            } else {
                String googleEmail = airGAndroidOS.getFirstGoogleAccount(context);
                // Registration needs a Google account on the device, so an invalid or missing
                // email aborts with false.
                if(!AppHelper.isValidEmail(googleEmail)) {
                    airGLogger.d("registerC2DM: no google account, abort",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
        
                    airGLogger.d("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.d("registerC2DM",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.d("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToInternalDebugFile(context, "&&&& registerC2DM &&&&&");
                    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                    // The C2DM REGISTER protocol expects a PendingIntent in the "app" extra to
                    // identify the requesting application; an empty broadcast Intent is enough for
                    // that.
                    registrationIntent.putExtra(REGISTER_EXTRA_APP, PendingIntent.getBroadcast(
                                                context, 0, new Intent(), 0));
                    registrationIntent.putExtra(REGISTER_EXTRA_SENDER, REGISTER_ACCOUNT);
                    context.startService(registrationIntent);
                    // Marks a request as in flight; C2DMReceiver reads this flag to tell a
                    // requested registration from an unrequested ID refresh, then clears it.
                    SessionPreferences.setHasC2dmReq(context, true);
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Schedules one C2DM_RETRY alarm after the stored register backoff, then doubles the stored
     * value for the next call. Called when registration fails with SERVICE_NOT_AVAILABLE.
     */
    public static void backoffRetryRegister(Context context) {
        long backoffTimeMs = SessionPreferences.getC2DMRegisterBackoff(context);

        airGLogger.d("Scheduling registration retry, backoff = " + backoffTimeMs, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.logToInternalDebugFile(context, "Scheduling registration retry, backoff = " + backoffTimeMs);
        Intent retryIntent = new Intent(C2DMReceiver.C2DM_RETRY);
        // Request code 0 with a fixed action yields the same PendingIntent on every call, so the
        // cancel below removes any earlier pending retry and only one stays scheduled.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(retryPendingIntent);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the delay holds even
        // if the wall clock changes.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + backoffTimeMs, retryPendingIntent);

        // Next retry should wait longer
        long nextRetryBackoff = backoffTimeMs*2;
        // Capped at 30 minutes: starting from 4000 ms the stored values run 8000, 16000, ...
        // 1024000, then 2048000 is cut to 1800000 and stays there.
        nextRetryBackoff = Math.min(1800000L, nextRetryBackoff);
        SessionPreferences.setC2DMRegisterBackoff(context, nextRetryBackoff);
    }
    
    /**
     * Schedules a C2DM_POST_RETRY alarm that re-sends the post request to CommunicationService.
     * With resetTime true the stored delay is ignored and the first retry comes after 4000 ms;
     * otherwise the stored post backoff is used.
     */
    public static void backoffRetryPost(Context context, boolean resetTime) {
        if(airGAndroidOS.ANDROID_SDK_VERSION < Build.VERSION_CODES.FROYO) {
            airGLogger.v("backoffRetryPost - This version does not support c2dm v=" +  airGAndroidOS.ANDROID_SDK_VERSION, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else {
            long backoffTimeMs = 4000L; // want default to be 1st retry 
            
            if(!resetTime) {
                backoffTimeMs = SessionPreferences.getC2DMPostBackoff(context);
            }
    
            airGLogger.logToInternalDebugFile(context, "Scheduling c2dm post retry, backoff = " + backoffTimeMs);
            airGLogger.d("Scheduling c2dm post retry, backoff = " + backoffTimeMs, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            Intent retryIntent = new Intent(C2DMReceiver.C2DM_POST_RETRY);
            // The action differs from C2DM_RETRY, so this PendingIntent and its alarm are separate
            // from the register retry even though both use request code 0.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
    
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(retryPendingIntent);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + backoffTimeMs, retryPendingIntent);
    
            // Next retry should wait longer
            long nextRetryBackoff = backoffTimeMs*2;
            // Same doubling and 30-minute cap as the register backoff, e.g. a reset call waits
            // 4000 ms and stores 8000 for the next one.
            nextRetryBackoff = Math.min(1800000L, nextRetryBackoff);
            SessionPreferences.setC2DMPostBackoff(context, nextRetryBackoff);
        }

    }

    /**
     * Asks CommunicationService to post an ID to the server through the "postC2dmToServer" action.
     */
    public static void sendPostC2DMRequestToCommService(Context context, String c2dmId) {
        airGLogger.logToInternalDebugFile(context,"C2DMHandle: send post c2dm request to commService");
        airGLogger.d("C2DMReceiver: send post c2dm request to commService",DebugConfig.DEBUG_TAG_COMM_SERVICE);
        final Intent serviceIntent = new Intent(context, CommunicationService.class);
        // When the post-retry alarm calls this with null, the "c2dm_id" extra is left out
        // entirely.
        if( airGString.isDefined(c2dmId) ) {
            serviceIntent.putExtra("c2dm_id", c2dmId);
        }
        serviceIntent.setAction("postC2dmToServer");
        
        context.startService(serviceIntent);
    }
    
    /**
     * Sends two separate messages: the "c2dmUnregistered" action to CommunicationService, then an
     * analytics event bundle through AppHelper.
     */
    public static void sendUnregisterC2DMEventToCommService(Context context) {
        final Intent intent = new Intent(context, CommunicationService.class);
        intent.setAction("c2dmUnregistered");
        context.startService(intent);
        
        
        final Bundle bundle = new Bundle();
        bundle.putString("event", "c2dm unregistered");
        AppHelper.sendIntentMessageToCommService(context, bundle, GlobalMessage.BG_LOW_MSG_SERVICE_FLURRY);
        
    }
}
