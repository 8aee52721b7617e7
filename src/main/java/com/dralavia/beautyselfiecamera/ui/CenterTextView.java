package com.dralavia.beautyselfiecamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A tool button: its icon (drawableTop) and label, centred.
 */
public class CenterTextView extends TextView {
    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
