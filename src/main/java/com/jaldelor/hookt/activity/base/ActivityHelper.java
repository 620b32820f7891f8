package com.jaldelor.hookt.activity.base;

import android.app.Activity;
import android.content.Intent;

import com.jaldelor.hookt.activity.FriendsActivity;

/**
 * Navigation shared by several screens.
 */
public final class ActivityHelper {

	private ActivityHelper() {}

	/**
	 * Opens the pending tab of the friends screen, reusing the friends screen when it is already
	 * on the back stack.
	 */
	public static void gotoPendingFriends(final Activity activity, final boolean finish) {
		final Intent intent = new Intent(activity, FriendsActivity.class)
				.putExtra(FriendsActivity.EXTRA_SELECTED_TAB, FriendsActivity.TAG_PENDING)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);

		if (finish)
			activity.finish();
	}
}
