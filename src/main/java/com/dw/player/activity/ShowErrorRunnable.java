/*
 * Applies the playback-error state: it stops the spinner, shows the error view (a tap on it
 * retries playback) and resets the button to the play icon. When auto-hide is on, it sends message
 * 2 so the bottom bar is shown.
 */
package com.dw.player.activity;

import android.view.View;

import com.dw.player.R;

class ShowErrorRunnable implements Runnable {
            private final PlaybackCallback callback;

            ShowErrorRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.hideLoading();
                callback.activity.errorView.setVisibility(View.VISIBLE);
                callback.activity.playButton.setImageResource(R.drawable.btp_ic_play);
                if (callback.activity.dismissController && callback.activity.handler != null) {
                    callback.activity.handler.sendEmptyMessage(2);
                }
            }
        }
