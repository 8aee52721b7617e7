package com.dralavia.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed; the touch still goes on to its click listener.
 */
public class TouchFeedbackListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.8f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1f);
        }
        return false;
    }
}
