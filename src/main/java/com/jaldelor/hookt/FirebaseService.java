/*
 * Handles Firebase push delivery. Each incoming message is wrapped in FirebaseMessage, which
 * decides two things: whether to start an inbox poll and whether to show a pullback notification.
 * Both checks run independently, so one message can do both. A refreshed token is sent to
 * GCMPushEnabler as a service intent.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.gcm.FirebaseMessage;
import com.jaldelor.hookt.gcm.GCMPushEnabler;
import com.jaldelor.hookt.model.pullback.PullbackMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;

/**
 * Receives push messages: "sys" and "msg" start an inbox poll, "nt" shows a pullback
 * notification. New tokens are handed to GCMPushEnabler.
 */
public final class FirebaseService extends FirebaseMessagingService {
	private static final Log.Tagged LOG = Log.tag("FirebaseService");

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		final FirebaseMessage msg = new FirebaseMessage(remoteMessage);
		LOG.i("Incoming push message");
		LOG.d("Content:\n%s", msg);

		if (msg.needsPoll()) {
			LOG.d("Kicking off inbox");
			// The true flag marks this poll as started by a push.
			PollService.start(this, true);
		}

		if (msg.isPullback()) {
			LOG.d("Processing pullback message");
			try {
				NotificationBuilder.notifyPullback(this, new PullbackMessage(msg.messageAsJSON()));
			} catch (JSONException e) {
				LOG.e("Unable to parse pullback content");
			}
		}
	}

	@Override
	public void onNewToken(final String token) {
		LOG.d("Push token refreshed");
		registerIdWithServer(this, token);
	}

	/**
	 * Asks GCMPushEnabler to enable push on the server for this token.
	 */
	public static void registerIdWithServer(final Context context, final String token) {
		// Enabling runs in GCMPushEnabler's service, so this method only builds the intent with
		// the token, starts the service and returns at once.
		final Intent intent = new Intent(context, GCMPushEnabler.class);
		intent.setAction(GCMPushEnabler.ACTION_ENABLE_PUSH);
		intent.putExtra(GCMPushEnabler.EXTRA_REG_ID, token);
		context.startService(intent);
	}
}
