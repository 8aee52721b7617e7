package com.dralavia.beautyselfiecamera.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public final class ViewUtil {

    /** Fades the view in. */
    public static void showAnimated(View view) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(300);
        view.startAnimation(fade);
    }

    /** Fades the view out and hides it; a hidden view stays as it is. */
    public static void hideAnimated(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.setVisibility(View.GONE);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(300);
        view.startAnimation(fade);
    }
}
