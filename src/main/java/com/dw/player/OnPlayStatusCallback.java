package com.dw.player;

/**
 * Playback events of a BTVideoPlayer. All but onVideoSizeChanged and onProgress are posted to the
 * main thread.
 */
public interface OnPlayStatusCallback {

    void onLoading();

    void onReady();

    void onPlay();

    void onPause();

    void onStop();

    void onComplete(boolean loop);

    void onError(Exception e);

    void onProgress(long position, long duration);

    void onBufferProgress(long position, long duration, int percent);

    void onSeekDone();

    void onFirstFrameRender();

    /**
     * Returns true when the size was taken, so a rotated TextureView is transformed again once its
     * surface changes size.
     */
    boolean onVideoSizeChanged(int width, int height, int rotation, float pixelRatio);
}
