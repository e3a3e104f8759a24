/*
 * Gives OnPlayStatusCallback a base in which every void callback returns at once and the one
 * boolean callback, onVideoSizeChanged, returns false.
 */
package com.dw.player.impl;

import com.dw.player.OnPlayStatusCallback;

/**
 * Does nothing on every event; override the ones wanted.
 */
public class SimpleOnPlayStatusCallback implements OnPlayStatusCallback {

    @Override
    public void onLoading() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onComplete(boolean loop) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onProgress(long position, long duration) {
    }

    @Override
    public void onBufferProgress(long position, long duration, int percent) {
    }

    @Override
    public void onSeekDone() {
    }

    @Override
    public void onFirstFrameRender() {
    }

    @Override
    public boolean onVideoSizeChanged(int width, int height, int rotation, float pixelRatio) {
        // Stays false whatever the width, height, rotation or pixel ratio; only an override can
        // answer true.
        return false;
    }
}
