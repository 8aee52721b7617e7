/*
 * Plain holder of a text's style and words with no layout of its own; its blend mode, alignment
 * and font default as TextItem's do, but its colour starts at 0 where TextItem's starts white.
 */
package com.dralavia.beautyselfiecamera.edit;

import android.graphics.PorterDuff;
import android.text.Layout;

/**
 * The style of the text being edited; the font is an asset file name.
 */
public class TextStyle {
    /**
     * 0 as an int colour is fully transparent black.
     */
    private int color;
    private PorterDuff.Mode blendMode = PorterDuff.Mode.SRC_IN;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private String fontName = "Roboto-Medium.ttf";
    private String text = "";

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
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
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
