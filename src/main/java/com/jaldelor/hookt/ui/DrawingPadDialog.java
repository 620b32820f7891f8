/*
 * Dialog that hosts a drawing pad, lets the user send the drawing to a handler, and clears the pad
 * after a shake is confirmed. initialize must be called after the content view is set and before
 * the dialog is shown, because it looks up the pad and builds the confirmation dialog that
 * onStart, onStop and onShake use. While the dialog is visible, shake detection is registered and
 * the pad is drawing; both stop in onStop.
 */
package com.jaldelor.hookt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.ShakeManager;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class DrawingPadDialog extends Dialog implements ShakeManager.IShakeListener {
	
	private Context                     mContext                         = null;
	private Resources                   mResources                       = null;
	private IDrawingPadDialogHandler    mHandler                         = null;
	private DrawingPadView              mDrawingPad                      = null;
	private Dialog                      mConfirmClearDrawingPadDialog    = null;
	private ShakeManager                mShakeManager                    = null;
	
	public DrawingPadDialog( final Context context, IDrawingPadDialogHandler handler) {
		super( context );
		
		mContext = context;
		mResources = mContext.getResources();
		mHandler = handler;
		// The dialog itself is the shake listener; registration happens in onStart, not here.
		mShakeManager = ShakeManager.getInstance( context, this );
		
	}
	
	protected void onStart() {
		super.onStart();
		mShakeManager.registerManager();
		mDrawingPad.startDrawing();
	}
	
	protected void onStop() {
		super.onStop();
		mShakeManager.unregisterManager();
		mDrawingPad.stopDrawing();
	}
	
	public void onShake() {
		// A shake while the confirmation is already open is ignored, so repeated shakes do not
		// stack dialogs.
		if (!mConfirmClearDrawingPadDialog.isShowing()) {
			if (mDrawingPad.hasContent()) {
				// A failure to show the confirmation is only logged as a warning.
				try {
					mConfirmClearDrawingPadDialog.show();
				} catch (Exception ex) {
					airGLogger.w(ex.toString(),null);
				}
			} else {
				Toast.makeText(
						mContext,
						airGString.getStringResource(mResources,
								R.string.nothing_to_erase),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void initialize() {
		mDrawingPad = (DrawingPadView)findViewById(R.id.drawingPadView);
		
		// Construct the confirmation dialog for clearing the screen
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The pad is erased only after the user confirms.
				mDrawingPad.clear();
			}
		};

		mConfirmClearDrawingPadDialog = airGDialog.buildDialog(mContext,
				R.string.shake_to_erase,
				R.string.confirm_clear_drawing_pad,
				R.string.clear, positiveListener, true, false, false);

		TextView sendButton = (TextView)findViewById(R.id.drawingPadDialogSendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendDrawing();
			}
		});
	}
	
	private void sendDrawing() {
		if (mDrawingPad.hasContent()) {			
			// The handler is optional; without one the pad is still cleared and the dialog
			// dismissed.
			if (mHandler != null)
			{
				mHandler.onDrawingSent(mDrawingPad.getBitmap());
			}
			
			mDrawingPad.clear();
			
			dismiss();
		} else {
			Toast.makeText(
					mContext,
					airGString.getStringResource(mResources,R.string.nothing_to_send),
							Toast.LENGTH_SHORT).show();
		}
	}
	
	public interface IDrawingPadDialogHandler {
		void onDrawingSent( Bitmap drawing);
	}
}
