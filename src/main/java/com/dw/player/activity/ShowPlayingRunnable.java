/*
 * Applies the playing state: it switches the button to the pause icon, so the next tap pauses
 * through playOrPause, and stops the loading spinner.
 */
package com.dw.player.activity;

import com.dw.player.R;

class ShowPlayingRunnable implements Runnable {
            private final PlaybackCallback callback;

            ShowPlayingRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.playButton.setImageResource(R.drawable.btp_ic_pause);
                callback.activity.hideLoading();
            }
        }
