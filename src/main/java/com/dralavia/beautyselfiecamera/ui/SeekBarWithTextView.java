/*
 * Pairs a SeekBar with a TextView that shows its value, and forwards every SeekBar event to an
 * optional outside listener. The label updates on every progress change, whether it comes from the
 * user or from code.
 */
package com.dralavia.beautyselfiecamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar with its value written beside it.
 */
public class SeekBarWithTextView extends LinearLayout {
    private final SeekBar seekBar;
    private final TextView valueText;
    private SeekBar.OnSeekBarChangeListener listener;

    public SeekBarWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        // Weight 1 with zero width lets the bar take all space the label leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        // A minimum width of two ems keeps the bar from shifting as the value's digit count
        // changes.
        valueText.setMinEms(2);
        addView(valueText);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label is written before the outside listener runs.
                valueText.setText(String.valueOf(progress));
                if (listener != null) {
                    listener.onProgressChanged(bar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(bar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(bar);
                }
            }
        });
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setSeekBarMax(int max) {
        seekBar.setMax(max);
    }

    public void setSeekBarCurrent(int current) {
        // The label is also set here because SeekBar calls onProgressChanged only when the value
        // actually changes.
        seekBar.setProgress(current);
        valueText.setText(String.valueOf(current));
    }
}
