package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad error (ad service, not served here).
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
