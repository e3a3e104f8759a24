package com.dw.btime.musicplayer;

/**
 * What plays music and is told when the audio focus comes and goes (AudioFocusHelper).
 */
public interface MusicFocusable {
    void onGainedAudioFocus();

    /** canDuck: playing on at a low volume is allowed. */
    void onLostAudioFocus(boolean canDuck);
}
