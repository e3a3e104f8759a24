/*
 * Runs once the player is ready: it stops the loading spinner, hides any error message and writes
 * the video duration, formatted by the callback, into the total-time label.
 */
package com.dw.player.activity;

import android.view.View;

class OnReadyRunnable implements Runnable {
            private final PlaybackCallback callback;

            OnReadyRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.hideLoading();
                callback.activity.errorView.setVisibility(View.GONE);
                long total = callback.activity.player.getVideoDuration();
                callback.activity.totalPosView.setText(callback.formatTime(total));
            }
        }
