/*
 * Renders and edits the composition held by the shared EditManager. drawItems paints the photo's
 * background, then the photo clipped to the listener's preview bounds, then each text and emoji in
 * the manager's order, and onDraw adds the selection frame on top. init must run before touches
 * are handled; until then every event is swallowed. Each event goes to the pinch and gesture
 * detectors first and then to the view's own down, move and up handling. That handling decides on
 * ACTION_DOWN whether the gesture resizes or moves the selected item or falls through to the
 * canvas or photo. Changes are reported to the ItemActionListener, which is called without a null
 * check once a tap or pinch reaches it.
 */
package com.dralavia.beautyselfiecamera.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dralavia.beautyselfiecamera.AbstractEditActivity;

/**
 * The sticker editor's canvas: draws the photo with its background, then the texts and emoji, and
 * the selected one's frame with its delete handle (top left) and edit handle (bottom right, which
 * resizes it). A tap selects the item under it, a drag moves it (or the photo, unless frozen), a
 * pinch scales it (or zooms the photo).
 */
public class EditCanvasView extends View {
    /**
     * The shared singleton, so this view reads and changes the same items as the other edit
     * screens.
     */
    private final EditManager manager = EditManager.getInstance();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint editHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handles are drawn with this radius, and touches count within 1.5 times it. A density of 2
     * gives a 24 px circle that catches touches within 36 px.
     */
    private final float handleRadius;
    /**
     * Each guide flag passed to setBarsVisible is true when the dragged item's centre is more than
     * this far from the view's centre line on that axis. That is 12 px at a density of 2.
     */
    private final float attachDistance;
    private ItemActionListener listener;
    private AbstractEditActivity.ToolbarVisibilityListener guideListener;
    private GestureDetector gestures;
    private ScaleGestureDetector pinch;
    private boolean freezed;
    /**
     * The photo's zoom is capped at 4 × max(1, maxScale), so a maxScale of 1.5 allows a zoom of 6.
     */
    private float maxScale = 1f;
    /**
     * Kept between 1 and that cap, and only passed to the listener; this view never applies it to
     * the photo's matrix.
     */
    private float imageScale = 1f;
    private boolean dragCanvasEnabled;
    private boolean showEditButton = true;
    private boolean locked;
    private boolean selectionLocked;
    /**
     * The position of the previous event, updated after each event, so that ACTION_MOVE gets the
     * delta since the last one.
     */
    private float lastX;
    private float lastY;
    /**
     * The item this gesture moves or resizes, chosen at ACTION_DOWN; null sends drags to the
     * canvas or the photo.
     */
    private BaseItem dragging;
    private boolean resizing;

    public EditCanvasView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        attachDistance = 6 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.RED);
        editHandlePaint.setColor(Color.GREEN);
    }

    public void setItemViewActionChangedListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Told while an item is dragged whether its centre meets the canvas centre line: (hide the
     * vertical guide, hide the horizontal guide).
     */
    public void setAttachStatusChangedLisener(AbstractEditActivity.ToolbarVisibilityListener listener) {
        guideListener = listener;
    }

    /**
     * Creates the detectors; onTouchEvent ignores every event until this has been called.
     */
    public void init() {
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                BaseItem selected = manager.getSelectedItem();
                // A double tap counts only on the selected item itself, and the listener gets that
                // item as both previous and current.
                if (selected != null && selected.contains(e.getX(), e.getY())) {
                    listener.onItemDoubleTapped(EditCanvasView.this, selected, selected);
                }
                return true;
            }
        });
        pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                BaseItem selected = manager.getSelectedItem();
                if (selected != null) {
                    RectF bounds = selected.getBounds();
                    // The item is scaled about its own centre by each event's factor, so the
                    // factors multiply: 1.1 and then 1.1 give 1.21.
                    selected.getMatrix().postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                            bounds.centerX(), bounds.centerY());
                    listener.onItemChanged(EditCanvasView.this, selected);
                } else if (!freezed) {
                    // With no item selected and the photo not frozen, the zoom is clamped. For
                    // example, imageScale 3, factor 2 and maxScale 1.5 give min(6, 6) = 6.
                    imageScale = Math.max(1f, Math.min(imageScale * detector.getScaleFactor(), 4 * Math.max(1f, maxScale)));
                    listener.onScaleChanged(imageScale);
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (manager.getImageItem() != null) {
            // Ends the hidden state that ImageItem.release() sets, so the photo takes part in
            // layouts again.
            manager.getImageItem().setShown(true);
        }
    }

    public void setFreezed(boolean freezed) {
        this.freezed = freezed;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setIsDragCanvasEnabled(boolean enabled) {
        dragCanvasEnabled = enabled;
    }

    public void setIsShowEditBtnEnalbed(boolean enabled) {
        showEditButton = enabled;
        invalidate();
    }

    /** Ignores all touches, e.g. while a dialog is open. */
    public void setLock(boolean locked) {
        this.locked = locked;
    }

    /** Keeps the selection as it is, e.g. while typing. */
    public void setLockSelection(boolean locked) {
        selectionLocked = locked;
    }

    public void setText(String text) {
        // Each text setter acts only when the selected item is a TextItem; otherwise it does
        // nothing.
        TextItem item = manager.getSelectedText();
        if (item != null) {
            item.setText(text);
            invalidate();
        }
    }

    public void setTextColor(int color) {
        TextItem item = manager.getSelectedText();
        if (item != null) {
            item.setTextColor(color);
            invalidate();
        }
    }

    public void setTextLayoutAlignment(Layout.Alignment alignment) {
        TextItem item = manager.getSelectedText();
        if (item != null) {
            item.setAlignment(alignment);
            invalidate();
        }
    }

    public void setTextFont(String fontName) {
        TextItem item = manager.getSelectedText();
        if (item != null) {
            // The typeface is read from the asset at fontName on every call, and the name is
            // stored on the item too.
            item.setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName));
            item.setFontName(fontName);
            invalidate();
        }
    }

    private BaseItem itemAt(float x, float y) {
        // The search runs from the end, the item drawn last, so of overlapping items the top one
        // wins.
        for (int i = manager.getItems().size() - 1; i >= 0; i--) {
            if (manager.getItems().get(i).contains(x, y)) {
                return manager.getItems().get(i);
            }
        }
        return null;
    }

    private boolean onDeleteHandle(BaseItem item, float x, float y) {
        RectF bounds = item.getBounds();
        // True within 1.5 handle radii of the bounds' top-left corner, where onDraw puts the
        // delete handle.
        return Math.hypot(x - bounds.left, y - bounds.top) <= handleRadius * 1.5;
    }

    private boolean onEditHandle(BaseItem item, float x, float y) {
        RectF bounds = item.getBounds();
        // The edit handle counts only while it is shown, matching what onDraw draws.
        return showEditButton && Math.hypot(x - bounds.right, y - bounds.bottom) <= handleRadius * 1.5;
    }

    private void onTap(float x, float y) {
        BaseItem previous = manager.getSelectedItem();
        // The delete handle is checked before hit testing, and even while the selection is locked,
        // so it wins over any item beneath it.
        if (previous != null && onDeleteHandle(previous, x, y)) {
            listener.onDeleteClicked(this, previous);
        } else if (!selectionLocked) {
            BaseItem hit = itemAt(x, y);
            if (hit != null) {
                // Selecting an item brings back the edit handle, even if setIsShowEditBtnEnalbed
                // turned it off.
                showEditButton = true;
                manager.select(hit);
                listener.onItemSingleTapped(this, previous, hit);
            } else {
                listener.onOutsideTapped(this, previous);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when locked, so the event is consumed and not passed on.
        if (locked || gestures == null) {
            return true;
        }
        // The detectors see every event before the switch below, so taps and pinches are
        // recognised alongside the drag handling.
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                BaseItem selected = manager.getSelectedItem();
                // Only the selected item can be moved or resized. A touch down on any other item
                // leaves dragging null, so that drag goes to the canvas or the photo.
                resizing = selected != null && onEditHandle(selected, event.getX(), event.getY());
                dragging = selected != null && (resizing || selected.contains(event.getX(), event.getY())) ? selected : null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves outside a pinch drag, so a pinch never also moves
                // anything.
                if (event.getPointerCount() == 1 && !pinch.isInProgress()) {
                    drag(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                if (guideListener != null) {
                    // At the end of a gesture both flags go back to true.
                    guideListener.setBarsVisible(true, true);
                }
                break;
            default:
                break;
        }
        // Stored after the switch, so that drag() saw the previous position.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void drag(float dx, float dy) {
        ImageItem image = manager.getImageItem();
        if (dragging != null && resizing) {
            // The corner follows the finger, the centre stays.
            RectF bounds = dragging.getBounds();
            // For example, with the centre at (100,100) and the finger moving from (130,140) to
            // (160,180), the distance goes from 50 to 100, so the item doubles. The before > 0
            // check avoids dividing by zero when the finger starts on the centre.
            float before = (float) Math.hypot(lastX - bounds.centerX(), lastY - bounds.centerY());
            float after = (float) Math.hypot(lastX + dx - bounds.centerX(), lastY + dy - bounds.centerY());
            if (before > 0) {
                dragging.getMatrix().postScale(after / before, after / before, bounds.centerX(), bounds.centerY());
            }
            listener.onItemChanged(this, dragging);
        } else if (dragging != null) {
            dragging.getMatrix().postTranslate(dx, dy);
            RectF bounds = dragging.getBounds();
            if (guideListener != null) {
                // For example, at a density of 2 a centre 10 px from the middle passes false for
                // that axis.
                guideListener.setBarsVisible(Math.abs(bounds.centerX() - getWidth() / 2f) > attachDistance,
                        Math.abs(bounds.centerY() - getHeight() / 2f) > attachDistance);
            }
            listener.onItemChanged(this, dragging);
        } else if (dragCanvasEnabled) {
            ((AbstractEditActivity) getContext()).verticalMovePreviewLayout((int) dy, false);
        } else if (!freezed && image != null) {
            // The photo moves only when it is not frozen, and it is marked changed.
            image.getMatrix().postTranslate(dx, dy);
            image.setChanged(true);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawItems(canvas);
        BaseItem selected = manager.getSelectedItem();
        // The frame is skipped while the manager hides the selection, though the item stays
        // selected.
        if (selected != null && manager.isSelectionVisible()) {
            RectF bounds = selected.getBounds();
            canvas.drawRect(bounds, framePaint);
            canvas.drawCircle(bounds.left, bounds.top, handleRadius, handlePaint);
            if (showEditButton) {
                canvas.drawCircle(bounds.right, bounds.bottom, handleRadius, editHandlePaint);
            }
        }
    }

    private void drawItems(Canvas canvas) {
        ImageItem image = manager.getImageItem();
        if (image != null) {
            // The background goes down before the clip, so it fills the whole view.
            image.drawBackground(canvas);
            RectF bounds = listener == null ? null : listener.getPreviewBounds();
            canvas.save();
            if (bounds != null) {
                // The photo is clipped to the preview bounds when the listener gives them.
                canvas.clipRect(bounds);
            }
            image.draw(canvas);
            canvas.restore();
        }
        // Items are drawn unclipped, in manager order, so the last one is on top.
        for (BaseItem item : manager.getItems()) {
            item.draw(canvas);
        }
    }

    /**
     * Draws the composition, without the selection, into the bitmap at its size: the whole preview,
     * or the photo's outline where the preview has the photo's own shape. The photo, which a save
     * releases first, is decoded again.
     */
    public void drawTo(Bitmap out) {
        ImageItem image = manager.getImageItem();
        // Nothing is drawn while there is no photo or it has not been laid out yet, when its view
        // width is 0.
        if (image == null || image.getViewWidth() == 0) {
            return;
        }
        // If the reload fails, the photo's bitmap is null and drawContent skips it, so only the
        // background and the items are drawn.
        image.reload();
        RectF bounds = listener == null ? null : listener.getPreviewBounds();
        if (bounds == null) {
            bounds = new RectF(0, 0, image.getViewWidth(), image.getViewHeight());
        }
        Canvas canvas = new Canvas(out);
        // Canvas operations apply to points in reverse order, so bounds are first shifted to the
        // origin and then scaled to the bitmap. Bounds (0,100)-(1080,910) on a 2160×1620 bitmap
        // map (0,100) to (0,0) and (1080,910) to (2160,1620).
        canvas.scale(out.getWidth() / bounds.width(), out.getHeight() / bounds.height());
        canvas.translate(-bounds.left, -bounds.top);
        // drawItems draws no selection frame or handles, since those are added only in onDraw.
        drawItems(canvas);
    }

    public interface ItemActionListener {
        void onItemSingleTapped(View view, BaseItem previous, BaseItem current);

        void onItemDoubleTapped(View view, BaseItem previous, BaseItem current);

        void onOutsideTapped(View view, BaseItem item);

        void onDeleteClicked(View view, BaseItem item);

        void onItemChanged(View view, BaseItem item);

        void onItemEditCancelled(View view, BaseItem item);

        /**
         * Receives imageScale after clamping.
         */
        void onScaleChanged(float scale);

        /** The photo's outline when the preview has the photo's own shape, else null. */
        RectF getPreviewBounds();
    }
}
