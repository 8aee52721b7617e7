package com.dralavia.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastUtil {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    /**
     * Shows the message with the error code that caused it.
     */
    public static void show(Context context, String message, int errorCode) {
        show(context, message + " (" + errorCode + ")");
    }

    /**
     * Shows the toast at the given y on screen.
     */
    public static void show(Context context, String message, int duration, int yOffset) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        toast.show();
    }
}
