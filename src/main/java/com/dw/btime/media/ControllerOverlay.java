package com.dw.btime.media;

import android.view.View;

/**
 * The controls drawn over a playing video: state, times and how much is loaded.
 */
public interface ControllerOverlay {

    /** What the player does when the controls are used. */
    interface Listener {
        void onPlayPause();

        void onShown();

        void onHidden();

        void onReplay();
    }

    /** What the screen does when the controls are used. */
    interface OnActionListener {
        void onBack();
    }

    View getView();

    void setListener(Listener listener);

    void setActionListener(OnActionListener listener);

    void setCanReplay(boolean canReplay);

    void setLoadWhilePlaying(boolean loadWhilePlaying);

    void show();

    void hide();

    void showPlaying();

    void showPaused();

    void showEnded();

    void showLoading();

    void showErrorMessage(String message);

    void setTimes(int currentTime, int totalTime);

    /** Bytes of the video loaded so far, of totalLength. */
    void setFile(int totalLength, long loadedSize);
}
