/*
 * Sizes the video container to the frame's display aspect ratio while keeping the whole frame
 * visible. Width times pixel ratio is made a float before the division: 1920, 1.0 and 1080 give
 * about 1.78.
 */
package com.dw.player.activity;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

class VideoSizeRunnable implements Runnable {
            private final PlaybackCallback callback;
            private final int width;
            private final float pixelRatio;
            private final int height;

            VideoSizeRunnable(PlaybackCallback callback, int width, float pixelRatio, int height) {
                this.callback = callback;
                this.width = width;
                this.pixelRatio = pixelRatio;
                this.height = height;
            }

            @Override
            public void run() {
                callback.activity.surfaceContainer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                callback.activity.surfaceContainer.setAspectRatio(width * 1.0f * pixelRatio / height);
            }
        }
