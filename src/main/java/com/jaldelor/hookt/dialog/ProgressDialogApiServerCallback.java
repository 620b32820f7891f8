package com.jaldelor.hookt.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.jaldelor.hookt.serverapi.IServerAPICallback;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An IServerAPICallback implementation that automatically shows and hides
 * a ProgressDialog. 
 */
public abstract class ProgressDialogApiServerCallback implements
		IServerAPICallback {

	/**
	 * Shared by all instances and bound to the main looper, so processSuccess and processFailure
	 * always run on the UI thread, whichever thread reports the result.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private String message;
	private ProgressDialog progressDialog;
	private boolean isCancellable;
	/**
	 * Null until onHttpRequestCreated; a cancel() before that only dismisses the dialog.
	 */
	protected HttpUriRequest request;

	/**
	 * Constructs the callbacks with an ID of the message to show.
	 * 
	 * @param context
	 *            the context that will be used to show the progress message.
	 * @param progressMessageId
	 *            the ID of the message. The message itself cannot have any
	 *            arguments.
	 * @param isCancellable
	 *            a boolean that determines whether or not the dialog will be
	 *            cancellable. If cancellable, pressing the "back" button or
	 *            tapping outside the dialogs bounds should call the cancel()
	 *            method.
	 */
	public ProgressDialogApiServerCallback(Context context,
			int progressMessageId, boolean isCancellable) 
	{
		this(context, context.getString(progressMessageId), isCancellable);
	}

	/**
	 * Constructs the callback with an ID of the message to show and arguments
	 * to apply to the message.
	 * 
	 * @param context
	 *            the context that will be used to show the progress message.
	 * @param progressMessageId
	 *            the ID of the message. The message itself can have the
	 *            arguments defined as usual for String.format methods.
	 * @param messageArguments
	 *            the arguments to apply to the message. Individual message
	 *            argument items must be simple value types or strings. Objects
	 *            can potentially be sent but their result depends on their
	 *            equals/toString methods.
	 * @param isCancellable
	 *            a boolean that determines whether or not the dialog will be
	 *            cancellable. If cancellable, pressing the "back" button or
	 *            tapping outside the dialogs bounds should call the cancel()
	 *            method.
	 */
	public ProgressDialogApiServerCallback(Context context,
			int progressMessageId, Object[] messageArguments, boolean isCancellable) 
	{
		this(context, context.getString(progressMessageId, messageArguments), isCancellable);
	}

	/**
	 * Constructs the callback with the message to show.
	 * 
	 * @param context
	 *            the context that will be used to show the progress message.
	 * @param progressMessage
	 *            the message to show.
	 * @param isCancellable
	 *            a boolean that determines whether or not the dialog will be
	 *            cancellable. If cancellable, pressing the "back" button or
	 *            tapping outside the dialogs bounds should call the cancel()
	 *            method.
	 */
	public ProgressDialogApiServerCallback(Context context,
			String progressMessage, boolean isCancellable) 
	{
		this.context = context;
		this.message = progressMessage;
		this.progressDialog = null;
		this.isCancellable = isCancellable;
		this.request = null;
	}

	/**
	 * Shows the progress dialog
	 */
	public final void show() {

		if (isCancellable) {
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					cancel();
				}
			};

			// The fourth argument makes the spinner indeterminate, and the title is left empty.
			// Only this branch wires the back key and outside taps to cancel().
			progressDialog = ProgressDialog.show(context, null, message, true,
					isCancellable, onCancelListener);
		} else {
			progressDialog = ProgressDialog.show(context, null, message, true,
					isCancellable);
		}
	}

	/**
	 * Hides the progress dialog
	 */
	public final void hide()
	{
		// Does nothing before show() or once the dialog is gone, so it can be called more than
		// once.
		if (progressDialog != null && progressDialog.isShowing()) {

			progressDialog.dismiss();
		}
	}
	
	/**
	 * Override from IServerAPICallback; not meant for sub-classes.
	 */
	@Override
	public final void onSuccess(final Object... data) {		
		
		// Only the processing is posted. hide() below runs on the calling thread right away,
		// without waiting for processSuccess.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ProgressDialogApiServerCallback.this.processSuccess(data);
			}
		});
		
		hide();
	}

	/**
	 * Override from IServerAPICallback; not meant for sub-classes.
	 */
	@Override
	public final void onFailure(final int reason, final int message, final Object... data) {
		// Same order as onSuccess: failure processing is posted to the UI thread, then the dialog
		// is hidden at once.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ProgressDialogApiServerCallback.this.processFailure(reason, message, data);
			}
		});
		
		hide();
	}

	/**
	 * May be called by subclasses if, for example, a message being displaying
	 * during an operation changes.
	 * 
	 * @param title
	 *            the ID of the new title
	 */
	public void setTitle(int title) {

		// Requires show() to have run first, since progressDialog is null until then. The same
		// holds for the other setters.
		progressDialog.setTitle(title);
	}

	/**
	 * May be called by subclasses if, for example, a message being displaying
	 * during an operation changes.
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(CharSequence title) {

		progressDialog.setTitle(title);
	}

	/**
	 * May be called by subclasses if, for example, a message being displaying
	 * during an operation changes.
	 * 
	 * @param message
	 *            the message
	 */
	public void setMessage(CharSequence message) {

		progressDialog.setMessage(message);
	}

	/**
	 * Called if the ProgressDialog is ever cancelled
	 */
	@Override
	public void cancel() 
	{
		// abort() runs on its own thread because cancel() is usually reached from the dialog's
		// cancel listener on the UI thread, which should not wait for the connection to shut down.
		if(request != null)
		{
			new Thread(
					new Runnable() 
					{
						@Override
						public void run() 
						{
							request.abort();
						}
					}).start();		
		}

		// Dismissing here also covers cancel() being called directly rather than from the dialog.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Called by the Server code for communication back to the caller. Stores
	 * the HttpUriRequest for potential cancellation.
	 */
	@Override
	public void onHttpRequestCreated(HttpUriRequest request) 
	{
		// Kept only so cancel() can abort it. A later request replaces the earlier one.
		this.request = request;
	}

	/**
	 * Called if the callback is notified of a success
	 * 
	 * @param data
	 *            the optional data that may have been used to notify the
	 *            success
	 */
	protected abstract void processSuccess(Object... data);

	/**
	 * Called if the callback is notified of a failure
	 * 
	 * @param reason
	 *            the primary reason for the failure (refer to
	 *            IServerAPICallback)
	 * @param message
	 *            an identifier of extra message data (refer to
	 *            IServerAPICallback; may be 0 for default/none)
	 * @param data
	 *            the optional data that may have been used to notify the
	 *            failure
	 */
	protected abstract void processFailure(int reason, int message,
			Object... data);
}
