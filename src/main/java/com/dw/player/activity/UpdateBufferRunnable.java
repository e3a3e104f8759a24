package com.dw.player.activity;

class UpdateBufferRunnable implements Runnable {
            private final PlaybackCallback callback;
            private final long position;
            private final long duration;

            UpdateBufferRunnable(PlaybackCallback callback, long position, long duration) {
                this.callback = callback;
                this.position = position;
                this.duration = duration;
            }

            @Override
            public void run() {
                // Filled from onBufferProgress with the play position first and the buffered
                // position second. Their ratio is scaled by 1000 like the main bar.
                if (duration == 0) {
                    return;
                }
                int progress = (int) ((position * 1000L ) / duration);
                callback.activity.seekBar.setSecondaryProgress(progress);
            }
        }
