package com.lorrabex.scan.utils.MediaPlayUtils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.socks.library.KLog;

/**
 * The app's one audio player, for previewing tracks. play(url) prepares the track asynchronously:
 * getStatus() is INITIALIZED until it is prepared and starts (STARTED). Screens that use it release
 * it when they are done, otherwise playback outlives them.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static AudioPlayer sInstance;

    private ManagedMediaPlayer mPlayer;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new AudioPlayer();
        }
        return sInstance;
    }

    /** Stops whatever is playing or preparing and plays url once it is prepared. */
    public void play(String url) {
        if (mPlayer == null) {
            mPlayer = new ManagedMediaPlayer();
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            mPlayer.reset();
        }
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            KLog.e(e);
            mPlayer.reset();
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.getStatus() == ManagedMediaPlayer.Status.STARTED) {
            mPlayer.pause();
        }
    }

    public void resume() {
        if (mPlayer != null && mPlayer.getStatus() == ManagedMediaPlayer.Status.PAUSED) {
            mPlayer.start();
        }
    }

    /** Frees the player; the next play() makes a new one. */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public ManagedMediaPlayer.Status getStatus() {
        return mPlayer == null ? ManagedMediaPlayer.Status.IDLE : mPlayer.getStatus();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        KLog.e("AudioPlayer", "error " + what + ", " + extra);
        mp.reset();
        return true;
    }
}
