/*
 * Shows large text over the camera in two modes: a one-shot label that fades out, or a countdown
 * that ticks once a second through posted Runnables and notifies a listener at the end. Both modes
 * start by calling cancel, so a new call always stops any pending tick or hide first.
 */
package com.dralavia.beautyselfiecamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * Large text over the camera: shows a setting briefly, or counts seconds down to the shot.
 */
public class CountDownView extends TextView {
    private OnFinishedListener listener;
    private int remaining;
    private boolean counting;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // After the last number has been shown, the next tick hides the view and notifies the
            // listener.
            if (remaining == 0) {
                counting = false;
                setVisibility(View.GONE);
                if (listener != null) {
                    listener.onFinished();
                }
                return;
            }
            // Shows the value, then decrements it: start(3) shows 3, 2, 1 a second apart, then
            // finishes a second later.
            setText(String.valueOf(remaining--));
            postDelayed(this, 1000);
        }
    };
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            // Hiding is needed because the fade does not keep its end alpha, so the text would
            // reappear.
            setVisibility(View.GONE);
        }
    };

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountDownFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the text for a moment, fading out.
     */
    public void showText(String text) {
        cancel();
        setText(text);
        setVisibility(View.VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(800);
        startAnimation(fade);
        // The delay matches the 800 ms fade, so the view is gone as the animation ends.
        postDelayed(hide, 800);
    }

    /**
     * Shows seconds..1, one a second, then hides and tells the listener.
     */
    public void start(int seconds) {
        // Stops any running countdown or fade without firing the listener.
        cancel();
        remaining = seconds;
        counting = true;
        setVisibility(View.VISIBLE);
        // Runs the first tick now, so the first number appears at once; start(0) finishes
        // immediately.
        tick.run();
    }

    /** Stops without telling the listener. */
    public void cancel() {
        removeCallbacks(tick);
        removeCallbacks(hide);
        // Zeroing remaining means a stray tick would finish rather than keep counting.
        remaining = 0;
        counting = false;
        clearAnimation();
        setVisibility(View.GONE);
    }

    public boolean isCounting() {
        return counting;
    }

    public interface OnFinishedListener {
        void onFinished();
    }
}
