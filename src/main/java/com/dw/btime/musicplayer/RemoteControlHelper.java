/*
 * Registers and unregisters a remote control client with AudioManager through reflection. A static
 * initializer looks up both methods once, using the client class that RemoteControlClientCompat
 * reports as the parameter type. If a lookup throws one of the caught exceptions, enabled stays
 * false and both public methods return without doing anything. Both public methods take the compat
 * wrapper and pass its underlying object to the reflected method. Any failure while invoking is
 * logged and not rethrown.
 */
package com.dw.btime.musicplayer;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * a helper class for register/unregister RemoteControlClient
 */
public class RemoteControlHelper {

    private static boolean enabled = false;
    private static Method registerMethod;
    private static Method unregisterMethod;

    static {
        try {
            Class<?> audioManagerClass = AudioManager.class;
            Class<?> remoteControlClientClass = RemoteControlClientCompat.getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());
            registerMethod =
                    audioManagerClass.getMethod("registerRemoteControlClient",
                            remoteControlClientClass);
            unregisterMethod =
                    AudioManager.class.getMethod("unregisterRemoteControlClient",
                            remoteControlClientClass);
            // Set last, so it becomes true only when the class and both methods were all found.
            enabled = true;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
    }

    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        if (!enabled)
            return;
        try {
            // The reflected method's parameter type is the actual client class, so the wrapped
            // object is passed, not the wrapper itself.
            registerMethod.invoke(audioManager,
                    remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            Log.e(RemoteControlHelper.class.getSimpleName(), e.getMessage(), e);
        }
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        if (!enabled)
            return;
        try {
            unregisterMethod.invoke(audioManager,
                    remoteControlClient.getActualRemoteControlClientObject());

        } catch (Exception e) {
            Log.e(RemoteControlHelper.class.getSimpleName(), e.getMessage(), e);
        }
    }

}
