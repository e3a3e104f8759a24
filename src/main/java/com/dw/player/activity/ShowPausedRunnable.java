/*
 * Applies the paused state: it switches the button to the play icon. When controller auto-hide is
 * on, it sends message 2 so the handler shows the bottom bar.
 */
package com.dw.player.activity;

import com.dw.player.R;

class ShowPausedRunnable implements Runnable {
            private final PlaybackCallback callback;

            ShowPausedRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.playButton.setImageResource(R.drawable.btp_ic_play);
                if (callback.activity.dismissController && callback.activity.handler != null) {
                    callback.activity.handler.sendEmptyMessage(2);
                }
            }
        }
