package com.lorrabex.scan.utils.MediaPlayUtils;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows which state it is in, so callers can tell a track that is still being
 * prepared (INITIALIZED) from one that is playing or paused.
 */
public class ManagedMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

    public enum Status {
        /** No track set (new, reset, or after an error). */
        IDLE,
        /** A track is set and being prepared; it starts once prepared. */
        INITIALIZED,
        STARTED,
        /** Paused, or played to the end: start() plays it again from where it stands. */
        PAUSED
    }

    private Status mStatus = Status.IDLE;

    public ManagedMediaPlayer() {
        super();
        setOnCompletionListener(this);
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        mStatus = Status.INITIALIZED;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        mStatus = Status.STARTED;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        mStatus = Status.PAUSED;
    }

    @Override
    public void reset() {
        super.reset();
        mStatus = Status.IDLE;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track can be started again, as a paused one can.
        mStatus = Status.PAUSED;
    }
}
