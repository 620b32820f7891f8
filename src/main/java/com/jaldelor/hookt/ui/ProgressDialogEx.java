/*
 * Shares one non-cancelable, indeterminate progress dialog among several callers by keeping a
 * stack of requests, each a message plus the ids that may end it. show pushes a request and
 * displays its message. hide(uid) removes the newest request holding that id, then either hides
 * the dialog when none remain or shows the message of the newest one left. hide() and close() drop
 * every pending request at once.
 */
package com.jaldelor.hookt.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.jaldelor.hookt.util.ReversedIterator;

import java.util.ArrayList;

public class ProgressDialogEx {
	private ProgressDialog mProgressDialog = null;

	private ArrayList<ProgressStackItem> mProgressStack = new ArrayList<ProgressStackItem>();

	private class ProgressStackItem {
		private String mMessage = null;
		private ArrayList<Integer> mUids = null;

		public ProgressStackItem(String message, int[] uids) {
			mMessage = message;
			mUids = new ArrayList<Integer>();
			if (uids != null && uids.length > 0) {
				for (int uid : uids) {
					mUids.add(uid);
				}
			}
		}

		public String getMessage() {
			return mMessage;
		}

		public ArrayList<Integer> getUids() {
			return mUids;
		}

		public boolean contains(int uid) {
			return mUids.contains(uid);
		}
	}

	public ProgressDialogEx(Context context) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminate(true);
	}

	public synchronized void show(String message, int uid) {
		show(message, new int[]{uid});
	}

	public synchronized void show(String message, int[] uids) {
		// Requests without an id are rejected, since nothing could later remove them by id.
		if (null == uids || uids.length == 0) {
			return;
		}

		mProgressStack.add(new ProgressStackItem(message, uids));
		// A null message leaves the dialog's current text in place.
		if (message != null) {
			mProgressDialog.setMessage(message);
		}
		mProgressDialog.show();
	}

	public synchronized void hide(int uid) {
		boolean uidFound = false;
		// Scans newest first: after show("A",1), show("B",2), hide(2), the "B" entry goes and the
		// text reverts to "A". An id that matches nothing leaves both the dialog and the stack
		// untouched.
		for (ProgressStackItem progressData : ReversedIterator.reverse(mProgressStack)) {
			if (null == progressData) {
				mProgressStack.remove(progressData);//clean up!
				continue;
			}
			if (progressData.getUids().isEmpty()) {
				mProgressStack.remove(progressData);//clean up!
				continue;
			}
			if (progressData.contains(uid)) {
				mProgressStack.remove(progressData);
				uidFound = true;
				break;
			}
		}

		if (uidFound) {
			if (mProgressStack.isEmpty()) {
				hide();
			} else {
				int lastIndex = mProgressStack.size() - 1;
				ProgressStackItem recentData = mProgressStack.get(lastIndex);
				String recentMessage = recentData.getMessage();
				mProgressDialog.setMessage(recentMessage);
			}
		}
	}


	//TODO: we should hide specific message here
	public synchronized void hide() {
		mProgressDialog.hide();
		mProgressStack.clear();
	}

	public synchronized void close() {
		mProgressDialog.dismiss();
		mProgressStack.clear();
	}

	public synchronized boolean isShowing() {
		return mProgressDialog.isShowing();
	}
}
