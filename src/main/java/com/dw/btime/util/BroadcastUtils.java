package com.dw.btime.util;

import android.content.Context;
import android.content.Intent;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.musicplayer.MusicService;

/**
 * Commands the app sends to its own components.
 */
public class BroadcastUtils {

    /** Asks the music service to pause, so other playback can take the sound. */
    public static void pauseMusicService() {
        Context context = BTEngine.singleton().getContext();
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(MusicService.ACTION_PAUSE);
        context.startService(intent);
    }
}
