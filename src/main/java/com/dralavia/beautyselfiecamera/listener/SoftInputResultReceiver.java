/*
 * Lets code receive the soft keyboard's show/hide result through a swappable callback instead of
 * subclassing ResultReceiver each time.
 */
package com.dralavia.beautyselfiecamera.listener;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the soft keyboard's answer (InputMethodManager.RESULT_*) to its callback, if any.
 */
public class SoftInputResultReceiver extends ResultReceiver {
    private SoftInputCallback callback;

    /**
     * With a non-null handler, results arrive on that handler's thread.
     */
    public SoftInputResultReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(SoftInputCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Without a callback, the result is dropped.
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }

    public interface SoftInputCallback {
        void onResult(int resultCode, Bundle resultData);
    }
}
