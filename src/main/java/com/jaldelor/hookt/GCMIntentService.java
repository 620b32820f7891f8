/*
 * Handles push callbacks from GCM. Each incoming message is wrapped in a GCMMessage, and its
 * collapse key decides whether to start an inbox poll or to build a pullback notification from the
 * message's JSON body. Registration and unregistration pass the id on to a service through
 * enable-push and disable-push intent actions. Unregistering also starts PollService, with false.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.gcm.GCMMessage;
import com.jaldelor.hookt.model.pullback.PullbackMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.serverapi.inbox.PollService;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;

/**
 * Receives GCM callbacks: incoming messages trigger an inbox poll or a pullback
 * notification, and registration changes are forwarded to the push service.
 */
public final class GCMIntentService extends GCMBaseIntentService {
	private static final Log.Tagged LOG = Log.tag("GCMIntentService");
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onError(final Context context, final String id) {
		LOG.e("GCM error '%s'",id);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		final GCMMessage msg = new GCMMessage(intent);
		LOG.i("Incoming GCM message");
		LOG.d("Content:\n%s",msg);

		// needsPoll and isPullback test the same collapse key with opposite results, so exactly
		// one of the two blocks below runs for any message.
		if (msg.needsPoll()) {
			// any message that isn't a notification
			// means that you must make a call to poll for updates
			LOG.d("Kicking off inbox");
			PollService.start(context, true);
		} else {
			LOG.d("Not polling because %s",msg.collapseKey);
		}

		if (msg.isPullback()) {
			LOG.d("Processing pullback message");
			// A body that is not valid JSON is logged and dropped, so the callback returns
			// normally without posting a notification.
			try {
				NotificationBuilder.notifyPullback(context, new PullbackMessage(msg.messageAsJSON()));
			} catch (JSONException e) {
				LOG.e("Unable to parse pullback content");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onRegistered(final Context context, final String id) {
		LOG.d("GCM id registered: %s",id);
		registerIdWithServer(context, id);
	}
	
	/**
	 * Static and public, so it can be called without a service instance. The id travels in the
	 * regid extra of an implicit intent whose action the receiving service must declare.
	 */
	public static void registerIdWithServer(final Context context, final String id) {
		final Intent intent = new Intent("com.jaldelor.hookt.gcm.ACTION_ENABLE_PUSH");
		intent.putExtra("regid",id);
		context.startService(intent);			
	}
	
	@Override
	protected void onUnregistered(final Context context, final String id) {
		LOG.d("GCM id unregistered: %s",id);
		final Intent intent = new Intent("com.jaldelor.hookt.gcm.ACTION_DISABLE_PUSH");
		intent.putExtra("regid",id);
		context.startService(intent);
		
		PollService.start(context, false);
	}
}
