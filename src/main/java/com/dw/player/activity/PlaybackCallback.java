/*
 * Forwards a player's status to SimpleVideoActivity. Each override first calls super, then wraps
 * the view work in a small Runnable that holds this callback and posts it to the UI thread. The
 * runnables reach the activity's views through the public activity field. The class reads the
 * activity's fields startTime, seeking, dismissController and handler directly. onReady and
 * onFirstFrameRender log the time elapsed since activity.startTime.
 */
package com.dw.player.activity;

import android.os.SystemClock;

import com.dw.player.Logger;
import com.dw.player.impl.SimpleOnPlayStatusCallback;

/**
 * Forwards player status to the activity. Every view change is posted with runOnUiThread, so these
 * callbacks may arrive on any thread.
 */
class PlaybackCallback extends SimpleOnPlayStatusCallback {
        /**
         * Public so the posted runnables, such as UpdateBufferRunnable, can reach the activity's
         * views through it.
         */
        public final SimpleVideoActivity activity;

        public PlaybackCallback(SimpleVideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            activity.runOnUiThread(new ShowPlayingRunnable(this));
            if (activity.dismissController && activity.handler != null) {
                // Schedules the bar to hide 3 s after playback starts. hideControllerIfPlaying
                // checks again whether playback is still running at that time.
                activity.handler.sendEmptyMessageDelayed(1,3000);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            activity.runOnUiThread(new ShowPausedRunnable(this));
        }

        @Override
        public void onLoading() {
            super.onLoading();
            activity.runOnUiThread(new ShowLoadingRunnable(this));

        }

        @Override
        public void onComplete(boolean autoPlay) {
            super.onComplete(autoPlay);
            activity.runOnUiThread(new ShowCompleteRunnable(this));
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            activity.runOnUiThread(new ShowErrorRunnable(this));
        }

        @Override
        public void onReady() {
            super.onReady();
            // elapsedRealtime is monotonic, so the logged cost is not skewed by wall-clock
            // changes, provided startTime is taken from the same clock.
            long end = SystemClock.elapsedRealtime();
            Logger.i("VideoPlayer", "onReady cost "  + (end - activity.startTime) + "ms after first prepare");
            activity.runOnUiThread(new OnReadyRunnable(this));
        }

        @Override
        public void onProgress(long position, long duration) {
            super.onProgress(position, duration);
            // Dropped while the user drags, so the thumb and time labels do not jump back
            // mid-drag.
            if (activity.seeking) {
                return;
            }
            activity.runOnUiThread(new UpdateProgressRunnable(this, position, duration));
        }

        @Override
        public void onBufferProgress(long bufferedPosition, long duration, int percent) {
            super.onBufferProgress(bufferedPosition, duration, percent);
            // Buffer updates are dropped while seeking as well, so the secondary progress does not
            // move during a drag.
            if (activity.seeking) {
                return;
            }
            activity.runOnUiThread(new UpdateBufferRunnable(this, bufferedPosition, duration));
        }

        @Override
        public void onFirstFrameRender() {
            super.onFirstFrameRender();
            long end = SystemClock.elapsedRealtime();
            Logger.i("VideoPlayer", "firstRender cost "  + (end - activity.startTime) + "ms after first prepare");
            activity.runOnUiThread(new HideSurfaceMaskRunnable(this));
        }

        @Override
        public boolean onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The runnable's constructor takes width, ratio and height in that order. The rotation
            // is not passed on, and true is returned without any check.
            activity.runOnUiThread(new VideoSizeRunnable(this, width, pixelWidthHeightRatio, height));
            return true;
        }

        /**
         * Formats as mm:ss with two-digit padding. Minutes never roll into hours, e.g. 3725000 ms
         * gives "62:05".
         */
        public final String formatTime(long timeMs) {
            // Integer division truncates, so 59999 ms gives 59 s and prints "00:59".
            long totalSecond = timeMs / 1000;
            int minute = (int) (totalSecond / 60);
            int second = (int) (totalSecond % 60);
            String time;
            // Pads single-digit minutes and seconds with a leading zero, so 65000 ms prints
            // "01:05".
            if (minute < 10) {
                time = "0" + minute;
            } else {
                time = minute + "";
            }
            time += ":";
            if (second < 10) {
                time += "0" + second;
            } else {
                time += second;
            }
            return time;
        }
    }
