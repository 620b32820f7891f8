/*
 * Starts CommunicationService with an explicit intent whenever a broadcast reaches this receiver,
 * ignoring the incoming intent.
 */
package com.jaldelor.hookt.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.hookt.util.airGLogger;

public class HooktBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		airGLogger.i("Starting Hookt service on boot");
		// The new intent carries no extras or action.
		Intent svcIntent = new Intent(context, CommunicationService.class);
		
		//start the service.
		context.startService(svcIntent);
	}
}
