package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class (crash-report service, not served here).
 */
public abstract class Kit {
}
