/*
 * Turns one touch event stream into pinch, drag and fling callbacks on the listener. Each event
 * first goes to a ScaleGestureDetector, which reports finite scale factors. Then the average
 * position of the fingers still down is compared with the last reported focus point. A drag starts
 * once that point has moved touchSlop away, and from then on every move reports its delta and
 * resets the reference. A VelocityTracker lives from ACTION_DOWN to up or cancel, and an up after
 * a drag reports a fling when either axis speed reaches the system minimum. The fields carry state
 * between calls, so events must arrive in stream order.
 */
package com.lorrabex.scan.custom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into OnGestureListener callbacks: pinch scale, drag and fling.
 */
public class NewSiteGestureDetector {
    private final OnGestureListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private final float minimumFlingVelocity;
    /**
     * Non-null only from ACTION_DOWN until up or cancel releases it; a second DOWN recycles any
     * tracker left over before obtaining a new one.
     */
    private VelocityTracker velocityTracker;
    /**
     * Last focus point (the average of the fingers down) that a drag was reported from.
     */
    private float lastFocusX;
    private float lastFocusY;
    /**
     * Set once the focus has moved at least touchSlop from lastFocus, and cleared on ACTION_DOWN
     * and by releaseVelocityTracker.
     */
    private boolean isDragging;

    public NewSiteGestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Returning false skips the callback, and ScaleGestureDetector then keeps
                // accumulating span change until an event is handled.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                NewSiteGestureDetector.this.listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a two-finger pinch can also move the focus
        // point and produce drags in the same call.
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // The focus point leaves out a finger that is being lifted.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // Example: with fingers at x=100 and x=300 and the second lifting, the sum counts only
        // x=100, so focusX is 100 rather than 200.
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        // When no pointer was counted, the first pointer's coordinates are used, so there is never
        // a division by zero.
        float focusX = count > 0 ? sumX / count : event.getX();
        float focusY = count > 0 ? sumY / count : event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                lastFocusX = focusX;
                lastFocusY = focusY;
                isDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A finger added or lifted moves the focus point; this is not a drag.
                lastFocusX = focusX;
                lastFocusY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is measured from the last reported point, which does not move before a
                // drag starts. With touchSlop 8, moves to x=3 and then x=9 give dx 3 (ignored) and
                // then dx 9, so onDrag(9, 0) includes the distance covered inside the slop.
                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;
                if (!isDragging) {
                    isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (isDragging) {
                    listener.onDrag(dx, dy);
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                }
                // The tracker is null outside a down-to-up span, so such moves still drag but feed
                // no velocity.
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging && velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Units of 1000 give velocities in pixels per second, as
                    // OnGestureListener.onFling expects.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    // Only the faster axis has to reach the minimum. For example, vx=-50 and
                    // vy=900 against a minimum of 150 give a fling. The start point passed is the
                    // focus of the last reported drag.
                    if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= minimumFlingVelocity) {
                        listener.onFling(lastFocusX, lastFocusY, velocityX, velocityY);
                    }
                }
                // Runs on every up, fling or not, so the next gesture must pass the slop again.
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                break;
        }
        // Returns true for every event, whichever callbacks fired.
        return true;
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        isDragging = false;
    }
}
