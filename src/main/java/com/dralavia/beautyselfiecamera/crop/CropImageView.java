/*
 * Draws an image fitted to the view and, once the controller has a crop area, darkens everything
 * outside that area and strokes a white frame around it. The controller's cropArea is in image
 * coordinates, and toView maps it into view coordinates on every draw. Touches go to the
 * controller only after setController has been called. Before that, and while cropArea is null,
 * the view draws just the image and leaves touches unhandled.
 */
package com.dralavia.beautyselfiecamera.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the image fitted in the view with its crop frame over it; the frame's touches go to the
 * controller.
 */
public class CropImageView extends ImageView {
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint();
    private CropImageController controller;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        frame.setStyle(Paint.Style.STROKE);
        // The stroke is 3dp, so a density of 2 gives a frame 6 pixels wide.
        frame.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        frame.setColor(Color.WHITE);
        // Translucent black, with alpha 0x99 of 0xFF, laid over the area outside the crop.
        shade.setColor(0x99000000);
    }

    void setController(CropImageController controller) {
        this.controller = controller;
    }

    /**
     * Shows the bitmap; with reset, fitted afresh.
     */
    public void setImage(Bitmap bitmap, boolean reset) {
        if (reset) {
            // The scale type is set back to FIT_CENTER only with reset; otherwise the current
            // scale type stays.
            setScaleType(ScaleType.FIT_CENTER);
        }
        setImageBitmap(bitmap);
    }

    /** The crop area in view coordinates. */
    RectF toView(RectF imageArea) {
        RectF area = new RectF(imageArea);
        // The image matrix maps drawable pixels into the padded content area. The padding offset
        // on the next line moves the result into the canvas's coordinates, which start at the
        // view's edge.
        getImageMatrix().mapRect(area);
        area.offset(getPaddingLeft(), getPaddingTop());
        return area;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controller == null || controller.cropArea == null) {
            return;
        }
        RectF area = toView(controller.cropArea);
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The inner rectangle runs the opposite way from the outer one, so under the default
        // winding fill it cuts a hole, and the shade covers only what lies outside the crop area.
        outside.addRect(area, Path.Direction.CCW);
        canvas.drawPath(outside, shade);
        canvas.drawRect(area, frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a controller this returns false, so the touch is not consumed.
        return controller != null && controller.onTouch(event);
    }
}
