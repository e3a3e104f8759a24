/*
 * Starts the activity's rotating loading indicator. It touches views, so it must run on the UI
 * thread.
 */
package com.dw.player.activity;

class ShowLoadingRunnable implements Runnable {
            private final PlaybackCallback callback;

            ShowLoadingRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.showLoading();
            }
        }
