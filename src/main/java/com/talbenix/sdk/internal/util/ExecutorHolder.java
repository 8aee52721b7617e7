/*
 * Hands out one process-wide cached thread pool, which starts threads as tasks arrive and reuses
 * idle ones.
 */
package com.talbenix.sdk.internal.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public static Executor get() {
        return EXECUTOR;
    }
}
