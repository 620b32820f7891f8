/*
 * Receives the C2DM broadcasts for registration results and push messages, plus the app's own
 * retry alarms, and routes each action to the matching handler. Every call first takes a short
 * partial wakelock if the screen is off, so the work and the service start can finish while the
 * device would otherwise sleep. Registration results update SessionPreferences (ID, backoff,
 * in-flight request flag) and call C2DMHandler to post the ID or schedule retries. Push messages
 * that parse as JSON are passed to CommunicationService with their targetId.
 */
package com.jaldelor.hookt.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.AdapterHelper;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGLogger;

import java.sql.Date;

import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Package-private so C2DMHandler can build matching alarm Intents; the receiver must be
     * registered for these actions for the alarms to reach it.
     */
    static final String C2DM_RETRY = "com.jaldelor.hookt.intent.C2DMRETRY";
    static final String C2DM_POST_RETRY = "com.jaldelor.hookt.intent.C2DMPOSTRETRY";    
    private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_ERROR = "error";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * Error strings C2DM puts in the "error" extra; handleRegistration compares only
     * ERR_SERVICE_NOT_AVAILABLE.
     */
    public final static String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public final static String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public final static String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public final static String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public final static String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
    public final static String ERR_INVALID_SENDER = "INVALID_SENDER";
    public final static String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    
    /**
     * The wakelock auto-releases after 20 seconds, so nothing has to release it explicitly.
     */
    private final static long WAKELOCK_DURATION_MS = 20 * 1000;
    private final static String WAKELOCK_KEY = "hoOKt_c2Dm-wakelOcK";
    /**
     * Static so one wakelock object is shared across broadcasts; it is created lazily on first use
     * with the screen off.
     */
    private static PowerManager.WakeLock sWakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        airGLogger.d("  --- ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d("=============== C2DMReceiver START =====================", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d("C2DMReceiver onReceive is called",DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.logVIIToFileWithTimeStamp("====== C2DMReceiver START =======");
        
        
        try {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // With the screen on the device is already awake, so no lock is taken.
            if(!powerMgr.isScreenOn()) {
                // use partial wakelock in case of screen off
                if(null == sWakeLock) {
                    // reuse
                    sWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                }
                
                // Each timed acquire keeps the CPU awake for another 20 seconds from this
                // broadcast.
                sWakeLock.acquire(WAKELOCK_DURATION_MS);
                airGLogger.d("C2DMReceiver sWakeLock.acquire",DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }
        } catch (Exception e) {
            // Any failure getting the wakelock is logged and the broadcast is still dispatched
            // below.
            airGLogger.e(e.getMessage(),DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
        }        

        String action = intent.getAction();
        airGLogger.d("C2DMReceiver onReceive intent action = " + action,DebugConfig.DEBUG_TAG_COMM_SERVICE);

        // Actions not listed here are logged and otherwise ignored.
        if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
            handleRegistration(context, intent);
        } else if (C2DM_INTENT.equals(action)) {
            handleMessage(context, intent);
        } else if (C2DM_RETRY.equals(action)) {
            airGLogger.d(""+new Date(System.currentTimeMillis()).toLocaleString() + ": C2DM retry is called ",DebugConfig.DEBUG_TAG_COMM_SERVICE);
            // registerC2DM returns at once if an ID was stored meanwhile, so a late retry does not
            // re-register.
            C2DMHandler.registerC2DM(context);
        } else if(C2DM_POST_RETRY.equals(action)) {
            // Posts with no ID; the Intent sent then carries no "c2dm_id" extra.
            C2DMHandler.sendPostC2DMRequestToCommService(context, null);
        }

        airGLogger.d("=============== c2dm receiver end =====================", DebugConfig.DEBUG_TAG_COMM_SERVICE);
    }
    
    /**
     * Needs a "message" string extra that parses as a JSON object; missing extras, a missing
     * message or non-JSON text are only logged.
     */
    private void handleMessage(Context context, Intent intent) {
        airGLogger.d("C2DMReceiver: Hookt get C2DM message",DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.logToFileWithTimeStamp("***** C2DMReceiver: Hookt get C2DM message");
        airGLogger.logVIIToFileWithTimeStamp("***** C2DMReceiver: Hookt get C2DM message *****");
        
        final Bundle extras = intent.getExtras();
        if(extras != null) {
            final String pushMessage = intent.getExtras().getString(EXTRA_MESSAGE);
            if ( pushMessage != null) {
                final JSONObject jsonPushMessage = AdapterHelper.getJSONObject(pushMessage);
                
                if(null==jsonPushMessage) {
                    airGLogger.e("==c2dm message is not a JSON",DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
                    
                    // optString gives an empty string when "targetId" is absent, so the service
                    // always gets a non-null target extra.
                    final String pushMessageTargetId = jsonPushMessage.optString("targetId");

                    airGLogger.d("C2DMReceiver: Hookt get C2DM message "+pushMessage,DebugConfig.DEBUG_TAG_COMM_SERVICE);

    
                    Intent serviceIntent = new Intent(context, CommunicationService.class);
                    serviceIntent.setAction("pushMessage");
    
                    // The raw message text is forwarded, not the parsed object, so the service
                    // parses it again if it needs fields.
                    serviceIntent.putExtra("pushMessage", pushMessage);
                    serviceIntent.putExtra("pushMessageTargetID", pushMessageTargetId);
                    
                    context.startService(serviceIntent);            
                }
            } else {
                airGLogger.e("NULL push message",DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }
        } else {
            airGLogger.e("C2DM does not have extra",DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }
    
    /**
     * Checks the extras in fixed order, error, then unregistered, then registration_id, so an
     * Intent carrying an error is treated as a failure whatever else it holds.
     */
    private void handleRegistration(Context context, Intent intent) {
        airGLogger.d("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&",DebugConfig.DEBUG_TAG_COMM_SERVICE);
        if (intent.getStringExtra(EXTRA_ERROR) != null) {
            
            airGLogger.d("handleRegistration: C2DM registration error" + intent.getStringExtra(EXTRA_ERROR),DebugConfig.DEBUG_TAG_COMM_SERVICE);
            
            // Only SERVICE_NOT_AVAILABLE schedules a retry; other errors reset the register
            // backoff to 4000 ms and stop, so the next retry cycle starts short.
            if(ERR_SERVICE_NOT_AVAILABLE.equals(intent.getStringExtra(EXTRA_ERROR))) {
                C2DMHandler.backoffRetryRegister(context);    
            } else {
                SessionPreferences.setC2DMRegisterBackoff(context, 4000L);    
            }
            final Bundle bundle = new Bundle();
            bundle.putString("event", "c2dmErr " + intent.getStringExtra(EXTRA_ERROR));
            AppHelper.sendIntentMessageToCommService(context, bundle, GlobalMessage.BG_LOW_MSG_SERVICE_FLURRY);  
            
            // Clears the in-flight flag so a later ID arriving without a request counts as a
            // refresh.
            SessionPreferences.setHasC2dmReq(context, false);
            
        } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            // Unregistration is complete, notify the communication service
            airGLogger.d("handleRegistration: C2DM unregistered",DebugConfig.DEBUG_TAG_COMM_SERVICE);       
            
            C2DMHandler.sendUnregisterC2DMEventToCommService(context);
        } else if (intent.getStringExtra(EXTRA_REGISTRATION_ID) != null) {
            // Got the registration id, save it and post it to the server
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            
            airGLogger.d("handleRegistration: C2DM registered ID = : " + registrationId,DebugConfig.DEBUG_TAG_COMM_SERVICE);

            // The posted-ID record is cleared before the new ID is saved and posted, so the new ID
            // is not taken as already posted.
            SessionPreferences.clearPostedC2DMId(context);
            
            SessionPreferences.setC2DMId(context, registrationId);
             
            C2DMHandler.sendPostC2DMRequestToCommService(context, registrationId);

            // The flag must be read before it is cleared below: false means the ID came without a
            // request from registerC2DM, so a refresh event with elapsed time is sent instead of a
            // plain registered event.
            if(!SessionPreferences.getHasC2dmReq(context)) {
                final Bundle bundle = new Bundle();
                // Elapsed time in ms, the current time minus the stored received time.
                bundle.putLong("time", (System.currentTimeMillis() - SessionPreferences.getC2DMIdReceivedTime(context))); 
                AppHelper.sendIntentMessageToCommService(context, bundle, GlobalMessage.BG_LOW_MSG_FLURRY_C2DM_REFRESH);
            } else {
                final Bundle bundle = new Bundle();
                bundle.putString("event", "c2dm registered"); 
                AppHelper.sendIntentMessageToCommService(context, bundle, GlobalMessage.BG_LOW_MSG_SERVICE_FLURRY);
            }
                
            SessionPreferences.setHasC2dmReq(context, false);
       } else {    
           airGLogger.d("handleRegistration: C2DM registration unknow result",DebugConfig.DEBUG_TAG_COMM_SERVICE);
       }

       airGLogger.d("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&",DebugConfig.DEBUG_TAG_COMM_SERVICE);
    }
    
}
