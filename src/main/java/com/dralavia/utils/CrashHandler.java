package com.dralavia.utils;

import android.content.Context;

import com.dralavia.common.DebugLogger;

/**
 * Writes an uncaught exception, with the last user actions, to the debug log, then passes it on to
 * the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final DebugLogger logger;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        logger = new DebugLogger(context);
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logger.logException(throwable, true);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
