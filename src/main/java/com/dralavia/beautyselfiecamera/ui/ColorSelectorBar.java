/*
 * Draws the palette from R.array.palette as equal-width vertical bands and maps a tap's x position
 * to a band. On release, that band's colour goes to the listener.
 */
package com.dralavia.beautyselfiecamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;

/**
 * A strip of the palette's colours (R.array.palette); a tap picks the colour under it.
 */
public class ColorSelectorBar extends View {
    private final int[] colors;
    private final Paint paint = new Paint();
    private ColorChangeListener listener;

    public ColorSelectorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = getResources().getIntArray(R.array.palette);
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The band width is a float, so the bands fill the full width even when it does not divide
        // evenly.
        float width = (float) getWidth() / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * width, 0, (i + 1) * width, getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release reports a colour; the width check avoids dividing by zero before
        // layout.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0) {
            // For example, a width of 300, 10 colours and x = 155 give 1550 / 300 = 5, the sixth
            // band.
            int index = (int) (event.getX() * colors.length / getWidth());
            // Clamping covers a finger lifted outside the view, e.g. a negative x gives index 0.
            listener.onColorChanged(colors[Math.max(0, Math.min(index, colors.length - 1))]);
        }
        // Taking every event, including ACTION_DOWN, is what makes the matching ACTION_UP arrive
        // here.
        return true;
    }

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
