package com.dw.player.activity;

class UpdateBufferRunnable implements Runnable {
            private final PlaybackCallback callback;
            private final long bufferedPosition;
            private final long duration;

            UpdateBufferRunnable(PlaybackCallback callback, long bufferedPosition, long duration) {
                this.callback = callback;
                this.bufferedPosition = bufferedPosition;
                this.duration = duration;
            }

            @Override
            public void run() {
                // Filled from onBufferProgress with the buffered position first and the duration
                // second. Their ratio is scaled by 1000 like the main bar.
                if (duration == 0) {
                    return;
                }
                int progress = (int) ((bufferedPosition * 1000L ) / duration);
                callback.activity.seekBar.setSecondaryProgress(progress);
            }
        }
