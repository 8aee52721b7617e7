package com.dralavia.beautyselfiecamera.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * An item on the edit canvas. Its matrix places its content (getContentWidth x getContentHeight)
 * in preview pixels; the canvas size is the resolution it is worked at.
 */
public abstract class BaseItem {
    protected Context context;
    protected int canvasWidth;
    protected int canvasHeight;
    protected int viewWidth;
    protected int viewHeight;
    protected final Matrix matrix = new Matrix();
    private final Matrix backupMatrix = new Matrix();
    private int laidOutWidth;
    private int backupLaidOutWidth;
    protected boolean changed;

    public void setContext(Context context) {
        this.context = context;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Takes a snapshot that restore() goes back to, with the preview width it was laid out for. */
    public void backup() {
        backupMatrix.set(matrix);
        backupLaidOutWidth = laidOutWidth;
    }

    public void restore() {
        matrix.set(backupMatrix);
        laidOutWidth = backupLaidOutWidth;
    }

    /**
     * Keeps the item where it was on a preview of a new size.
     */
    public void updateLayout() {
        if (laidOutWidth > 0 && viewWidth > 0 && laidOutWidth != viewWidth) {
            float scale = (float) viewWidth / laidOutWidth;
            matrix.postScale(scale, scale);
        }
        laidOutWidth = viewWidth;
    }

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    /** Draws the content in its own coordinates. */
    protected abstract void drawContent(Canvas canvas);

    /** The content's outline in preview pixels. */
    public RectF getBounds() {
        RectF bounds = new RectF(0, 0, getContentWidth(), getContentHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    /** Height on screen, in preview pixels. */
    public int getHeight() {
        return Math.round(getBounds().height());
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getContentWidth() && point[1] <= getContentHeight();
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }
}
