/*
 * Replaces ImageView's scaling with one Matrix that gestures change and that is reapplied as the
 * image matrix. fitToView resets it to a centred fit whenever the drawable or view size changes;
 * onTouchEvent feeds the pinch detector and pans with the tracked finger; after each scale or pan
 * keepInBounds slides the mapped picture so it covers the view on an axis where it is larger and
 * is centred where it is smaller. scale mirrors the zoom since the last fit, which bounds further
 * pinches.
 */
package uk.belbetec.ahuk;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView on which a pinch zooms the picture in and out (1x to 5x) and a drag moves it,
 * always keeping the picture over the view.
 */

public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted size, kept between 1 and 5 by the pinch listener and reset to 1
     * by fitToView.
     */
    private float scale = 1f;
    private float lastX, lastY;
    /**
     * Id of the finger that drives panning; lastX and lastY are its previous position.
     */
    private int activePointer = MotionEvent.INVALID_POINTER_ID;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so the product stays in 1..5: at scale 4 a factor of 1.5
                // is cut to 1.25, giving 5.
                float factor = Math.max(MIN_SCALE / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    /**
     * Shows the whole picture centred in the view, unzoomed.
     */
    private void fitToView() {
        Drawable d = getDrawable();
        // setImageDrawable can run from the ImageView constructor before this class's fields are
        // initialised, so matrix may be null; a zero width means layout has not happened yet and
        // onSizeChanged will fit again later.
        if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a pinch is tracked even for actions the switch
        // below ignores.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointer);
                // Panning pauses during a pinch, but the last position is still updated so the
                // first pan afterwards does not jump by the distance moved while pinching.
                if (index >= 0 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
                    keepInBounds();
                }
                if (index >= 0) {
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == activePointer) {
                    // When the tracked finger lifts, tracking moves to pointer index 0, or to 1 if
                    // index 0 is the one lifting.
                    int other = event.getActionIndex() == 0 ? 1 : 0;
                    activePointer = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointer = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Moves the picture back so that it covers the view, or is centred where it is smaller.
     */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Returns the offset along one axis. Smaller than the view: 10..70 in 100 gives (100 - 70 -
     * 10) / 2 = 10, centring it at 20..80. Larger: 30..230 gives -30 to close the gap at the near
     * edge, -150..50 gives 50 to close it at the far edge, otherwise 0.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
