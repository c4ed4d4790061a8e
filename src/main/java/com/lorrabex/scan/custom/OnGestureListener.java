package com.lorrabex.scan.custom;

/**
 * Callbacks of NewSiteGestureDetector. Positions and distances are in view pixels.
 */
public interface OnGestureListener {

    void onDrag(float dx, float dy);

    /**
     * Velocities are in pixels per second, positive to the right and downwards.
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
