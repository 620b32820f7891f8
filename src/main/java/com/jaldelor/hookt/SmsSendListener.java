/*
 * Closes the SMS progress dialog when a send thread finishes or fails, and on failure also shows a
 * short toast. The context is cast to Activity, so it must be one. Each UI change is posted with
 * runOnUiThread, so these callbacks can be called from a non-UI thread.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.jaldelor.hookt.activity.IBaseActivity;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.service.GlobalMessage;

class SmsSendListener implements SendSMSThread.ISMSThreadListener {
	private final Context context;
	private final IBaseActivity baseActivity;

	SmsSendListener(final Context context, final IBaseActivity baseActivity) {
		this.context = context;
		this.baseActivity = baseActivity;
	}

	@Override
	public void onSMSThreadStart() {
	}

	/**
	 * The dialog is hidden by its tag, MSG_SMS_SEND_DONE.
	 */
	private void hideDialog() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				baseActivity.getBaseActivityHelper().hideProgressDialog(GlobalMessage.MSG_SMS_SEND_DONE);
			}
		});
	}

	@Override
	public void onSMSThreadFailure(final int errorCode) {
		// The dialog is hidden first, then the toast is queued on the UI thread.
		hideDialog();
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.sms_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void SMSSendError(final int index, final int errorCode) {
	}

	@Override
	public void SMSSent(final int index) {
	}

	@Override
	public void onSMSThreadComplete(final int numSucceeded, final int numFailed) {
		hideDialog();
	}
}
