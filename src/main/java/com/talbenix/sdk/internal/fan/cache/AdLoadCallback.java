/*
 * Receives the outcome of an ad request: either an error or the list of loaded ads.
 */
package com.talbenix.sdk.internal.fan.cache;

import com.talbenix.sdk.AD;
import com.talbenix.sdk.TalbenixError;

import java.util.List;

public interface AdLoadCallback {
    void onError(TalbenixError error);

    void onLoaded(List<AD> ads);
}
