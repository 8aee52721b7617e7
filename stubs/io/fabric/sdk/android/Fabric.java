package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (crash-report service, not served here): it only records the kits it was
 * started with.
 */
public final class Fabric {
    private static Fabric instance;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        instance = new Fabric(kits);
        return instance;
    }
}
