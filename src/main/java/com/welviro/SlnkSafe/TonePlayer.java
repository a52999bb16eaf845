/*
 * Plays one tone through a MediaPlayer that is opened lazily and kept in a field between calls.
 * play tries the chosen tone first and uses the fallback URI only when the tone can't be opened,
 * then starts the player unless it is already playing. stop halts playback and hands over to
 * release, which frees the player and clears the field, so a later play builds a new player from
 * the tone URI. open sets the stream usage, data source and looping before a blocking prepare, and
 * frees its own player on any failure.
 */
package com.welviro.SlnkSafe;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import app.phone.LogUtil;

import java.lang.invoke.MethodHandles;

/**
 * Plays a warning or alarm tone on the alarm or notification stream, the fallback tone when the
 * chosen one can't be opened. Errors are logged, never thrown to the caller.
 */
public class TonePlayer {
    /**
     * lookupClass yields the enclosing class, so TAG is its simple name without writing the name
     * out as a string.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context context;
    private final Uri tone;
    private final Uri fallback;
    private final boolean loop;
    private final boolean alarm;
    /**
     * Null until play opens a tone, and null again after release; play and stop both test it to
     * know whether a player is held.
     */
    private MediaPlayer player;

    public TonePlayer(Context context, Uri tone, Uri fallback, boolean loop, boolean alarm) {
        this.context = context;
        this.tone = tone;
        this.fallback = fallback;
        this.loop = loop;
        this.alarm = alarm;
    }

    public void play() {
        try {
            // A later play reuses the held player instead of opening another one, so the tone and
            // fallback are tried only on the first call after construction or release.
            if (this.player == null) {
                this.player = open(this.tone);
            }
            // Reached with null only when tone is null or failed to open; if the fallback is null
            // or fails too, the field stays null and play does nothing.
            if (this.player == null) {
                this.player = open(this.fallback);
            }
            if (this.player != null && !this.player.isPlaying()) {
                this.player.start();
            }
        } catch (RuntimeException e) {
            // The exception never reaches the caller, and any player already held stays in the
            // field for the next call.
            LogUtil.logError("SlnkSafe", TAG, "play", "Cannot play " + this.tone + ": " + e);
        }
    }

    /**
     * Stops the tone and frees its player; the next play opens the tone again.
     */
    public void stop() {
        if (this.player != null) {
            try {
                if (this.player.isPlaying()) {
                    this.player.stop();
                }
            } catch (RuntimeException e) {
                LogUtil.logError("SlnkSafe", TAG, "stop", e.toString());
            }
            // Runs even when stop threw, so a call to stop always frees the player.
            release();
        }
    }

    public void release() {
        if (this.player != null) {
            try {
                this.player.release();
            } catch (RuntimeException e) {
                LogUtil.logError("SlnkSafe", TAG, "release", e.toString());
            }
            // Cleared even when release threw, so play never reuses a released player.
            this.player = null;
        }
    }

    private MediaPlayer open(Uri uri) {
        if (uri == null) {
            return null;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // Alarm usage when alarm is true, otherwise notification usage; the platform applies
            // that stream's volume and routing.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(this.alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(this.context, uri);
            mediaPlayer.setLooping(this.loop);
            // prepare blocks until the source is ready, so play can start the player at once; its
            // IOException is caught below.
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (Exception e) {
            LogUtil.logWarning("SlnkSafe", TAG, "open", "Cannot open " + uri + ": " + e);
            // Frees the native player that failed to set up, because the caller gets only null
            // back.
            mediaPlayer.release();
            return null;
        }
    }
}
