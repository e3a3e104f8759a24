/*
 * Moves the seek bar and both time labels to the given position and duration. Progress uses the
 * bar's 0 to 1000 scale: position 30000 of duration 120000 gives 30000*1000/120000 = 250.
 * Multiplying before dividing keeps the whole-number result exact to a thousandth.
 */
package com.dw.player.activity;

class UpdateProgressRunnable implements Runnable {
            private final PlaybackCallback callback;
            private final long position;
            private final long duration;

            UpdateProgressRunnable(PlaybackCallback callback, long position, long duration) {
                this.callback = callback;
                this.position = position;
                this.duration = duration;
            }

            @Override
            public void run() {
                int progress = (int) ((position * 1000L ) / duration);
                callback.activity.seekBar.setProgress(progress);
                String current = callback.formatTime(position);
                callback.activity.currentPosView.setText(current);
                String totalDuration = callback.formatTime(duration);
                callback.activity.totalPosView.setText(totalDuration);
            }
        }
