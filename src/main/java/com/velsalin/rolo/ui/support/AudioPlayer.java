/*
 * Wraps one Android MediaPlayer that plays a content Uri on the music stream. The constructor
 * prepares it asynchronously, so callers should wait for the prepared listener before calling
 * start(). pause() records the playback position and sets a paused flag, and resume() acts only
 * when that flag is set, seeking back to the saved position before restarting. Every public
 * control except stop() returns quietly when the player is absent, which happens after a
 * data-source failure in the constructor or after release().
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.velsalin.rolo.sync.MmsHelper;

import java.io.IOException;

/**
 * utility class to manage playing audio (for preview / voice changes) within rolo
 */
public class AudioPlayer {
    private Context context = null;
    private Uri uri = null;
    /**
     * Playback mode; only the value 3 changes behaviour, by turning on looping.
     */
    private int mode = 0;

    private MediaPlayer mediaPlayer = null;
    /**
     * Position in milliseconds captured by pause(); when it is zero, resume() starts without
     * seeking.
     */
    private int resumePosition = 0;
    /**
     * Set only by pause() and cleared by resume(); isPaused() does not read it.
     */
    private boolean paused = false;

    public AudioPlayer(Context context,
                       Uri uri,
                       int mode,
                       MediaPlayer.OnPreparedListener onPreparedListener,
                       MediaPlayer.OnCompletionListener onCompletionListener) {
        try {
            this.context = context;
            setUri(uri);
            setMode(mode);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
            if(onPreparedListener != null) {
                mediaPlayer.setOnPreparedListener(onPreparedListener);
            }
            if(onCompletionListener != null) {
                mediaPlayer.setOnCompletionListener(onCompletionListener);
            }
            if(mode == 3) {
                mediaPlayer.setLooping(true); // mode 3 plays in a loop
            }
        }
        catch (IOException e) {
            // On failure the player is released and nulled, so later calls see no player and do
            // nothing.
            logMessage("unexpected exception in init: " + e.getMessage());
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void logMessage(String msg) {
        MmsHelper.logMms("audioPlayer: " + msg);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * True for any existing player that is not playing, including one still preparing or one that
     * has finished, not only after pause().
     */
    public boolean isPaused() {
        return ((mediaPlayer != null) && (mediaPlayer.isPlaying() == false));
    }

    public boolean isPlaying() {
        return ((mediaPlayer != null) && (mediaPlayer.isPlaying()));
    }

    public void start() {
        if((mediaPlayer == null) || (mediaPlayer.isPlaying()))
            return;

        logMessage("starting to play media");
        mediaPlayer.start();
    }

    public void resume() {
        if(mediaPlayer == null || !paused)
            return;
        paused = false;

        logMessage("resuming from " + resumePosition);
        if(resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }

        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void release() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void pause() {
        if((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            paused = true;
        }
    }

    public void stop() {
        mediaPlayer.stop();
    }

    /**
     * Clears the stored position, Uri and context but leaves the MediaPlayer alive; release() is
     * what frees it.
     */
    public void reset() {
        resumePosition = 0;
        uri = null;
        context = null;
    }
}
