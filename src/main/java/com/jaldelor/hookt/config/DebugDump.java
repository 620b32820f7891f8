/*
 * Builds a single multi-line report with the signed-in user id, server build type, app version and
 * device fingerprint, writes it to the log at error level, then finishes at once without ever
 * setting a layout.
 */
package com.jaldelor.hookt.config;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGLogger;

/**
 * Dump Debug information to LogCat
 *
 */
public class DebugDump extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StringBuffer debugMessage = new StringBuffer("\n\nHookt DebugDump\n");
		
		// A null id means no session and is reported with a placeholder instead of the text null.
		final String user = SessionPreferences.getUserId(this); 
		debugMessage.append("User Id: " + (user == null ? "<not logged in>" : user) + "\n");
		
		// server
		debugMessage.append("Server: " + airGConfig.getBuildType().name() + "\n");

		// Version
		debugMessage.append("Version: " + AppHelper.getNormalizedVersion(this) + "\n");
		
		// Device
		debugMessage.append("Device: " + Build.FINGERPRINT + "\n");
		
		
		debugMessage.append("\n\n");
		
		airGLogger.e(debugMessage.toString());
		
		// Finish
		finish();
	}

	
	
	
}
