package com.dw.btime.musicplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals with everything related to audio
 * focus: it can request and abandon focus, and will intercept focus change events and deliver them
 * to a MusicFocusable interface (which, in our case, is implemented by {@link MusicService}).
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager  audioManager;
    MusicFocusable musicFocusable;

    /**
     * Constructs an instance of this class.
     *
     * @param ctx The current context.
     * @param musicFocusable The ("focusable") object we will signal focus events to
     */
    public AudioFocusHelper(Context ctx, MusicFocusable musicFocusable) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.musicFocusable = musicFocusable;
    }

    /**
     * Requests audio focus.
     *
     * @return True if the focus request was granted, or false otherwise.
     */
    public boolean requestFocus() {
        // This instance is registered as the listener, so later focus changes for STREAM_MUSIC
        // arrive in onAudioFocusChange. Only AUDIOFOCUS_REQUEST_GRANTED counts as success.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(
                        this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Convenience method for calling abandonAudioFocus.
     *
     * @return True if the focus abandonment was successful, or false otherwise.
     */
    public boolean abandonFocus() {
        // The same listener instance passed to requestAudioFocus must be passed here for the
        // request to be matched.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable, focus events are dropped.
        if (musicFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                musicFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss both report canDuck false. Only LOSS_TRANSIENT_CAN_DUCK
            // lets playback continue at reduced volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                musicFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                musicFocusable.onLostAudioFocus(true);
                break;
            default:
        }
    }

    /** Convenience method to adjust audio volume */
    public void adjustMusicVolume(boolean up) {
        if (up) {
            // FLAG_SHOW_UI makes the system volume panel appear on each step.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }
}
