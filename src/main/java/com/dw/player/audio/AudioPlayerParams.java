package com.dw.player.audio;

/**
 * Settings of a BTAudioPlayer. Cache mode 0 reads straight from the network, 1 through the shared
 * exo cache.
 */
public class AudioPlayerParams {

    private int cacheMode;
    private long exoCacheSize = 100L * 1024 * 1024;
    private boolean loop;
    private int loopCount;

    public int getCacheMode() {
        return cacheMode;
    }

    public AudioPlayerParams setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public long getExoCacheSize() {
        return exoCacheSize;
    }

    public boolean isLoop() {
        return loop;
    }

    public int getLoopCount() {
        return loopCount;
    }
}
