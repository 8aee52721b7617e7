package com.dralavia.beautyselfiecamera.dialog;

import android.app.Activity;
import android.widget.Toast;

import com.dralavia.beautyselfiecamera.R;

/**
 * Tells the user why a save failed, from its code: 5100 no storage, 5101 not enough space, 5205
 * out of memory, any other a failed save.
 */
public class SaveResultNotifier {
    private final Activity activity;

    public SaveResultNotifier(Activity activity) {
        this.activity = activity;
    }

    /** detail, when given, follows the message. */
    public void showResult(int code, String detail) {
        int message = code == 5100 ? R.string.sd_card_not_mounted_hint
                : code == 5101 ? R.string.no_enough_space
                : code == 5205 ? R.string.out_of_memory
                : R.string.save_failed;
        String text = activity.getString(message) + (detail == null ? "" : " " + detail);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
