/*
 * Progress-dialog server callback for posting a reaction: on success it hands the client the
 * WallReaction found as the first payload item, on failure the two error codes, always with the
 * stored wall id, and then calls the subclass's onFinish.
 */
package com.jaldelor.hookt.emotics;

import android.app.Activity;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;

public abstract class SendReactionCallback extends
		ProgressDialogApiServerCallback {
	private final String wallId;
	private final WallPostReactionSender.Client client;

	public SendReactionCallback(Activity activity, WallPostReactionSender.Client client, String wallId) {
		super(activity, R.string.reaction_posting, true);
		this.client = client;
		this.wallId = wallId;
	}

	@Override
	protected void processSuccess(Object... payload) {
		client.reacted((WallReaction) payload[0], wallId);
		onFinish();
	}

	@Override
	protected void processFailure(int errorCode, int subErrorCode,
			Object... payload) {
		client.reactFailed(errorCode, subErrorCode, wallId);
		onFinish();
	}

	protected abstract void onFinish();
}
