/*
 * Reads the beep and vibrate preferences once, at construction. A MediaPlayer over the bundled
 * beep resource is built only when beeping is enabled and the ringer is in normal mode.
 * playFeedback then plays that sound and vibrates for 200 ms, as the flags allow. close releases
 * the player, and the player's error callback either finishes the activity or rebuilds the player
 * by closing it and reloading preferences. All methods that touch the player or flags are
 * synchronized on the instance.
 */
package com.dranovio.attendee.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranovio.csattendee.e685a.R;

import java.io.Closeable;
import java.io.IOException;

/**
 * Plays a beep sound and vibrates the device, as set in the user's preferences.
 */
public final class BeepPlayer implements MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = BeepPlayer.class.getSimpleName();
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean beepEnabled;
    private boolean vibrateEnabled;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        loadPreferences();
    }

    /**
     * Sets each channel to volume 0.1 and prepares the player synchronously so start plays at
     * once; on IOException it returns null, which playFeedback treats as no sound.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Reads the user's preferences and prepares the media player if beeping is enabled.
     */
    private synchronized void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Context context = activity;
        // When unset, beep defaults to on and vibrate to off.
        boolean beep = prefs.getBoolean("preferences_play_beep", true);
        if (beep) {
            AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Silent or vibrate ringer mode turns the beep off even if the preference is on.
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                beep = false;
            }
        }
        beepEnabled = beep;
        vibrateEnabled = prefs.getBoolean("preferences_vibrate", false);
        // Builds the player only when none exists, and points the activity's volume keys at the
        // music stream the beep uses.
        if (beepEnabled && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = createPlayer(activity);
        }
    }

    /**
     * Plays beep noise, vibrates device, as specified by user's preferences.
     */
    public synchronized void playFeedback() {
        if (beepEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds.
            vibrator.vibrate(200);
        }
    }

    /**
     * Releases resources used by the media player, if used.
     */
    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Finishes the activity if the media server died; otherwise releases the player
     * and reloads the preferences, which recreates it.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            activity.finish();
        } else {
            // Closing first sets mediaPlayer to null, which lets loadPreferences build a new
            // player.
            close();
            loadPreferences();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

}
