package com.dralavia.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces by name, each made once: a font file in the assets ("Roboto-Bold.ttf") or a system
 * family ("sans-serif").
 */
public final class TypefaceManager {
    private static final TypefaceManager INSTANCE = new TypefaceManager();
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static TypefaceManager getInstance() {
        return INSTANCE;
    }

    public synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = name.endsWith(".ttf") ? Typeface.createFromAsset(context.getAssets(), name)
                    : Typeface.create(name, Typeface.NORMAL);
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
