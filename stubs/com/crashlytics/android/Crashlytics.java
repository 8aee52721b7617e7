package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (crash-report service, not served here); it reports nothing.
 */
public class Crashlytics extends Kit {
}
