/*
 * Builds the platform RemoteControlClient for a media-button PendingIntent and hands it out typed
 * as Object. Its Class is also loaded by name, so callers can invoke its methods reflectively.
 */
package com.dw.btime.musicplayer;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Holds the platform's RemoteControlClient, which RemoteControlHelper registers through
 * reflection.
 */
public class RemoteControlClientCompat {
    private final Object mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Throws ClassNotFoundException when the given loader cannot find the class.
     */
    public static Class<?> getActualRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }
}
