package com.jaldelor.hookt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.inbox.PollService;

/**
 * Answers whether the network is up, and on connectivity changes restarts the inbox poll.
 * HooktApplication registers one instance for the process.
 */
public final class ConnectivityMonitor extends BroadcastReceiver {
	private static final String LOGTAG = "Connectivity";

	public static boolean isConnected(final Context context) {
		return Device.isNetworkConnected(context);
	}

	/**
	 * A push that arrived offline left a pending flag in PollService; it is run now as a push
	 * poll. Without one, the poll only starts while the app is in the foreground.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!isConnected(context))
			return;

		final boolean pendingPush = PollService.hasPendingGCMRequest(context);
		Log.d(LOGTAG, "Connected. Pending push: %s", pendingPush);
		PollService.start(context, pendingPush);
	}
}
