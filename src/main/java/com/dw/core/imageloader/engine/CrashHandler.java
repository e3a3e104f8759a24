package com.dw.core.imageloader.engine;

import com.dw.cloudcommand.log.Logger;

/**
 * Logs what escapes a loader thread, so a failed decode does not end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.e("LoadEngine", "uncaught in " + t.getName(), e);
    }
}
