/*
 * Surface view that records finger strokes into an off-screen bitmap and copies that bitmap to the
 * surface after strokes and clears. surfaceChanged allocates the bitmap and its Canvas at the
 * surface size. Touch events extend a path drawn with a round black pen, clear paints the bitmap
 * white, and setCanvas copies a given bitmap onto it, holding that bitmap until the surface exists
 * if needed. hasContent reports whether anything was drawn or loaded since the last clear, and
 * getBitmap exposes the drawing.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DrawingPadSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final int STROKE_SIZE       = 3;
	/**
	 * Colors are ARGB: an opaque black pen on an opaque white background.
	 */
	private static final int COLOR             = 0xFF000000;
	private static final int BACKGROUND_COLOR  = 0xFFFFFFFF;

	private Paint         mCanvasSettings       = null;
	private Paint         mPaintSettings        = null;
	private Path          mStrokePath           = null;
	private Bitmap        mCanvasBitmap         = null;
	private Canvas        mCanvas               = null;
	private SurfaceHolder mSurfaceHolder        = null;
	private boolean       mHasContent           = false;
	/**
	 * Bitmap given to setCanvas that could not be drawn yet because no canvas existed; null once
	 * it has been drawn.
	 */
	private Bitmap        mSetCanvasBitmap      = null;
	
	public DrawingPadSurfaceView(Context context) {
		super(context);
		initialize();
	}
	
	public DrawingPadSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	private void initialize()
	{
		mCanvasSettings = new Paint();
		mCanvasSettings.setColor(BACKGROUND_COLOR);
		
		mPaintSettings = new Paint();
		mPaintSettings.setDither(true);
		mPaintSettings.setColor(COLOR);
		mPaintSettings.setStyle(Paint.Style.STROKE);
		mPaintSettings.setStrokeJoin(Paint.Join.ROUND);
		mPaintSettings.setStrokeCap(Paint.Cap.ROUND);
		mPaintSettings
		.setStrokeWidth((float)STROKE_SIZE);
		
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (width > 0 && height > 0) {
			// The bitmap is rebuilt only when the size differs; a rebuild starts white and drops
			// earlier strokes, while the same size just repaints.
			if(mCanvasBitmap == null || mCanvasBitmap.getWidth() != width || mCanvasBitmap.getHeight() != height) {
				mCanvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
				mCanvas = new Canvas(mCanvasBitmap);
				clear();
				
				// A bitmap handed to setCanvas before the surface existed is drawn now and then
				// shown.
				if (mSetCanvasBitmap != null) {
					setCanvas(mSetCanvasBitmap);
					updateCanvas();
				}	
			} else {
				updateCanvas();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCanvasBitmap != null) {
			canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
		}
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		boolean retValue = false;
		
		float xPos  = event.getX();
		float yPos  = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each touch-down starts a new stroke path, and a tap alone leaves a dot.
				handleOnTouch(xPos, yPos);
				retValue = true;
				break;
			case MotionEvent.ACTION_MOVE:
				handleOnMove(xPos,yPos);
				retValue = true;
				break;
			case MotionEvent.ACTION_UP:
				retValue = true;
				break;
			default:
				retValue = super.onTouchEvent(event);
				break;
		}
		
		return retValue;
	}
	
	private void handleOnTouch(float xPos,float yPos) {
		if (mCanvas != null) {
			mStrokePath = new Path();
			mStrokePath.moveTo(xPos, yPos);
			mStrokePath.lineTo(xPos, yPos);
			mCanvas.drawPoint(xPos, yPos, mPaintSettings);
			mHasContent = true;
			updateCanvas();
		}
	}
	
	private void handleOnMove(float xPos,float yPos) {
		if (mCanvas != null) {
			mStrokePath.lineTo(xPos, yPos);
			// The whole path since the touch-down is redrawn on each move, so earlier segments are
			// painted again with the same pen.
			mCanvas.drawPath(mStrokePath, mPaintSettings);
			mHasContent = true;
			updateCanvas();
		}
	}
	
	public void clear() {
		if (mCanvas != null) {
			mCanvas.drawPaint(mCanvasSettings);
			mHasContent = false;
			updateCanvas();
		}
	}
	
	public void setCanvas(Bitmap bitmap) {
		
		if (bitmap != null) {
			
			// While an earlier bitmap is still pending, a new one does not replace it; the pending
			// one is what gets drawn.
			if (mSetCanvasBitmap == null) {
				mSetCanvasBitmap = bitmap;
			}
			
			mHasContent = true;
			
			if (mCanvas != null) {
				
				// Draw the bitmap onto the canvas
				
				int canvasWidth = mCanvas.getWidth();
				int canvasHeight = mCanvas.getHeight();
				int bitmapWidth = mSetCanvasBitmap.getWidth();
				int bitmapHeight = mSetCanvasBitmap.getHeight();
				
				Rect srcRect = new Rect();
				Rect dstRect = new Rect();
				
				// A null source rectangle draws the whole bitmap.
				if (canvasWidth == bitmapWidth && canvasHeight == bitmapHeight) {
					srcRect = null;
					dstRect.top = 0; dstRect.left = 0; dstRect.bottom = canvasHeight; dstRect.right = canvasWidth;
				} else {
				
					// Otherwise the overlapping middle is copied: for a 400×300 canvas and a
					// 600×200 bitmap the crop is 400×200, the source spans left 100, top 0 to
					// right 500, bottom 200, and the destination spans left 0, top 50 to right
					// 400, bottom 250.
					int croppedWidth = Math.min(canvasWidth,bitmapWidth);
					int croppedHeight =  Math.min(canvasHeight,bitmapHeight);
				
					srcRect.top = (bitmapHeight - croppedHeight)/2; // source rectangle is centered
					srcRect.left = (bitmapWidth - croppedWidth)/2;
					srcRect.bottom = srcRect.top + croppedHeight;
					srcRect.right = srcRect.left + croppedWidth;
					
					dstRect.top = (canvasHeight - croppedHeight)/2;
					dstRect.left = (canvasWidth - croppedWidth)/2;
					dstRect.bottom = dstRect.top + croppedHeight;
					dstRect.right = dstRect.left + croppedWidth;
				}

				// Clip the bitmap to the size of the canvas
				mCanvas.drawBitmap(
						mSetCanvasBitmap,
						srcRect,
						dstRect,
						null);
				// Clearing the pending bitmap marks it as drawn; the surface shows it only after
				// the next updateCanvas call.
				mSetCanvasBitmap = null;
			}
		}
	}
	
	public Bitmap getBitmap() {
		return mCanvasBitmap;
	}
	
	public Bitmap getSetCanvasBitmap() {
		return mSetCanvasBitmap;
	}
	
	public boolean hasContent() {
		return mHasContent;
	}
	
	private void updateCanvas() {
		// Locks the surface's canvas, repaints it from the off-screen bitmap through onDraw and
		// posts it; the finally block posts even if drawing throws.
		synchronized( mSurfaceHolder ) {
			Canvas canvas =  mSurfaceHolder.lockCanvas();
			try {
				onDraw(canvas);
			} finally {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
