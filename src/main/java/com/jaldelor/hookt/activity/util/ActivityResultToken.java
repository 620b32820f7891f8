/*
 * Tracks one started activity request as an Intent that gets a data URI and a completion state
 * when the matching result arrives. getReceiver wraps a Fragment or an Activity so callers can
 * start the request and reach a Context in the same way. tryCompletion matches the returned
 * request code and records the outcome as done, canceled or faulted in an int extra, which can be
 * set only once.
 */
package com.jaldelor.hookt.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public class ActivityResultToken extends Intent implements Parcelable {
	/**
	 * Key of the int extra that holds one of the state values below, whatever its suffix says;
	 * when the extra is absent the token counts as not complete yet.
	 */
	protected final static String EXTRA_IS_COMPLETE = ActivityResultToken.class.getName() + ".isCanceled";

	// ordinal states are used to store the complete state values
	protected final static int IS_NOT_COMPLETE_YET = 0;
	protected final static int IS_DONE = 1;
	protected final static int IS_CANCELED = 2;
	protected final static int IS_FAULTED = 3;

	public static ActivityResultReceiver getReceiver(final Fragment fragment) {
		return new ActivityResultReceiver() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				fragment.startActivityForResult(intent, requestCode);
			}

			@Override
			public Context getContext() {
				// getActivity() returns null while the fragment is not attached, so getContext can
				// yield null here.
				return fragment.getActivity();
			}
		};
	}

	public static ActivityResultReceiver getReceiver(final Activity activity) {
		return new ActivityResultReceiver() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				activity.startActivityForResult(intent, requestCode);
			}

			@Override
			public Context getContext() {
				return activity;
			}
		};
	}

	private final int requestCode;

	public ActivityResultToken(int requestCode) {
		super();

		this.requestCode = requestCode;
	}

	/**
	 * Each query reads the extra with IS_NOT_COMPLETE_YET as the default, so before completion all
	 * three return false.
	 */
	public boolean isDone() { return IS_DONE == getIntExtra(EXTRA_IS_COMPLETE, IS_NOT_COMPLETE_YET); }

	public boolean isCanceled() { return IS_CANCELED == getIntExtra(EXTRA_IS_COMPLETE, IS_NOT_COMPLETE_YET); }

	public boolean isFaulted() { return IS_FAULTED == getIntExtra(EXTRA_IS_COMPLETE, IS_NOT_COMPLETE_YET); }

	/**
	 * Returns whether reqCode belongs to this token, and other codes leave it untouched. For
	 * requestCode 7, the call (7, RESULT_CANCELED, x) clears the data, marks the token canceled
	 * and returns true. (8, ...) returns false, and a second matching call throws from the state
	 * setter.
	 */
	public boolean tryCompletion(int reqCode, int resCode, Intent intent) {
		boolean isCompletingRequest = (this.requestCode == reqCode);

		if (isCompletingRequest) {
			if (Activity.RESULT_OK == resCode) {
				if (intent != null && intent.getData() != null) {
					setData(intent.getData());
				}
				done();
			}
			else {
				setData(null);
				if (Activity.RESULT_CANCELED == resCode) {
					cancel();
				}
				else {
					fault();
				}
			}
		}

		return isCompletingRequest;
	}

	/**
	 * done, cancel and fault each throw once any state is stored, so a token completes at most
	 * once.
	 */
	public void done(){
		if (hasExtra(EXTRA_IS_COMPLETE)) {
			throw new UnsupportedOperationException("Already faulted or canceled, cannot be done.");
		}
		putExtra(EXTRA_IS_COMPLETE, IS_DONE);
	}

	public void cancel(){
		if (hasExtra(EXTRA_IS_COMPLETE)) {
			throw new UnsupportedOperationException("Already done or faulted, cannot cancel.");
		}
		putExtra(EXTRA_IS_COMPLETE, IS_CANCELED);
	}

	public void fault(){
		if (hasExtra(EXTRA_IS_COMPLETE)) {
			throw new UnsupportedOperationException("Already canceled or done, cannot fault.");
		}
		putExtra(EXTRA_IS_COMPLETE, IS_FAULTED);
	}

	/**
	 * Reads fields in the order writeToParcel writes them: the request code, a 0/1 flag, then the
	 * URI string when the flag is 1.
	 */
	public ActivityResultToken(Parcel parcel) {
		requestCode = parcel.readInt();
		boolean hasData = parcel.readInt() != 0;
		if (hasData) {
			setData(Uri.parse(parcel.readString()));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the request code and the data URI are written; the completion extra is not part of
		// the parcel.
		dest.writeInt(requestCode);
		boolean hasData = getData() != null;
		dest.writeInt(hasData ? 1 : 0);
		if (hasData) {
			dest.writeString(getData().toString());
		}
	}

	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public ActivityResultToken createFromParcel(Parcel source) {
			return new ActivityResultToken(source);
		}

		@Override
		public ActivityResultToken[] newArray(int size) {
			return new ActivityResultToken[size];
		}
	};
}
