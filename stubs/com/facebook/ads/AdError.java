package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad error (ad service, not served here).
 */
public class AdError {
}
