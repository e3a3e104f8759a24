/*
 * Hides the view that masks the video surface before the first frame is drawn, reaching it through
 * the activity held by the playback callback.
 */
package com.dw.player.activity;

import android.view.View;

class HideSurfaceMaskRunnable implements Runnable {
            private final PlaybackCallback callback;

            HideSurfaceMaskRunnable(PlaybackCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.activity.surfaceMask.setVisibility(View.GONE);
            }
        }
