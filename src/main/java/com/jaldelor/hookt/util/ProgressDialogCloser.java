package com.jaldelor.hookt.util;

import android.app.Activity;

import java.util.TimerTask;

/**
 * A TimerTask that ends a progress dialog which has been kept up for a minimum time: when the
 * Timer fires, it tells the listener, which closes the dialog of its activity. The listener runs
 * on the Timer's thread, so UI work must be posted to the UI thread.
 */
public class ProgressDialogCloser extends TimerTask {

	public interface IInviteFinishedListener {
		void taskFinished();
	}

	private final IInviteFinishedListener mListener;

	/**
	 * @param activity the activity that shows the dialog
	 */
	public ProgressDialogCloser(Activity activity, IInviteFinishedListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		mListener.taskFinished();
	}
}
