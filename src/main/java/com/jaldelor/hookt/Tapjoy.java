/*
 * Connects the app to the Tapjoy SDK with a fixed app id and secret through one static call.
 */
package com.jaldelor.hookt;

import android.content.Context;

import com.tapjoy.TapjoyConnect;

public final class Tapjoy {
	private static final String APP_ID = "YOUR_TAPJOY_APP_ID";
	private static final String APP_SECRET = "YOUR_TAPJOY_APP_SECRET";
	
	public static void connect(final Context context) {
		TapjoyConnect.requestTapjoyConnect(context, APP_ID, APP_SECRET);
	}
}
