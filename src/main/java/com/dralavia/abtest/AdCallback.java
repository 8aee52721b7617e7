package com.dralavia.abtest;

/**
 * The arm of an A/B test: onLoaded for the test arm, onFailed for the control arm.
 */
public interface AdCallback {
    void onLoaded();

    void onFailed();
}
