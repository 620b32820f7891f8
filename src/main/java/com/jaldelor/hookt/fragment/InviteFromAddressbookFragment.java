/*
 * Handles results for the address-book invite screen. A successful verification sends the Hookt
 * invites, and sent invites lead to the pending friends screen.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.content.Intent;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.ActivityHelper;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.ui.Toaster;

public final class InviteFromAddressbookFragment extends AbstractInviteFromAddressbookFragment {
	public InviteFromAddressbookFragment() {
		super(R.string.invite);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 carries the verification result. Every other code goes to the base
		// class.
		switch(requestCode) {
		// verification request
		case 100:
			onVerificationResult(resultCode, data);
			break;
		default:
		{
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}
	
	private void onVerificationResult(int result, Intent data) {
		switch(result) {
		case Activity.RESULT_OK:
			sendHooktInvites();
			break;
		case Activity.RESULT_CANCELED:
			Toaster.inform(host, R.string.verification_cancelled);
			
			// After a cancelled verification, the pending friends screen still opens when some
			// invites were already sent, for example when sentInvitesCount is 2.
			if(sentInvitesCount > 0)
				ActivityHelper.gotoPendingFriends(host, true);
			break;
		default:
			Toaster.alert(host, R.string.verification_failed);
			break;
		}
	}

	@Override
	protected void onInvitesSent(int hooktInvites, int smsInvites, int totalInvites) {
		// Records all three invite counts, then always moves to the pending friends screen.
		Analytics.sentInvitesFromAddressbook(totalInvites, hooktInvites, smsInvites);
		ActivityHelper.gotoPendingFriends(host, true);
	}

	@Override
	protected void onInvitesFailed() {
	}
}
