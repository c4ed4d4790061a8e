package com.jalnevo.model;

/**
 * How long a turn of GLPhotoView goes on after the finger lifts. The view keeps turning at the
 * speed the finger had, slowing down so that the speed falls to 1/e (about 37%) every
 * {@link #getDecayMillis()} milliseconds; INERTIA_0 stops the turn as soon as the finger lifts.
 */
public enum RotateInertia {
    INERTIA_0(0);

    private final int mDecayMillis;

    RotateInertia(int decayMillis) {
        mDecayMillis = decayMillis;
    }

    public int getDecayMillis() {
        return mDecayMillis;
    }
}
