package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad interface (ad service, not served here).
 */
public interface Ad {
    void destroy();
}
