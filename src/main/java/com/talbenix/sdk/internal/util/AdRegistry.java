package com.talbenix.sdk.internal.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdRegistry {
    /** The app's placement ids and the Audience Network placement id of each; null values allowed. */
    public static final Map<String, String> pids = Collections.synchronizedMap(new HashMap<String, String>());
    /** The package of the app the SDK runs in. */
    public static String packageName;
}
