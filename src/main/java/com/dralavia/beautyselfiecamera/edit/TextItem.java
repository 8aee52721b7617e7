/*
 * Keeps a StaticLayout of the text that applyStyle rebuilds whenever the text, alignment or
 * typeface changes, and the layout's size is the item's content size placed by the inherited
 * matrix. Colour, blend mode and the placeholder and editing flags are read only in drawContent,
 * so their setters need no new layout. prepareLayout needs a measured preview, since text size and
 * wrap width come from viewWidth.
 */
package com.dralavia.beautyselfiecamera.edit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A text on the photo: its words laid out in its style, drawn blended over the photo. While it
 * shows the placeholder it is drawn dimmed.
 */
public class TextItem extends BaseItem {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int color = Color.WHITE;
    private PorterDuff.Mode blendMode = PorterDuff.Mode.SRC_IN;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private String fontName = "Roboto-Medium.ttf";
    private boolean placeholder;
    private boolean editing;
    private StaticLayout layout;
    private String backupText;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        applyStyle();
    }

    public int getColor() {
        return color;
    }

    public void setTextColor(int color) {
        this.color = color;
    }

    public PorterDuff.Mode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(PorterDuff.Mode blendMode) {
        this.blendMode = blendMode;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        applyStyle();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        applyStyle();
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** Lays the text out and puts it in the middle of the preview. */
    public void prepareLayout() {
        applyStyle();
        matrix.reset();
        // Centres the box by its content size before updateLayout records the preview width it was
        // laid out for.
        matrix.postTranslate((viewWidth - getContentWidth()) / 2, (viewHeight - getContentHeight()) / 2);
        updateLayout();
    }

    /** Lays the text out again in its style, at most 80% of the preview wide. */
    public void applyStyle() {
        // Text size is a tenth of the preview width, e.g. 108 px on a 1080 px preview; the floor
        // of 1 keeps it positive before the preview is measured.
        paint.setTextSize(Math.max(1, viewWidth) / 10f);
        // Width is the text's one-line width capped at 80% of the preview (864 px on 1080), so
        // longer text wraps, and at least 1 for empty text.
        int width = (int) Math.max(1, Math.min(Layout.getDesiredWidth(text, paint), viewWidth * 0.8f));
        layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
    }

    /** The centre in preview pixels. */
    public float[] getPosition() {
        return new float[]{getBounds().centerX(), getBounds().centerY()};
    }

    @Override
    public void backup() {
        super.backup();
        backupText = text;
    }

    @Override
    public void restore() {
        super.restore();
        // Before any backup there is no text to go back to; setText lays the restored text out
        // again in the current style.
        if (backupText != null) {
            setText(backupText);
        }
    }

    @Override
    protected float getContentWidth() {
        return layout == null ? 0 : layout.getWidth();
    }

    @Override
    protected float getContentHeight() {
        return layout == null ? 0 : layout.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (layout == null) {
            return;
        }
        paint.setColor(color);
        // 0x99 is 153 of 255, about 60% opaque.
        paint.setAlpha(placeholder ? 0x99 : 0xFF);
        // While edited or a placeholder it is drawn plainly over the photo; otherwise its blend
        // mode mixes it with what is under it.
        paint.setXfermode(editing || placeholder ? null : new PorterDuffXfermode(blendMode));
        layout.draw(canvas);
    }
}
