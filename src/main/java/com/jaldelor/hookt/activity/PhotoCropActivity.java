/*
 * Lets the user pan, pinch-zoom and rotate an image behind a fixed square window, then saves what
 * the window shows as a new photo file. The image at the intent's data Uri is loaded off the main
 * thread. On success it is shown twice: as a grayscale background filling the screen, and in a
 * square foreground view sized to 80% of the shorter screen side, with a border over it. Once both
 * views have been laid out, base matrices are computed. From then on every touch on the background
 * feeds three gesture detectors that update shared scale, rotation and focus fields. onTouch
 * rebuilds one matrix from those fields and applies it to both views, so the two images stay
 * aligned. Done renders the foreground into a bitmap and returns the written file's Uri as the
 * result.
 */
package com.jaldelor.hookt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.activity.util.ActivityResultReceiver;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.ui.PhotoPicker;
import com.jaldelor.hookt.ui.gesturedetectors.MoveGestureDetector;
import com.jaldelor.hookt.ui.gesturedetectors.RotateGestureDetector;
import com.jaldelor.hookt.util.AsyncResizeBitmap;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoCropActivity extends BaseHooktFragmentActivity implements View.OnTouchListener {

    /**
     * Reported when loading fails or saving throws; RESULT_FIRST_USER is the first code apps may
     * define, so it can't clash with RESULT_OK or RESULT_CANCELED.
     */
    private static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    /**
     * Sets each of R, G and B to the same weighted sum of the input R, G and B and keeps alpha, so
     * the background turns gray while the foreground keeps its colors.
     */
    private static final ColorMatrixColorFilter TO_GRAYSCALE =
            new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0.3086f, 0.6094f, 0.082f, 0, 0,
                0.3086f, 0.6094f, 0.082f, 0, 0,
                0.3086f, 0.6094f, 0.082f, 0, 0,
                0, 0, 0, 1, 0
            }));

    private ImageView background;
    private ImageView foreground;
    private ImageView border;
    private ProgressBar loading;
    private Button done;

    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private MoveGestureDetector moveDetector;

    /**
     * Running gesture totals, written by the listener classes and read in onTouch; scale is
     * clamped to 0.1..10 by ScaleListener, rotation is in degrees, and focus is a pixel
     * translation.
     */
    private float scale = 1.0f;
    private float rotation = 0.0f;
    private float focusX = 0.0f;
    private float focusY = 0.0f;

    private Bitmap bitmap;

    /**
     * Center-crop fit of the bitmap into the background view, set once in calculateMatrices after
     * both views have had their first pre-draw.
     */
    private Matrix backgroundMatrix;
    /**
     * Shift from background coordinates to foreground coordinates, so one user matrix lines up
     * both images.
     */
    private Matrix foregroundMatrixOffset;

    public static ActivityResultToken start(Fragment fragment, int requestCode, Uri imageUri) {
        return start(ActivityResultToken.getReceiver(fragment), requestCode, imageUri);
    }

    public static ActivityResultToken start(Activity activity, int requestCode, Uri imageUri) {
        return start(ActivityResultToken.getReceiver(activity), requestCode, imageUri);
    }

    /**
     * Sends ACTION_EDIT with the image Uri explicitly to this activity and returns a token bound
     * to requestCode; the caller keeps it and hands it to tryCompletion from its own result
     * callback.
     */
    public static ActivityResultToken start(ActivityResultReceiver receiver, int requestCode, Uri imageUri) {
        final Intent intent = new Intent(Intent.ACTION_EDIT, imageUri, receiver.getContext(), PhotoCropActivity.class);
        receiver.startActivityForResult(intent, requestCode);
        return new ActivityResultToken(requestCode);
    }

    /**
     * A null token, such as when no crop was started, yields false; otherwise the token decides
     * whether this result is its own.
     */
    public static boolean tryCompletion(ActivityResultToken token, int requestCode, int resultCode, Intent data) {
        if (token == null) {
            return false;
        }
        return token.tryCompletion(requestCode, resultCode, data);
    }

    /**
     * Views stay hidden and Done stays disabled until the bitmap arrives, so nothing can be saved
     * before a bitmap exists.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_crop);

        getSupportActionBar().setIcon(R.drawable.ic_crop);
        getSupportActionBar().setTitle(R.string.crop_photo_);

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        rotateDetector = new RotateGestureDetector(this, new RotateListener());
        moveDetector = new MoveGestureDetector(this, new MoveListener());

        background = (ImageView) findViewById(R.id.background);
        foreground = (ImageView) findViewById(R.id.foreground);
        border = (ImageView) findViewById(R.id.border);

        loading = (ProgressBar) findViewById(R.id.loading);
        done = (Button) findViewById(R.id.action_done);

        background.setVisibility(View.GONE);
        foreground.setVisibility(View.GONE);
        border.setVisibility(View.GONE);

        loading.setVisibility(View.VISIBLE);

        done.setEnabled(false);

        final Uri imageUri = getIntent().getData();
        asyncLoadBegin(imageUri);
    }

    private void asyncLoadBegin(final Uri imageUri) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(final Void... args) {
                try {
                    // Any exception while loading becomes null, which asyncLoadEnd treats as
                    // failure.
                    return AsyncResizeBitmap.loadBitmap(imageUri, 1280);
                } catch (final Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // onPostExecute runs on the main thread, so the views can be updated here.
                asyncLoadEnd(result);
            }

        }.execute();
    }

    private void asyncLoadEnd(final Bitmap result) {
        // A null result means loading failed, so the activity finishes with RESULT_ERROR instead
        // of showing an empty editor.
        if (result == null) {
            setResult(RESULT_ERROR);
            finish();
            return;
        }

        background.setVisibility(View.VISIBLE);
        foreground.setVisibility(View.VISIBLE);
        border.setVisibility(View.VISIBLE);

        loading.setVisibility(View.GONE);

        done.setEnabled(true);

        bitmap = result;

        background.setImageBitmap(bitmap);
        foreground.setImageBitmap(bitmap);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Side of the square crop window is 80% of the shorter screen edge, in integer math; for
        // example, 1080x1920 gives 1080*80/100 = 864 px.
        final int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 80 / 100;

        setLayoutParamsWidthAndHeight(foreground, size, size);
        setLayoutParamsWidthAndHeight(border, size, size);

        // Both listeners share this counter. Each constructor adds one and each first pre-draw
        // takes one away, so calculateMatrices runs once, only after the second view is laid out
        // and both sizes are known.
        final AtomicInteger remainingListeners = new AtomicInteger();
        foreground.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListenerOnce(foreground, remainingListeners));
        background.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListenerOnce(background, remainingListeners));

        // onTouch reads bitmap, so the listener is attached only after bitmap is assigned.
        background.setOnTouchListener(this);

        background.setColorFilter(TO_GRAYSCALE);
    }

    private static void setLayoutParamsWidthAndHeight(final View view, final int width, final int height) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If loading never finished there is no bitmap to release.
        if (bitmap == null) {
            return;
        }

        // Both views drop the bitmap before it is recycled, so neither tries to draw a recycled
        // bitmap.
        if (background != null) {
            background.setImageBitmap(null);
        }

        if (foreground != null) {
            foreground.setImageBitmap(null);
        }

        bitmap.recycle();
        bitmap = null;
    }

    /**
     * Pre-draw listener that removes itself on its first call and decrements the shared counter;
     * whichever listener brings the counter to zero triggers calculateMatrices.
     */
    private final class OnPreDrawListenerOnce implements ViewTreeObserver.OnPreDrawListener {

        private final View view;
        private final AtomicInteger remainingListeners;

        public OnPreDrawListenerOnce(final View view, final AtomicInteger remainingListeners) {
            this.view = view;
            this.remainingListeners = remainingListeners;
            this.remainingListeners.incrementAndGet();
        }

        @Override
        public boolean onPreDraw() {
            view.getViewTreeObserver().removeOnPreDrawListener(this);

            if (remainingListeners.decrementAndGet() == 0) {
                calculateMatrices();
            }

            // Returning true lets the current frame go ahead and draw.
            return true;
        }

    }

    /**
     * Relies on laid-out sizes, so it must run after layout. centerOffset is the foreground center
     * minus the background center, each in its own view coordinates. For example, a 1080x1700
     * background and an 864x864 foreground give (432-540, 432-850) = (-108, -418).
     */
    private void calculateMatrices() {
        final float layoutWidth = background.getRight() - background.getLeft();
        final float layoutHeight = background.getBottom() - background.getTop();

        final float wf = layoutWidth / 2.0f;
        final float hf = layoutHeight / 2.0f;

        final RectF bitmapRect = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
        final RectF backgroundRect = new RectF(0.0f, 0.0f, background.getMeasuredWidth(), background.getMeasuredHeight());

        final PointF backgroundCenter = new PointF(wf, hf);
        final PointF foregroundCenter = new PointF((foreground.getRight() - foreground.getLeft()) / 2.0f, (foreground.getBottom() - foreground.getTop()) / 2.0f);
        final PointF centerOffset = new PointF(foregroundCenter.x - backgroundCenter.x, foregroundCenter.y - backgroundCenter.y);

        backgroundMatrix = getRectToRectCenterCrop(bitmapRect, backgroundRect);

        foregroundMatrixOffset = new Matrix();
        foregroundMatrixOffset.postTranslate(centerOffset.x, centerOffset.y);

        // Starts from an identity user transform, so the first frame shows the plain center-crop.
        updateMatrices(new Matrix());
    }

    /**
     * Mutates the matrix it is given. The user transform is applied first, then the center-crop
     * fit, for the background. The center offset is then added for the foreground. This keeps the
     * same image point at the same screen spot in both views, and the post-concatenation order is
     * what makes it hold.
     */
    private void updateMatrices(final Matrix matrix) {
        matrix.postConcat(backgroundMatrix);
        background.setImageMatrix(matrix);

        matrix.postConcat(foregroundMatrixOffset);
        foreground.setImageMatrix(matrix);
    }

    /**
     * Scales src uniformly to cover dst and centers it, cutting off the overflow on one axis. When
     * src is relatively wider (srcw*dsth > dstw*srch), height sets the scale; otherwise width
     * does. For example, 1280x960 into 1080x1700 gives scale 1700/960 ≈ 1.771, scaled width ≈
     * 2266.7, dx ≈ -593.3.
     */
    private static Matrix getRectToRectCenterCrop(final RectF src, final RectF dst) {
        float dx = 0;
        float dy = 0;
        float scale;

        final float srcw = src.width();
        final float srch = src.height();
        final float dstw = dst.width();
        final float dsth = dst.height();

        if (srcw * dsth > dstw * srch) {
            scale = dsth / srch;
            dx = (dstw - srcw * scale) * 0.5f;
        } else {
            scale = dstw / srcw;
            dy = (dsth - srch * scale) * 0.5f;
        }

        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating to int. Truncation goes toward zero for
        // negative values, so -593.3 becomes -592.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        return matrix;
    }

    /**
     * All three detectors see every event. The matrix is then rebuilt from the totals rather than
     * accumulated. Rotation pivots on the center of the scaled bitmap: a 1280x960 bitmap at scale
     * 2 pivots at (1280, 960), before the focus translation. Returning true keeps the gesture
     * stream coming.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);

        final float px = scale * bitmap.getWidth() / 2.0f;
        final float py = scale * bitmap.getHeight() / 2.0f;

        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation, px, py);
        matrix.postTranslate(focusX, focusY);

        updateMatrices(matrix);

        return true;
    }

    /**
     * Renders the view into a new ARGB bitmap at its layout-param size, which is the square set in
     * asyncLoadEnd. The view is laid out at the origin for the draw, so it renders from (0,0), and
     * its old bounds are restored afterwards. The light gray background fills any area the image
     * doesn't cover.
     */
    private static Bitmap loadBitmapFromView(final View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final int cl = view.getLeft();
        final int ct = view.getTop();
        final int cr = view.getRight();
        final int cb = view.getBottom();

        view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        view.setBackgroundColor(0xfff3f3f3);
        view.draw(canvas);
        view.layout(cl, ct, cr, cb);

        return bitmap;
    }

    public void onCancelClicked(final View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void onDoneClicked(final View v) {
        // A failure while getting the file, rendering or writing ends with RESULT_ERROR; on
        // success the file Uri is returned as the result data.
        try {
            final File photoFile = PhotoPicker.getPhotoFile("Hookt", true);
            AsyncResizeBitmap.writeBitmapToFile(loadBitmapFromView(foreground), photoFile);
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
            finish();
        } catch (final Exception e) {
            setResult(RESULT_ERROR);
            finish();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            // Clamped so repeated pinches keep the scale between 0.1 and 10.
            scale = Math.max(0.1f, Math.min(scale, 10.0f));
            return true;
        }

    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(final RotateGestureDetector detector) {
            rotation -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(final MoveGestureDetector detector) {
            // Deltas add up into focusX and focusY, which onTouch applies as the last step, after
            // scale and rotation.
            final PointF d = detector.getFocusDelta();
            focusX += d.x;
            focusY += d.y;
            return true;
        }
    }

}
