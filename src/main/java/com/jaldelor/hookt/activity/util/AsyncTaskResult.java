/*
 * Runs inBackground on an AsyncTask and reports its outcome through a token wired to this object's
 * own callbacks, which default to doing nothing and which subclasses override as needed.
 */
package com.jaldelor.hookt.activity.util;

import android.os.AsyncTask;

public abstract class AsyncTaskResult<MortalContext, Result> implements AsyncResult<MortalContext, Result> {
	private final AsyncResultToken<Result> asyncResultToken;

	/**
	 * Each call starts a new task, but all tasks share one token, so a second completion throws.
	 */
	public void execute() {
		new AsyncTaskImpl().execute();
	}

	protected AsyncTaskResult(MortalContext context) {
		this.asyncResultToken = new AsyncResultTokenBase<MortalContext,Result>(context, this);
	}

	@Override
	public void onDone(MortalContext context, Result result) {}

	@Override
	public void onFaulted(MortalContext context, Exception exception) {}

	@Override
	public void onCanceled(MortalContext context) {}

	@Override
	public void onDead(Result result, Exception exception) {}

	protected abstract Result inBackground() throws Exception;

	private final class AsyncTaskImpl extends AsyncTask<Void, Void, Result> {
		private Exception exception;

		@Override
		protected final Result doInBackground(Void... params) {
			try {
				return inBackground();
			}
			catch(Exception ex) {
				// The exception is kept for onPostExecute, which runs on the main thread and uses
				// it to choose fault over done.
				exception = ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			if (exception == null) {
				asyncResultToken.done(result);
			}
			else {
				asyncResultToken.fault(exception);
			}
		}
	}
}
