/*
 * Keeps the crop frame in image pixels and edits it from touches on the CropImageView it registers
 * with. updateCrop sets the ratio and resets the frame to the largest centred frame. On
 * ACTION_DOWN, onTouch decides whether the body or a corner is held. Each ACTION_MOVE maps the
 * finger's step into image pixels through the inverted image matrix, then moves or resizes the
 * frame. getCropRect rounds the frame to whole pixels inside a bitmap, and release unregisters
 * from the view. Touches are ignored until setBitmap supplies an image.
 */
package com.dralavia.beautyselfiecamera.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

/**
 * The crop frame over a CropImageView: set up with an aspect ratio x:y (0:0 free), moved by
 * dragging it and resized by dragging a corner, always inside the image and on the ratio.
 */
public class CropImageController {
    /** The frame in image pixels; null until setupCrop. */
    public RectF cropArea;
    private final float touchSlop;
    private CropImageView view;
    private Bitmap bitmap;
    private int ratioX;
    private int ratioY;
    private float lastX;
    private float lastY;
    /** While dragging: -1 moves the frame, 0..3 the corner held (left-top, right-top, right-bottom, left-bottom). */
    private int dragging;

    public CropImageController(Activity activity, CropImageView view) {
        this.view = view;
        // The grab radius is 24 dp, e.g. 72 px around each corner at density 3.
        touchSlop = 24 * activity.getResources().getDisplayMetrics().density;
        view.setController(this);
    }

    public void setupCrop(int x, int y) {
        updateCrop(x, y);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateCrop(ratioX, ratioY);
    }

    /** The largest frame of the new ratio, centred in the image. */
    public void updateCrop(int x, int y) {
        ratioX = x;
        ratioY = y;
        // Before setBitmap the frame is sized from the view's drawable, which must then be a
        // BitmapDrawable.
        Bitmap image = bitmap != null ? bitmap : ((BitmapDrawable) view.getDrawable()).getBitmap();
        float width = image.getWidth();
        float height = image.getHeight();
        if (x > 0 && y > 0) {
            // e.g. a 4000x3000 image at 1:1: 4000 > 3000, so width becomes 3000 and the frame is
            // 3000x3000 at left 500, top 0. A 0:0 ratio keeps the whole image.
            if (width * y > height * x) {
                width = height * x / y;
            } else {
                height = width * y / x;
            }
        }
        float left = (image.getWidth() - width) / 2;
        float top = (image.getHeight() - height) / 2;
        cropArea = new RectF(left, top, left + width, top + height);
        view.invalidate();
    }

    public Rect getCropRect(Bitmap bitmap) {
        Rect rect = new Rect();
        cropArea.round(rect);
        // Rounding can push an edge a pixel past the bitmap, so the rectangle is trimmed to the
        // bitmap's bounds.
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    public void release() {
        view.setController(null);
        view = null;
        bitmap = null;
    }

    boolean onTouch(MotionEvent event) {
        // Not consumed while there is no frame or no image.
        if (cropArea == null || bitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                RectF area = view.toView(cropArea);
                float[][] corners = {{area.left, area.top}, {area.right, area.top},
                        {area.right, area.bottom}, {area.left, area.bottom}};
                // -2 marks a touch outside the frame, away from its corners; that gesture is not
                // taken.
                dragging = area.contains(event.getX(), event.getY()) ? -1 : -2;
                // Corners are checked after the inside test, so a corner grab wins over a move; if
                // two corners are in range, the later index wins.
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(event.getX() - corners[i][0], event.getY() - corners[i][1]) < touchSlop) {
                        dragging = i;
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                return dragging != -2;
            case MotionEvent.ACTION_MOVE:
                Matrix toImage = new Matrix();
                view.getImageMatrix().invert(toImage);
                float[] delta = {event.getX() - lastX, event.getY() - lastY};
                // mapVectors applies only the inverted scale, not the translation: with the image
                // shown at half size, a 10 px finger step becomes 20 image pixels.
                toImage.mapVectors(delta);
                lastX = event.getX();
                lastY = event.getY();
                if (dragging == -1) {
                    move(delta[0], delta[1]);
                } else if (dragging >= 0) {
                    resize(dragging, delta[0], delta[1]);
                }
                view.invalidate();
                return true;
            // Up and cancel are consumed, and dragging keeps its value until the next down resets
            // it.
            default:
                return true;
        }
    }

    private void move(float dx, float dy) {
        // Clamped so the frame stays inside the image: with left at 50, dx -80 becomes -50.
        dx = Math.max(-cropArea.left, Math.min(dx, bitmap.getWidth() - cropArea.right));
        dy = Math.max(-cropArea.top, Math.min(dy, bitmap.getHeight() - cropArea.bottom));
        cropArea.offset(dx, dy);
    }

    private void resize(int corner, float dx, float dy) {
        boolean right = corner == 1 || corner == 2;
        boolean bottom = corner == 2 || corner == 3;
        // The smallest side is a tenth of the image's short side, e.g. 300 for a 4000x3000 image.
        float minSide = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        // The opposite corner stays where it is.
        float fixedX = right ? cropArea.left : cropArea.right;
        float fixedY = bottom ? cropArea.top : cropArea.bottom;
        float width = Math.max(minSide, cropArea.width() + (right ? dx : -dx));
        float height = Math.max(minSide, cropArea.height() + (bottom ? dy : -dy));
        // The room from the fixed corner to the image edge in the direction being dragged.
        float maxWidth = right ? bitmap.getWidth() - fixedX : fixedX;
        float maxHeight = bottom ? bitmap.getHeight() - fixedY : fixedY;
        width = Math.min(width, maxWidth);
        height = Math.min(height, maxHeight);
        // The width decides first, and the height follows the ratio; if that height does not fit,
        // the height drops to the room left and the width follows. e.g. at 4:3, width 800 gives
        // height 600, and with maxHeight 500 the frame becomes 666.7x500.
        if (ratioX > 0 && ratioY > 0) {
            height = width * ratioY / ratioX;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * ratioX / ratioY;
            }
        }
        // The frame is rebuilt from the fixed corner, growing toward the dragged one.
        float left = right ? fixedX : fixedX - width;
        float top = bottom ? fixedY : fixedY - height;
        cropArea.set(left, top, left + width, top + height);
    }
}
