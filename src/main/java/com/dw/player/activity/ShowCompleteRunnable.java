/*
 * Applies the end-of-playback state: it stops the spinner and shows the play icon. When controller
 * auto-hide is on, it sends handler message 2, which makes the bottom bar visible.
 */
package com.dw.player.activity;

import com.dw.player.R;

class ShowCompleteRunnable implements Runnable {
            private final PlaybackCallback callback;

            ShowCompleteRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.hideLoading();
                callback.activity.playButton.setImageResource(R.drawable.btp_ic_play);
                if (callback.activity.dismissController && callback.activity.handler != null) {
                    callback.activity.handler.sendEmptyMessage(2);
                }
            }
        }
