package com.dralavia.common;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the last user actions in memory, for crash and debug logs. Safe to call from any thread.
 */
public final class ClickTracker {
    private static final int MAX = 20;
    private static final Deque<String> TRAIL = new ArrayDeque<>();

    public static synchronized void track(String action) {
        if (TRAIL.size() == MAX) {
            TRAIL.removeFirst();
        }
        TRAIL.addLast(action);
    }

    public static synchronized String getTrail() {
        return String.join(" > ", TRAIL);
    }
}
