/*
 * Feeds touches to a pinch detector. Each scale step multiplies the stored zoom, clamps it between
 * 1 and MAX_ZOOM, and applies only the ratio of new to old zoom to a matrix that builds up around
 * the pinch focus. When the zoom returns to 1, the matrix is cleared and the image goes back to
 * fit-centre scaling.
 */
package com.smart.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image that zooms with two fingers, from its fitted size up to four times it.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // The matrix is scaled by next/zoom rather than the raw factor, so it stays in
                // step with the clamp. At zoom 3.5, a factor of 1.5 gives next 4, so the matrix is
                // scaled by 4/3.5, about 1.14.
                float factor = next / zoom;
                zoom = next;
                if (zoom == 1f) {
                    resetZoom();
                } else {
                    setScaleType(ScaleType.MATRIX);
                    zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }
        });
    }

    /**
     * Zoom gestures reach the image even when a touch listener takes the touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        // Returning true whatever the superclass returned keeps this view as the target of the
        // whole gesture, so the detector also gets the later pointer events.
        return true;
    }

    /**
     * Back to the fitted size.
     */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }
}
