package com.talbenix.sdk;

public enum TalbenixError {
    /** No ad is available for the placement. */
    NO_FILL
}
