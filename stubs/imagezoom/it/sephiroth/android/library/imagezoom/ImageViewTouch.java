/*
 * Small stand-in for the image-zoom view library the PDF view was written against. It holds only
 * the members the PDF view calls.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

/**
 * An ImageView in MATRIX scale type that fits its image into the view (fit centre), zooms on a
 * pinch and pans on a drag. The image matrix is the fitted matrix followed by the user's zoom and
 * pan, so getImageMatrix() maps image pixels to view pixels. A zoom of 1 is the fitted size and
 * the smallest a pinch reaches. An image smaller than the view stays centred; a larger one leaves
 * no gap at its edges. Another scale type set later is left to ImageView.
 */
public class ImageViewTouch extends ImageView {

    /** Fits the image into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, applied after baseMatrix. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = -1f;
    private boolean scrollEnabled = true;
    private boolean scaleEnabled = true;
    private OnPageTapListener onTapListener;
    private OnPageScaleListener onScaleListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Shows the bitmap fitted into the view; a null bitmap removes the drawable.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, true);
    }

    /**
     * @param reset true fits the new bitmap into the view, false keeps the current zoom and pan
     */
    public void setImageBitmap(Bitmap bitmap, boolean reset) {
        setImageDrawable(bitmap != null ? new FastBitmapDrawable(bitmap) : null, reset, null, -1f);
    }

    /**
     * @param reset true fits the new drawable into the view, false keeps the current zoom and pan
     * @param initialMatrix zoom and pan to start from instead of either, or null
     * @param maxZoom the largest zoom a pinch reaches, relative to the fitted size; -1f for no limit
     */
    public void setImageDrawable(Drawable drawable, boolean reset, Matrix initialMatrix, float maxZoom) {
        this.maxZoom = maxZoom;
        super.setImageDrawable(drawable);
        if (initialMatrix != null) {
            suppMatrix.set(initialMatrix);
        } else if (reset) {
            suppMatrix.reset();
        }
        applyMatrix();
        // ImageView does not redraw a drawable that is set again, e.g. after a layer was swapped.
        invalidate();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setOnTapListener(OnPageTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public void setOnScaleListener(OnPageScaleListener onScaleListener) {
        this.onScaleListener = onScaleListener;
    }

    /**
     * Zooms about the view centre at once; the duration is ignored.
     */
    public void zoomTo(float scale, int durationMs) {
        // Unlike the library, where zoomTo with a duration animates the zoom over that time, this
        // zoom is applied in one step.
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Pans by the given view pixels at once, as far as the image edges allow; the duration is
     * ignored.
     */
    public void scrollByXY(float dx, float dy, int durationMs) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Fits the image into the view, moves the user's pan back inside the image edges and sets the
     * result as image matrix. Waits for a drawable and a laid out view.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // ImageView draws the drawable in its bounds, which it sets once the view has a frame.
        Rect bounds = drawable.getBounds();
        float width = bounds.isEmpty() ? drawable.getIntrinsicWidth() : bounds.width();
        float height = bounds.isEmpty() ? drawable.getIntrinsicHeight() : bounds.height();

        float fit = Math.min(viewWidth / width, viewHeight / height);
        baseMatrix.setScale(fit, fit);
        baseMatrix.postTranslate((viewWidth - width * fit) / 2f, (viewHeight - height * fit) / 2f);

        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayMatrix.getValues(values);
        float dx = shiftIntoView(values[Matrix.MTRANS_X], width * values[Matrix.MSCALE_X], viewWidth);
        float dy = shiftIntoView(values[Matrix.MTRANS_Y], height * values[Matrix.MSCALE_Y], viewHeight);
        suppMatrix.postTranslate(dx, dy);
        displayMatrix.postTranslate(dx, dy);
        setImageMatrix(displayMatrix);
    }

    /**
     * The shift that centres an image side shorter than the view, or else closes a gap at its
     * start or end.
     */
    private static float shiftIntoView(float start, float length, int viewLength) {
        if (length <= viewLength) {
            return (viewLength - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (start + length < viewLength) {
            return viewLength - (start + length);
        }
        return 0;
    }

    /**
     * This listener does not handle double taps or flings, so neither gesture has any effect here;
     * the library's ImageViewTouch zooms on a double tap and keeps panning after a fling.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (onTapListener != null) {
                onTapListener.onSingleTap(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollEnabled && !scaleDetector.isInProgress()) {
                scrollByXY(-distanceX, -distanceY, 0);
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (onScaleListener != null) {
                onScaleListener.onScaleBegin();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = Math.max(1f, getScale() * detector.getScaleFactor());
            if (maxZoom > 0) {
                scale = Math.min(scale, maxZoom);
            }
            zoomTo(scale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (onScaleListener != null) {
                onScaleListener.onScaleEnd(getScale());
            }
        }
    }

    /**
     * Gets single taps, in view pixels.
     */
    public interface OnPageTapListener {
        void onSingleTap(float x, float y);
    }

    /**
     * Gets the start of a pinch and its end with the zoom relative to the fitted size.
     */
    public interface OnPageScaleListener {
        void onScaleBegin();

        void onScaleEnd(float scale);
    }
}
