/*
 * Dialog hosting a DrawingPadView, where shaking the device asks to clear the drawing and the send
 * button hands the drawing's bitmap to a handler. initialize must be called after the content view
 * is set and before the dialog starts. It looks up the pad and builds the confirm dialog, and both
 * onStart and onShake use them. Shake listening and drawing are active only between onStart and
 * onStop.
 */
package com.jaldelor.hookt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.ui.DrawingPadView;
import com.jaldelor.hookt.util.ShakeManager;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

public class DrawingPadDialog extends Dialog implements ShakeManager.IShakeListener {
	
	private Context mContext = null;
	private Resources mResources = null;

	private IDrawingPadDialogHandler mHandler = null;

	private DrawingPadView mDrawingPad = null;
	private Dialog mConfirmClearDrawingPadDialog = null;

	private ShakeManager mShakeManager = null;
	
	public DrawingPadDialog(Context context, IDrawingPadDialogHandler handler) {
		super(context);
		mContext = context;
		mResources = context.getResources();
		mHandler = handler;
		// The dialog registers itself as the shake listener; listening actually starts in onStart.
		mShakeManager = ShakeManager.getInstance(context, this);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		mShakeManager.registerManager();
		mDrawingPad.startDrawing();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		mShakeManager.unregisterManager();
		mDrawingPad.stopDrawing();
	}
	
	@Override
	public void onShake(){
		// Repeat shakes are ignored while the confirm dialog is showing, and an empty pad shows a
		// toast instead.
		if (mConfirmClearDrawingPadDialog.isShowing()){
			/**
			 * already shown, do nothing
			 */
			return;
		}
		else if (mDrawingPad.hasContent()){
			try{
				mConfirmClearDrawingPadDialog.show();
			}
			catch(Exception ex){
				// A failure to show the confirm dialog is only logged as a warning, and the shake
				// is dropped.
				airGLogger.w(ex.toString(), null);
			}
		} else {
			Toast.makeText(mContext, airGString.getStringResource(mResources, R.string.nothing_to_erase), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * findViewById needs the content view already in place, so the layout has to be set before
	 * this call.
	 */
	public void initialize(){
		mDrawingPad = (DrawingPadView) findViewById(R.id.drawingPadView);
		
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDrawingPad.clear();
			}
		};
		
		mConfirmClearDrawingPadDialog = airGDialog.buildDialog(
				mContext, 
				R.string.shake_to_erase, 
				R.string.confirm_clear_drawing_pad, 
				R.string.clear,
				positiveListener,
				true, 
				false, 
				false
			);
		
		TextView sendButton = (TextView) findViewById(R.id.drawingPadDialogSendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendDrawing();
			}
			
		});
	}
	/**
	 * The bitmap is handed over only when the pad has content. The handler is optional, and the
	 * pad is cleared before the dialog is dismissed, so it reopens empty.
	 */
	private void sendDrawing(){
		if (mDrawingPad.hasContent()){
			if (mHandler != null){
				mHandler.onDrawingSent(mDrawingPad.getBitmap());
			}
			mDrawingPad.clear();
			this.dismiss();
		} else {
			Toast.makeText(mContext, airGString.getStringResource(mResources, R.string.nothing_to_send), Toast.LENGTH_SHORT).show();
		}
	}
	
	public interface IDrawingPadDialogHandler{
		public void onDrawingSent(Bitmap bitmap);
	}
}
