/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the old GCM client library, which no
 * registry serves: the receiver that the manifest names for the GCM host's broadcasts; it starts
 * the app's GCMIntentService (in the app's package) with the intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
