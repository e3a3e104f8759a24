/*
 * Turns system and app broadcasts into start commands for MusicService. Audio becoming noisy (for
 * example, headphones unplugged) becomes a pause. Media-button key presses become toggle, play,
 * pause, stop, next or previous. Broadcasts that already carry one of the service's action strings
 * are forwarded with the same action. Every command is an explicit intent aimed at MusicService
 * through setClass.
 */
package com.dw.btime.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When music player loses audio output, pause playback.
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Only this branch guards startService; any exception is caught and ignored, so the
            // pause is silently skipped.
            try{
                context.startService(new Intent(MusicService.ACTION_PAUSE).setClass(context, MusicService.class));
            }catch(Exception e){

            }
        } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // Handle hardware keys
            if (intent.getExtras() == null) {
                // Without extras there is no key event to read.
                return;
            }
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of a press is handled, so one button press sends one command
            // instead of two.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                // The headset hook button and the play/pause key both toggle playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.startService(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK).setClass(context, MusicService.class));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    context.startService(new Intent(MusicService.ACTION_PLAY).setClass(context, MusicService.class));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    context.startService(new Intent(MusicService.ACTION_PAUSE).setClass(context, MusicService.class));
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    context.startService(new Intent(MusicService.ACTION_STOP).setClass(context, MusicService.class));
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    context.startService(new Intent(MusicService.ACTION_NEXT).setClass(context, MusicService.class));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    context.startService(new Intent(MusicService.ACTION_PREV).setClass(context, MusicService.class));
                    break;
                // Any other key code is ignored.
                default:
            }
        } else if (MusicService.ACTION_NEXT.equals(intent.getAction())) {
            // The forwarded intent carries only the action; extras of the received broadcast, such
            // as ACTION_URL, are not copied.
            context.startService(new Intent(MusicService.ACTION_NEXT).setClass(context, MusicService.class));
        } else if (MusicService.ACTION_PAUSE.equals(intent.getAction())) {
            context.startService(new Intent(MusicService.ACTION_PAUSE).setClass(context, MusicService.class));
        } else if (MusicService.ACTION_PLAY.equals(intent.getAction())) {
            context.startService(new Intent(MusicService.ACTION_PLAY).setClass(context, MusicService.class));
        } else if (MusicService.ACTION_PREV.equals(intent.getAction())) {
            context.startService(new Intent(MusicService.ACTION_PREV).setClass(context, MusicService.class));
        } else if (MusicService.ACTION_STOP.equals(intent.getAction())) {
            context.startService(new Intent(MusicService.ACTION_STOP).setClass(context, MusicService.class));
        }
    }
}
