package com.dralavia.utils;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a screen's dialogs: shows each one handed to it and dismisses them when the screen pauses,
 * so no window outlives it.
 */
public class PageTracker {
    private final List<Dialog> dialogs = new ArrayList<>();

    public void addDialog(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public void resume() {
    }

    public void pause() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }
}
